/*
 * Binding and start-command hooks with a RAW suffix, shaped like Service.onBind and
 * Service.onStartCommand.
 */
package com.adobe.libs.raw;

import android.content.Intent;
import android.os.IBinder;

public interface RAWServiceInterface
{
	public IBinder onBindRAW(Intent intent);
	public int onStartCommandRAW (Intent intent, int flags, int startId);
}
