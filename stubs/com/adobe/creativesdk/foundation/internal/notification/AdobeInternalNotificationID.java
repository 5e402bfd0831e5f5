// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the notification ids.
package com.adobe.creativesdk.foundation.internal.notification;

/**
 * Stand-in of the sign-in SDK: the notifications that the auth manager posts.
 */
public enum AdobeInternalNotificationID
{
    AdobeAuthLoginNotification,
    AdobeAuthContiuableEventNotification
}
