package com.adobe.dcmscan;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.ExifInterface;

import java.util.Vector;

/**
 * Java side of the native MagicClean library. Every operation works on the one bitmap given to the
 * constructor.
 */
public class CameraCleanAndroidShim {

    private Bitmap mInputImage;
    private boolean mIsRenderScriptPathSet = false;

    /**
     * If setting the RenderScript path fails, the crop-and-clean methods return null. getCorners,
     * GetFinalWidthAndHeight and detectCameraScan still run.
     */
    public CameraCleanAndroidShim(Bitmap inputImage, String rsPath) {

        initMagicClean(rsPath);
        mInputImage = inputImage;
    }

    private void initMagicClean(String rsPath) {
        mIsRenderScriptPathSet = setRenderScriptPathInternal(rsPath);
    }

    public boolean getIsRenderScriptSet() {
        return mIsRenderScriptPathSet;
    }

    /**
     * This is an inner class, so it needs a shim instance: shim.new CameraCleanParams().
     */
    public class CameraCleanParams {
        public double mMaxOutputImageArea;

        public CameraCleanParams() {
            mMaxOutputImageArea = 0.0;
        }
    }

    static {
        // Runs once, when the class loads. If the library is absent, loading throws
        // UnsatisfiedLinkError and the class can't be used.
        System.loadLibrary("MagicClean");
    }

    private native static boolean setRenderScriptPathInternal(String rsPath);

    private native CCornersInfo getCorners(Bitmap image);

    private native Bitmap cropAndCleanAuto(Bitmap image, PointF[] orderedSrcPoints, double maxOutputImageArea);

    private native Bitmap cropAndCleanCustom(Bitmap image, PointF[] orderedSrcPoints, int uFilterType,
                                             double maxOutputImageArea);

    private native int[] getFinalWidthAndHeight(PointF[] orderedSrcPoints, int iSrcWidth, int iSrcHeight,
                                                double maxOutputImageArea);

    private native boolean detectCameraScan(Bitmap image);

    /**
     * Detection runs on a smaller copy of the image, sized so its area stays near 320x240.
     */
    public PointF[] getCorners() {

        int height = mInputImage.getHeight();
        int width = mInputImage.getWidth();
        double val, kMinImageSizeForBoundaryDetection = 320 * 240;
        double min, max;

        PointF[] detectedCorners;

        min = 1;
        max = 255;
        // For example, 1920x1080 gives 2073600 / 76800 = 27 and sqrt of 27 is about 5.2, which
        // floors to 5. The factor is clamped to 1..255, so images under twice the reference area
        // aren't shrunk.
        val = Math.sqrt((double) (width * height) / kMinImageSizeForBoundaryDetection);
        val = Math.floor(val);
        val = (val < min) ? min : ((val > max) ? max : val);
        int dsFactor = (int) val;    // Downsampling factor (Always >= 1.0)

        // Integer division truncates the size. Passing false turns off bilinear filtering.
        Bitmap downSampledBitmap = Bitmap.createScaledBitmap(mInputImage,
                width / dsFactor, height / dsFactor, false);

        CCornersInfo cornersInfo = getCorners(downSampledBitmap);
        // Returns copies, so the caller's array isn't tied to the CCornersInfo.
        detectedCorners = cornersInfo.getClonedPoints();

        return detectedCorners;
    }

    /**
     * Crop image based on corner positions and clean it automatically.
     * Returns null if the RenderScript path was not set.
     * @param orderedSrcPoints The input corner locations (i.e. output of getCorners(...))
     */
    public Bitmap cropAndCleanAuto(PointF[] orderedSrcPoints) {
        if (mIsRenderScriptPathSet == false) {
            return null;
        }

        // 0.0 is also CameraCleanParams' default, so this matches passing a fresh params object.
        return cropAndCleanAuto(mInputImage, orderedSrcPoints, 0.0);
    }

    /**
     * Crop image based on corner positions and clean it automatically.
     * Returns null if the RenderScript path was not set.
     * @param orderedSrcPoints The input corner locations (i.e. output of getCorners(...))
     * @param iCleanerParams Additional output parameters (e.g. desired output area)
     */
    public Bitmap cropAndCleanAuto(PointF[] orderedSrcPoints, CameraCleanParams iCleanerParams) {
        if (mIsRenderScriptPathSet == false) {
            return null;
        }

        // A null iCleanerParams throws NullPointerException.
        return cropAndCleanAuto(mInputImage, orderedSrcPoints,
                iCleanerParams.mMaxOutputImageArea);
    }

