// Stand-in for the maker's mobile analytics SDK (not served): tracked actions go to the log.
/*
 * Stand-in for the maker's mobile analytics SDK (not served): writes each tracked action with its
 * data to the log ("ADBMobile" tag) unless the privacy status is opt-out, in place of sending it.
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.Map;

public final class Analytics
{
    public interface TimedActionBlock<T>
    {
        T call(long inAppDuration, long totalDuration, Map<String, Object> contextData);
    }

    private Analytics()
    {
    }

    public static void trackAction(String action, Map<String, Object> contextData)
    {
        write("action", action, contextData);
    }

    public static void trackTimedActionStart(String action, Map<String, Object> contextData)
    {
        write("timed action start", action, contextData);
    }

    public static void trackTimedActionUpdate(String action, Map<String, Object> contextData)
    {
        write("timed action update", action, contextData);
    }

    public static void trackTimedActionEnd(String action, TimedActionBlock<Boolean> logic)
    {
        write("timed action end", action, null);
    }

    private static void write(String kind, String action, Map<String, Object> contextData)
    {
        if (Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT)
        {
            Log.i(Config.TAG, kind + " " + action + " " + contextData);
        }
    }
}
