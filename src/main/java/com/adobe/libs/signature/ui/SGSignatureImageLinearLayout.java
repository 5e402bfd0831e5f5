/*
 * Forwards each size change of this layout to one optional listener, after the base class has
 * updated its own size.
 */
package com.adobe.libs.signature.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells an {@link OnSizeChangedListener} when its size changes.
 */
public class SGSignatureImageLinearLayout extends LinearLayout {
    private OnSizeChangedListener mOnSizeChangedListener;

    public SGSignatureImageLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        mOnSizeChangedListener = onSizeChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class runs first, so the listener already sees the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes are simply not reported.
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged();
        }
    }
}
