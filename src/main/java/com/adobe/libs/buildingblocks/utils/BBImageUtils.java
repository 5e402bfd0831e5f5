/*
 * Static bitmap helpers with no shared state. They round-trip bitmaps through PNG and Base64, and
 * downscale by an integer factor computed by getInSampleSize. They read orientation from EXIF tags
 * or the MediaStore orientation column and rotate by that angle. They also decode bitmaps from
 * files and split pixels into separate RGB and alpha arrays held in BBRawImageData.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class BBImageUtils
{
    /**
     * Holds the arrays it is given, without copying them. rgb has three chars per pixel and alpha
     * has one, both in the order of the copied pixel buffer; width and height are in pixels.
     */
    public static class BBRawImageData
    {
        private char[] mRGBBuffer;
        private char[] mAlphaBuffer;
        private int mWidth;
        private int mHeight;

        public BBRawImageData(char[] rgbBuffer, char[] alphaBuffer, int width, int height)
        {
            mRGBBuffer = rgbBuffer;
            mAlphaBuffer = alphaBuffer;
            mWidth = width;
            mHeight = height;
        }

        public char[] getRGBBuffer()
        {
            return mRGBBuffer;
        }
        public char[] getAlphaBuffer()
        {
            return mAlphaBuffer;
        }
        public int getWidth()
        {
            return mWidth;
        }
        public int getHeight()
        {
            return mHeight;
        }
    }

    // We just want static methods in this class
    private BBImageUtils() {
    }

    /**
     * Returns an empty string for null. Otherwise it returns PNG bytes encoded with
     * Base64.DEFAULT, which wraps lines; PNG is lossless, so the quality value 100 has no effect.
     */
    public static String BitmapToBase64(Bitmap bm)
    {
        String encodedString = "";

        if(bm == null)
        {
            return encodedString;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        encodedString = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedString;
    }

    /**
     * Inverse of BitmapToBase64. Malformed Base64 raises IllegalArgumentException from decode, and
     * bytes that are not a decodable image raise the Exception below.
     */
    public static Bitmap Base64ToBitmap(String base64String) throws Exception
    {
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        if(bitmap == null)
        {
            throw new Exception("BBImageUtils::Base64ToBitmap: error decoding bitmap string");
        }
        return bitmap;
    }

    /**
     * Only shrinks: the bitmap is divided by the integer factor from getInSampleSize, or returned
     * unchanged when that factor is 1. For example, 1500x800 toward a 1000x1000 box gives factor 2
     * and a 750x400 result.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight)
    {
        long start = System.currentTimeMillis();
        Bitmap scaledBitmap = bitmap;

        // Get the dimensions of the bitmap
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // Determine how much to scale down the image
        int scaleFactor = getInSampleSize(imageWidth, imageHeight, wantedWidth, wantedHeight);

        // Should not scale up.
        if(scaleFactor > 1)
        {
            // Perform the scaling on the Bitmap
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                                     imageWidth/scaleFactor,
                                                     imageHeight/scaleFactor,
                                                     false);
        }

        long end = System.currentTimeMillis();
        BBLogUtils.logFlow("Time Taken scaleBitmap " + (end - start));

        return scaledBitmap;
    }

    /**
     * Returns the smallest whole divisor that fits the image inside the wanted box, never below 1.
     * For example, 4000x3000 into 1000x1000 gives ratios 4.0 and 3.0, so 4; 500x400 gives 0.5 and
     * 0.4, which is raised to 1.
     */
    public static int getInSampleSize(int imageWidth, int imageHeight, int wantedWidth, int wantedHeight)
    {
        // Determine how much to scale down the image
        int scaleFactor = 1;
        float widthRatio = (float)imageWidth / (float) wantedWidth;
        float heightRatio = (float)imageHeight / (float) wantedHeight;
        // A zero wanted dimension makes its ratio infinite, and the cast then yields
        // Integer.MAX_VALUE.
        scaleFactor = (int) Math.ceil(Math.max(widthRatio, heightRatio));

        // Should not scale up.
        if(scaleFactor <= 1)
        {
            scaleFactor = 1;
        }

        return scaleFactor;
    }

    /**
     * Maps the EXIF orientation tag to degrees. A missing tag, ORIENTATION_NORMAL, the mirrored
     * values and an unreadable file all give 0.
     */
    public static int getOrientationAngle(String imagePath)
    {
        int orientationAngle = 0;
        ExifInterface exif = null;

        try
        {
            exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationAngle = 270;
                    break;
            }
        }
        catch (IOException ioe)
        {
            BBLogUtils.logException("Exception while reading orientation angle from image at path: " + imagePath + " exception: ", ioe);
            orientationAngle = 0;
        }

        return orientationAngle;
    }

    /**
     * Reads the MediaStore orientation column from the URI's first row. A null cursor, an empty
     * result or any exception gives 0.
     */
    public static int getOrientation(Context context, Uri photoUri)
    {
        Cursor cursor = null;
        int orientation = 0;
        try
        {
            cursor = context.getContentResolver().query(photoUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    orientation = cursor.getInt(0);
                }
            }
        }
        catch(Exception ex)
        {
            BBLogUtils.logFlow("Orientation metadata not available");
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return orientation;
    }

    public static Bitmap rotateImage(Bitmap bitmap, int angle)
    {
        Matrix mtx = new Matrix();
        // createBitmap applies this rotation and sizes the new bitmap to the rotated bounds, so 90
        // or 270 swaps width and height.
        mtx.postRotate(angle);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);

        return rotatedBitmap;
    }

    public static Bitmap getImageBitmapFromPath(String tempFile)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for ARGB_8888, four bytes per pixel, which is the layout
        // getRawImageDataFromBitmap reads.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return getImageBitmapFromPath(tempFile, options);
    }

    public static Bitmap getImageBitmapFromPath(String tempFile, BitmapFactory.Options options)
    {
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(tempFile, options);
    }

    public static BBRawImageData getRawImageDataFromBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The buffer is sized for four bytes per pixel, matching an ARGB_8888 bitmap.
        int pixelBufferSize = 4 * width * height;  // holds 24-bit RGB and alpha values
        int rgbBufferSize = 3 * width * height;
        int alphaBufferSize = width * height;

        ByteBuffer byteBuffer = ByteBuffer.allocate(pixelBufferSize);
        bitmap.copyPixelsToBuffer(byteBuffer);

        char[] rgbBuffer = new char[rgbBufferSize];
        char[] alphaBuffer = new char[alphaBufferSize];
        int rgbBufferIndex = 0;
        int alphaBufferIndex = 0;
        // For example, a 2x1 bitmap gives an 8-byte buffer, and i takes 0 and 4, filling rgb
        // indices 0 to 5 and alpha indices 0 and 1. Masking with 0xFF keeps each value in 0 to 255
        // instead of letting it turn negative.
        for (int i = 0; (i + 3) < pixelBufferSize; i += 4)
        {
            rgbBuffer[rgbBufferIndex] = (char)(byteBuffer.get(i) & 0xFF);
            rgbBuffer[rgbBufferIndex + 1] = (char)(byteBuffer.get(i + 1) & 0xFF);
            rgbBuffer[rgbBufferIndex + 2] = (char)(byteBuffer.get(i + 2) & 0xFF);
            alphaBuffer[alphaBufferIndex] = (char)(byteBuffer.get(i + 3) & 0xFF);

            rgbBufferIndex += 3;
            alphaBufferIndex++;
        }

        return new BBRawImageData(rgbBuffer, alphaBuffer, width, height);
    }
}
