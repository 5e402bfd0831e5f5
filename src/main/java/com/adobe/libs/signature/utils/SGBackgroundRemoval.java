package com.adobe.libs.signature.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Separates the ink of a signature picture from the paper it was written on. The split between
 * paper and ink is estimated from the image's own brightness histogram (Otsu's threshold): pixels
 * on the paper side become transparent, ink keeps its colour and fades out towards the threshold.
 */
public class SGBackgroundRemoval {
    /**
     * Ink must be at least this many brightness levels darker than the paper on average;
     * otherwise the picture is taken to hold no ink at all.
     */
    private static final int MIN_INK_CONTRAST = 48;

    private final Bitmap mImage;
    private int mWidth;
    private int mHeight;
    private int[] mPixels;

    public SGBackgroundRemoval(Bitmap image) {
        mImage = image;
    }

    public void fixImage() {
        mWidth = mImage.getWidth();
        mHeight = mImage.getHeight();
        mPixels = new int[mWidth * mHeight];
        mImage.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);

        int[] luminance = new int[mPixels.length];
        int[] histogram = new int[256];
        for (int i = 0; i < mPixels.length; i++) {
            int pixel = mPixels[i];
            int lum = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
            // Transparent parts count as paper: the pixel is seen as laid over white.
            lum = 255 - (255 - lum) * Color.alpha(pixel) / 255;
            luminance[i] = lum;
            histogram[lum]++;
        }

        int threshold = otsuThreshold(histogram);
        long inkSum = 0, inkCount = 0, paperSum = 0, paperCount = 0;
        for (int lum = 0; lum < 256; lum++) {
            if (lum <= threshold) {
                inkSum += (long) lum * histogram[lum];
                inkCount += histogram[lum];
            } else {
                paperSum += (long) lum * histogram[lum];
                paperCount += histogram[lum];
            }
        }
        boolean hasInk = threshold >= 0 && inkCount > 0 && paperCount > 0
                && (paperSum / paperCount) - (inkSum / inkCount) >= MIN_INK_CONTRAST;
        float inkMean = inkCount > 0 ? (float) inkSum / inkCount : 0;

        for (int i = 0; i < mPixels.length; i++) {
            int alpha = 0;
            if (hasInk && luminance[i] <= threshold) {
                float inkShare = Math.min(1f, (threshold + 1 - luminance[i]) / Math.max(1f, threshold + 1 - inkMean));
                alpha = Math.round(inkShare * Color.alpha(mPixels[i]));
            }
            mPixels[i] = (alpha << 24) | (mPixels[i] & 0x00FFFFFF);
        }
    }

    /**
     * The bounding box of the ink found by fixImage, or null when there is none.
     */
    public Rect reduceImage() {
        int left = mWidth, top = mHeight, right = -1, bottom = -1;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                if (Color.alpha(mPixels[y * mWidth + x]) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }

    /**
     * The picture with a transparent background, as made by fixImage.
     */
    public Bitmap getProcessedImage() {
        return Bitmap.createBitmap(mPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * The level that best splits the histogram into two classes (largest between-class
     * variance), or -1 when the image has a single level.
     */
    private static int otsuThreshold(int[] histogram) {
        long total = 0, sum = 0;
        for (int lum = 0; lum < 256; lum++) {
            total += histogram[lum];
            sum += (long) lum * histogram[lum];
        }
        long lowCount = 0, lowSum = 0;
        double bestVariance = 0;
        int threshold = -1;
        for (int lum = 0; lum < 255; lum++) {
            lowCount += histogram[lum];
            lowSum += (long) lum * histogram[lum];
            long highCount = total - lowCount;
            if (lowCount == 0 || highCount == 0) {
                continue;
            }
            double meanDiff = (double) lowSum / lowCount - (double) (sum - lowSum) / highCount;
            double variance = (double) lowCount * highCount * meanDiff * meanDiff;
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = lum;
            }
        }
        return threshold;
    }
}
