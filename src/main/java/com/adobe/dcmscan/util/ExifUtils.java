package com.adobe.dcmscan.util;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the orientation that a photo's EXIF data gives.
 */
public class ExifUtils {

    private static final String LOG_TAG = "ExifUtils";

    /**
     * @return the clockwise rotation (0, 90, 180 or 270) that shows the photo upright; 0 when the
     * file has no orientation or cannot be read.
     */
    public static int getExifOrientation(String path) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
        }
        return rotation;
    }
}
