// Stand-in for the maker's sign-in SDK (a sign-in service, not served): a posted notification.
package com.adobe.creativesdk.foundation.internal.notification;

import java.util.Map;

/**
 * Stand-in of the sign-in SDK: a posted notification; an error sits under "Error".
 */
public class AdobeNotification
{
    private final Map<String, Object> mInfo;

    public AdobeNotification(Map<String, Object> info)
    {
        mInfo = info;
    }

    public Map<String, Object> getInfo()
    {
        return mInfo;
    }
}
