/*
 * Default restrictions manager for builds without an EMM policy: everything is permitted, no PIN
 * is required, and change notifications are never registered.
 */
package com.adobe.libs.sans.emm;

import android.content.Context;

import com.adobe.libs.raw.RAWRestrictionsManagerInterface;
import com.adobe.libs.utils.EMMRestrictionsManager;

public class SansEMMRestrictionsManager implements RAWRestrictionsManagerInterface
{
    private static SansEMMRestrictionsManager sInstance;

    /**
     * A subclass construction also replaces the shared instance, so once RAWEMMManager is built,
     * getInstance here returns that RAWEMMManager.
     */
    protected SansEMMRestrictionsManager()
    {
        sInstance = this;
    }

    public static synchronized SansEMMRestrictionsManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SansEMMRestrictionsManager();
        }
        return sInstance;
    }

    /**
     * Does nothing, so callers get no restriction-change callbacks and the boolean answers below
     * never change.
     */
    @Override
    public void registerRestrictionsChangedReceiver(Context appContext, EMMRestrictionsManager.EMM_NOTIFICATION_TYPE notificationType)
    {
        // Do nothing
    }

    @Override
    public void unregisterRestrictionsChangedReceiver(EMMRestrictionsManager.EMM_NOTIFICATION_TYPE notificationType)
    {
        // Do nothing
    }

    @Override
    public boolean isSaveToPersonalSpaceAllowed()
    {
        return true;
    }

    @Override
    public boolean isPinEnabled()
    {
        return false;
    }

    @Override
    public boolean isPrintingAllowed()
    {
        return true;
    }

    @Override
    public boolean isTextCopyingAllowed()
    {
        return true;
    }
}
