/*
 * Hands out one lazily built, shared RAWEMM; building it also makes SansEMM.getInstance() return
 * this same object.
 */
package com.adobe.libs.raw.emm;

import com.adobe.libs.sans.emm.SansEMM;

public class RAWEMM extends SansEMM
{
    private static RAWEMM sInstance;

    protected RAWEMM()
    {
        super();
    }

    public static synchronized RAWEMM getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new RAWEMM();
        }
        return sInstance;
    }
}
