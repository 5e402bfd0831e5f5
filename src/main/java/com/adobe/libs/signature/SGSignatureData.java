/*
 * Plain mutable holder for a signature in bitmap or vector form, with size and update time; mType
 * stays INVALID until set.
 */
package com.adobe.libs.signature;

import android.graphics.Bitmap;

import com.adobe.libs.signature.ui.dcscribble.DCScribbleVectorData;

public class SGSignatureData
{
    public enum SIGNATURE_TYPE
    {
        BITMAP,
        VECTOR,
        INVALID
    }

    public SIGNATURE_TYPE mType = SIGNATURE_TYPE.INVALID;
    public Bitmap mBitmap;
    /**
     * -1 marks a width or height not yet set.
     */
    public int mWidth = -1;
    public int mHeight = -1;
    public DCScribbleVectorData mVectorData;
    public long mUpdatedOnTime = 0L;
}
