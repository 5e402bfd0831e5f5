package com.adobe.creativesdk.foundation.internal.notification;

/**
 * Stand-in of the sign-in SDK: the notifications that the auth manager posts.
 */
public enum AdobeInternalNotificationID
{
    AdobeAuthLoginNotification,
    AdobeAuthContiuableEventNotification
}
