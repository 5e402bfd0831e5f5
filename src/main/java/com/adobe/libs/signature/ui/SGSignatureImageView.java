/*
 * Lets an optional listener replace the width and height measure specs before the normal ImageView
 * measurement runs. With no listener set, the specs pass through unchanged.
 */
package com.adobe.libs.signature.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose measure specs can be replaced by an {@link SGOnMeasureListener}.
 */
public class SGSignatureImageView extends ImageView {
    private SGOnMeasureListener mOnMeasureListener;

    public SGSignatureImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnMeasureListener(SGOnMeasureListener onMeasureListener) {
        mOnMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] measuredDimensions = new int[] {widthMeasureSpec, heightMeasureSpec};
        if (mOnMeasureListener != null) {
            // The listener's array must hold the width spec at index 0 and the height spec at
            // index 1.
            measuredDimensions = mOnMeasureListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        super.onMeasure(measuredDimensions[0], measuredDimensions[1]);
    }
}
