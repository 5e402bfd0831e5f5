/*
 * Thread identity checks: whether the current thread is the WebView JavaScript bridge thread,
 * matched by a name that depends on the API level, or the main UI thread.
 */
package com.adobe.libs.buildingblocks.utils;

import android.os.Build;
import android.os.Looper;

public final class BBThreadUtils {
	private BBThreadUtils() {}
	
	public static boolean isJSThread() {
		boolean result = false;
		String threadName = Thread.currentThread().getName();
		if (threadName != null) {
			result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					? threadName.equals("JavaBridge")   // JS bridge thread name from KitKat on
					: threadName.equals("WebViewCoreThread");
		}
		return result;
	}
	
	public static boolean isUIThread() {
		return Looper.getMainLooper().getThread().equals(Thread.currentThread());
	}
}
