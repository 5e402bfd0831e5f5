/*
 * Thin wrappers over android.util.Log that drop any call with a null argument and gate every level
 * except error behind showLogs.
 */
package com.adobe.dcmscan.util;

import android.util.Log;

public class ScanLog {
    /**
     * This compares two different string literals, so showLogs is false and log, i, w, d and v
     * never write; only the two e methods reach Log.
     */
    private static boolean showLogs = "store".equals("develop");
    /**
     * This tag is used only by log(String); the other methods take the caller's tag.
     */
    private static String SCAN_LOG_TAG = "DCMScan";

    public static void log(String message) {
        if(showLogs) {
            if((null != message)) {
                Log.d(SCAN_LOG_TAG, message);
            }
        }
    }

    public static void i(String tag, String msg) {
        if(showLogs) {
            if((null != tag) && (null != msg)) {
                Log.i(tag, msg);
            }
        }
    }

    public static void e(String tag, String msg) {
        if((null != tag) && (null != msg)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwableException) {
        // Unlike the two-argument form, a null throwableException drops the whole message, not
        // just the stack trace.
        if((null != tag) && (null != msg) && (null != throwableException)) {
            Log.e(tag, msg, throwableException);
        }
    }

    public static void w(String tag, String msg, Throwable throwableException) {
        if(showLogs) {
            if((null != tag) && (null != msg) && (null != throwableException)) {
                Log.w(tag, msg, throwableException);
            }
        }
    }

    public static void d(String tag, String msg) {
        if(showLogs) {
            if((null != tag) && (null != msg)) {
                Log.d(tag, msg);
            }
        }
    }

    public static void v(String tag, String msg) {
        if(showLogs) {
            if((null != tag) && (null != msg)) {
                Log.v(tag, msg);
            }
        }
    }

    public static void printStackTrace(Throwable throwableException) {
        if (null != throwableException) {
            throwableException.printStackTrace();
        }
    }
}
