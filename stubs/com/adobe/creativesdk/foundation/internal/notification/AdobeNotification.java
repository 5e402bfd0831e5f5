package com.adobe.creativesdk.foundation.internal.notification;

import java.util.Map;

/**
 * Stand-in of the sign-in SDK: a posted notification; an error sits under "Error".
 */
public class AdobeNotification
{
    private final AdobeInternalNotificationID mId;
    private final Map<String, Object> mInfo;

    public AdobeNotification(AdobeInternalNotificationID id, Map<String, Object> info)
    {
        mId = id;
        mInfo = info;
    }

    public AdobeInternalNotificationID getId()
    {
        return mId;
    }

    public Map<String, Object> getInfo()
    {
        return mInfo;
    }
}
