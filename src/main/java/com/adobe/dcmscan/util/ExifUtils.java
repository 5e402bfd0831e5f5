package com.adobe.dcmscan.util;

import com.adobe.libs.buildingblocks.utils.BBImageUtils;

/**
 * Reads the orientation that a photo's EXIF data gives.
 */
public class ExifUtils {

    /**
     * @return the clockwise rotation (0, 90, 180 or 270) that shows the photo upright; 0 when the
     * file has no orientation or cannot be read.
     */
    public static int getExifOrientation(String path) {
        return BBImageUtils.getOrientationAngle(path);
    }
}
