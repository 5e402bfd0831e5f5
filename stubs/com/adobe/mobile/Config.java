// Stand-in for the maker's mobile analytics SDK (not served): its settings and privacy status.
/*
 * Stand-in for the maker's mobile analytics SDK (not served): keeps the privacy status and the
 * settings that DCMAnalytics hands it; lifecycle collection is written to the log.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Map;

public final class Config
{
    static final String TAG = "ADBMobile";

    private static MobilePrivacyStatus sPrivacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
    private static boolean sDebugLogging;

    private Config()
    {
    }

    public static void setContext(Context context)
    {
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus()
    {
        return sPrivacyStatus;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status)
    {
        sPrivacyStatus = status;
        Log.i(TAG, "privacy status " + status);
    }

    public static void setDebugLogging(Boolean debugLogging)
    {
        sDebugLogging = debugLogging;
    }

    public static void overrideConfigStream(InputStream configInput)
    {
    }

    public static void collectLifecycleData(Activity activity, Map<String, Object> contextData)
    {
        if (getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
        {
            Log.i(TAG, "lifecycle start " + activity.getClass().getSimpleName() + " " + contextData);
        }
    }

    public static void pauseCollectingLifecycleData()
    {
        if (sDebugLogging)
        {
            Log.d(TAG, "lifecycle pause");
        }
    }
}