    /**
     * Crop image based on corner positions and clean it using the given cleaning level.
     * Returns null if the RenderScript path was not set.
     * @param orderedSrcPoints The input corner locations (i.e. output of getCorners(...))
     * @param uCleaningLevel The level of cleaning
     */
    public Bitmap cropAndCleanCustom(PointF[] orderedSrcPoints, int uCleaningLevel) {
        if (mIsRenderScriptPathSet == false) {
            return null;
        }

        return cropAndCleanCustom(mInputImage, orderedSrcPoints, uCleaningLevel,
                0.0);
    }

    /**
     * Crop image based on corner positions and clean it using the given cleaning level.
     * Returns null if the RenderScript path was not set.
     * @param orderedSrcPoints The input corner locations (i.e. output of getCorners(...))
     * @param uCleaningLevel The level of cleaning
     * @param iCleanerParams Additional output parameters (e.g. desired output area)
     */
    public Bitmap cropAndCleanCustom(PointF[] orderedSrcPoints, int uCleaningLevel, CameraCleanParams iCleanerParams) {
        if (mIsRenderScriptPathSet == false) {
            return null;
        }

        return cropAndCleanCustom(mInputImage, orderedSrcPoints, uCleaningLevel,
                iCleanerParams.mMaxOutputImageArea);
    }

    public Vector<Integer> GetFinalWidthAndHeight(PointF[] orderedSrcPoints, int iSrcWidth, int iSrcHeight) {
        return GetFinalWidthAndHeight(orderedSrcPoints, iSrcWidth, iSrcHeight, 0.0);
    }

    public Vector<Integer> GetFinalWidthAndHeight(PointF[] orderedSrcPoints, int iSrcWidth, int iSrcHeight,
                                                  double maxOutputImageArea) {
        // The native array must hold the width at index 0 and the height at 1. Unlike the crop
        // methods, this runs without checking the RenderScript flag.
        int[] WidthAndHeight = getFinalWidthAndHeight(orderedSrcPoints, iSrcWidth, iSrcHeight, maxOutputImageArea);
        Vector<Integer> vecWidthAndHeight = new Vector<>(2);

        vecWidthAndHeight.add(0, WidthAndHeight[0]);
        vecWidthAndHeight.add(1, WidthAndHeight[1]);

        return vecWidthAndHeight;
    }

    /**
     * True when the tag is present with any value at all.
     */
    private boolean hasExifTag(ExifInterface exif, String tagID) {

        String tagValue = exif.getAttribute(tagID);

        if (tagValue != null)
            return true;
        else
            return false;

    }

    /**
     * The native check runs only if at least one camera exposure tag is present. Otherwise the
     * result is false and no native call is made.
     */
    public boolean detectCameraScan(ExifInterface mExifInterface) {

        boolean bIsCameraScan = false;

        if (hasExifTag(mExifInterface, ExifInterface.TAG_WHITE_BALANCE)
                || hasExifTag(mExifInterface, ExifInterface.TAG_F_NUMBER)
                || hasExifTag(mExifInterface, ExifInterface.TAG_EXPOSURE_TIME)
                || hasExifTag(mExifInterface, ExifInterface.TAG_FOCAL_LENGTH)
                || hasExifTag(mExifInterface, ExifInterface.TAG_ISO_SPEED_RATINGS)
                || hasExifTag(mExifInterface, ExifInterface.TAG_FLASH)) {

            // Additional native check on a downsampled copy of the image
            int height = mInputImage.getHeight();
            int width = mInputImage.getWidth();
            double val, kMinImageSizeForBoundaryDetection = 320 * 240;
            double min, max;

            min = 1;
            max = 255;
            // Same downsampling as getCorners, giving an area near 320x240 with a factor of
            // 1..255.
            val = Math.sqrt((double) (width * height) / kMinImageSizeForBoundaryDetection);
            val = Math.floor(val);
            val = (val < min) ? min : ((val > max) ? max : val);
            int dsFactor = (int) val;    // Downsampling factor (Always >= 1.0)

            Bitmap downSampledBitmap = Bitmap.createScaledBitmap(mInputImage,
                    width / dsFactor, height / dsFactor, false);
            bIsCameraScan = detectCameraScan(downSampledBitmap);
        }else
            bIsCameraScan = false;

        return bIsCameraScan;
    }
}
