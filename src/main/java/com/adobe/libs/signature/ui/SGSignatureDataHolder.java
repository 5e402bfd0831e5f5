/*
 * Keeps one signature record in a static field, so every caller of getInstance reads and writes
 * the same data. Callers store a record with setSignatureData, check it with hasValidData or
 * getType, and can swap its bitmap with modifyCurrentBitmap, which also refreshes the stored size
 * and timestamp.
 */
package com.adobe.libs.signature.ui;

import android.graphics.Bitmap;

import com.adobe.libs.signature.SGSignatureData;

import java.util.Date;

public final class SGSignatureDataHolder
{
    /**
     * Static, so the record is shared by the whole process; null means nothing is held.
     */
    private static SGSignatureData sSGSignatureData = null;

    private static SGSignatureDataHolder sInstance = null;

    private SGSignatureDataHolder()
    {}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SGSignatureDataHolder getInstance()
    {
        if (null == sInstance) {
            sInstance = new SGSignatureDataHolder();
        }

        return sInstance;
    }

    public boolean hasValidData()
    {
        return sSGSignatureData != null && sSGSignatureData.mType != SGSignatureData.SIGNATURE_TYPE.INVALID &&
                (sSGSignatureData.mBitmap != null || sSGSignatureData.mVectorData != null);
    }

    public SGSignatureData getSignatureData()
    {
        return sSGSignatureData;
    }

    public void setSignatureData(SGSignatureData signatureData)
    {
        sSGSignatureData = signatureData;
    }

    public void clearSignatureData()
    {
        sSGSignatureData = null;
    }

    public SGSignatureData.SIGNATURE_TYPE getType()
    {
        return sSGSignatureData != null ? sSGSignatureData.mType : SGSignatureData.SIGNATURE_TYPE.INVALID;
    }

    /**
     * Does nothing when no record is held. The bitmap must be non-null because its width and
     * height are read. mUpdatedOnTime is set to the current epoch milliseconds.
     */
    public void modifyCurrentBitmap(Bitmap bitmap)
    {
        if (sSGSignatureData != null) {
            sSGSignatureData.mBitmap = bitmap;
            sSGSignatureData.mWidth = bitmap.getWidth();
            sSGSignatureData.mHeight = bitmap.getHeight();
            sSGSignatureData.mUpdatedOnTime = new Date().getTime();
        }
    }
}
