// Stand-in for the maker's sign-in SDK (a sign-in service, not served): its own sign-in event tracking.
package com.adobe.creativesdk.foundation.internal.analytics;

import android.util.Log;

/**
 * Stand-in of the sign-in SDK's own event tracking: writes the event to the log (tag CSDK).
 */
public class AdobeAnalyticsETSAuthEvent
{
    private final String mEventType;
    private String mError = "";

    public AdobeAnalyticsETSAuthEvent(String eventType)
    {
        mEventType = eventType;
    }

    public void trackError(String code, String description)
    {
        mError = " error " + code + ": " + description;
    }

    public void endAndTrackEvent()
    {
        Log.i("CSDK", "auth event " + mEventType + mError);
    }
}
