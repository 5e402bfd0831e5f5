package com.adobe.dcmscan;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

// CustomImageButton: tints the src icon to show the button as enabled or disabled.
// newDrawable from getConstantState shares state with the original; mutate
// makes the copy that can be tinted on its own.
public class CustomImageButton extends ImageButton {
    private Drawable mSrcIcon = null;

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Grab the src icon from the attributes

        final String XMLNS = "http://schemas.android.com/apk/res/android";
        int srcinfo;
        // Only the src attribute in the android namespace is read. The value is 0 when the
        // attribute is absent.
        srcinfo = attrs.getAttributeResourceValue(XMLNS, "src", 0);
        // This untinted source is kept, and each state builds a fresh tinted copy from it, so the
        // source itself is never tinted.
        mSrcIcon = context.getResources().getDrawable(srcinfo);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The tint follows setEnabled calls only. The constructor does not apply one, so the icon
        // shows as declared until setEnabled is first called.
        setImageButtonEnabled(enabled);
    }

    private void setImageButtonEnabled(boolean enabled) {
        Drawable stateImage;

        if (mSrcIcon != null) {
            if (enabled) {
                stateImage = mSrcIcon.getConstantState().newDrawable().mutate();
                // SRC_IN keeps the icon's alpha shape and replaces its colors with the tint color.
                stateImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.review_button_foreground),
                        PorterDuff.Mode.SRC_IN);
                setImageDrawable(stateImage);
            } else {
                stateImage = mSrcIcon.getConstantState().newDrawable().mutate();
                stateImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.review_button_disabled),
                        PorterDuff.Mode.SRC_IN);
                setImageDrawable(stateImage);
            }
        }
    }
}
