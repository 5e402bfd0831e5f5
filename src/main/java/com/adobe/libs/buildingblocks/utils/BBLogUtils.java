/*
 * Writes to android.util.Log. logFlow and logWithTag write debug lines only when
 * BBConfig.isPreRC() is true. The logError and logException overloads always write error lines,
 * with the stack trace when one is passed. logWithTag uses its caller's tag; the other methods use
 * BBLog.
 */
package com.adobe.libs.buildingblocks.utils;

import android.util.Log;

import com.adobe.libs.buildingblocks.config.BBConfig;

/**
 * Log helpers: flow messages only in pre-RC mode, errors and exceptions always.
 */
public final class BBLogUtils
{
    private static final String TAG = "BBLog";

    private BBLogUtils()
    {
    }

    public static void logFlow(String message)
    {
        logWithTag(TAG, message);
    }

    public static void logWithTag(String tag, String message)
    {
        if (BBConfig.isPreRC())
        {
            // String.valueOf turns a null message into the text null rather than passing null on
            // to Log.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logError(String message)
    {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logError(String message, Throwable throwable)
    {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void logException(String message, Exception exception)
    {
        Log.e(TAG, String.valueOf(message), exception);
    }
}
