/*
 * Reports the bytes free to the app on the internal data partition or on external storage,
 * computed from StatFs block counts.
 */
package com.adobe.libs.buildingblocks.utils;

import android.os.Environment;
import android.os.StatFs;

public final class BBStorageUtils
{
    private BBStorageUtils()
    {
    }

    public static long getAvailableDeviceInternalStorage()
    {
        return getAvailableBytes(Environment.getDataDirectory().getPath());
    }

    public static long getAvailableDeviceExternalStorage()
    {
        return getAvailableBytes(Environment.getExternalStorageDirectory().getPath());
    }

    private static long getAvailableBytes(String path)
    {
        StatFs statFs = new StatFs(path);
        // Multiplying two longs avoids int overflow; e.g. 1000 free blocks of 4096 bytes give
        // 4,096,000.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
}
