/*
 * Base service whose bind and start callbacks are final and return whatever onBindRAW and
 * onStartCommandRAW from RAWServiceInterface produce.
 */
package com.adobe.libs.sans.emm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.adobe.libs.raw.RAWServiceInterface;

public abstract class SansEMMService extends Service implements RAWServiceInterface
{

    public final IBinder onBind(Intent intent)
    {
        return onBindRAW(intent);
    }

    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        return onStartCommandRAW(intent, flags, startId);
    }
}
