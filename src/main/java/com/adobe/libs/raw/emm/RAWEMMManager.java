/*
 * Hands out one lazily built, shared RAWEMMManager with the permissive answers it inherits;
 * building it also makes SansEMMRestrictionsManager.getInstance() return this object.
 */
package com.adobe.libs.raw.emm;

import com.adobe.libs.sans.emm.SansEMMRestrictionsManager;

public final class RAWEMMManager extends SansEMMRestrictionsManager
{
    private static RAWEMMManager sInstance;

    private RAWEMMManager()
    {
        super();
    }

    public static synchronized RAWEMMManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new RAWEMMManager();
        }
        return sInstance;
    }
}
