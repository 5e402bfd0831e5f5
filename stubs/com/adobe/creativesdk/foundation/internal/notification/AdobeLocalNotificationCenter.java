// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the notification center.
package com.adobe.creativesdk.foundation.internal.notification;

import java.util.EnumMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Stand-in of the sign-in SDK: the observers of each notification id. The auth manager stand-in
 * raises none of these notifications (its re-authentication does not fail), so none is posted.
 */
public class AdobeLocalNotificationCenter
{
    private static AdobeLocalNotificationCenter sDefaultCenter;

    private final Map<AdobeInternalNotificationID, Observable> mObservables = new EnumMap<>(AdobeInternalNotificationID.class);

    public static synchronized AdobeLocalNotificationCenter getDefaultNotificationCenter()
    {
        if (sDefaultCenter == null)
        {
            sDefaultCenter = new AdobeLocalNotificationCenter();
        }
        return sDefaultCenter;
    }

    private synchronized Observable getObservable(AdobeInternalNotificationID id)
    {
        Observable observable = mObservables.get(id);
        if (observable == null)
        {
            observable = new Observable();
            mObservables.put(id, observable);
        }
        return observable;
    }

    public void addObserver(AdobeInternalNotificationID id, Observer observer)
    {
        if (observer != null)
        {
            getObservable(id).addObserver(observer);
        }
    }

    public void removeObserver(AdobeInternalNotificationID id, Observer observer)
    {
        if (observer != null)
        {
            getObservable(id).deleteObserver(observer);
        }
    }
}
