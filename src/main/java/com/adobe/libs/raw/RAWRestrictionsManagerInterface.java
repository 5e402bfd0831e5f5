package com.adobe.libs.raw;

import android.content.Context;

import com.adobe.libs.utils.EMMRestrictionsManager;

/**
 * Answers whether printing, text copying, saving to personal space and a PIN are in effect. It
 * also registers and unregisters a receiver for restriction-change notifications.
 */
public interface RAWRestrictionsManagerInterface {
	public boolean isPrintingAllowed();
	public boolean isTextCopyingAllowed();
	public boolean isSaveToPersonalSpaceAllowed();
	public boolean isPinEnabled();
	/**
	 * Unregistering takes only the notification type, not the Context, so registrations are
	 * matched by type alone.
	 */
	public void registerRestrictionsChangedReceiver(Context c, EMMRestrictionsManager.EMM_NOTIFICATION_TYPE type); 
	public void unregisterRestrictionsChangedReceiver(EMMRestrictionsManager.EMM_NOTIFICATION_TYPE type);
}
