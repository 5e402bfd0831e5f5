/*
 * Lazily provides one shared EMM object that always reports itself as SANS_EMM.
 */
package com.adobe.libs.sans.emm;

import com.adobe.libs.raw.RAWEMMInterface;
import com.adobe.libs.utils.EMMRestrictionsManager;

public class SansEMM implements RAWEMMInterface
{
    private static SansEMM sInstance;

    /**
     * Every construction, a subclass one included, overwrites the shared instance, so getInstance
     * returns whichever object was built most recently.
     */
    protected SansEMM()
    {
        sInstance = this;
    }

    public static synchronized SansEMM getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SansEMM();
        }
        return sInstance;
    }

    public final EMMRestrictionsManager.EMM getEMMName()
    {
        return EMMRestrictionsManager.EMM.SANS_EMM;
    }
}
