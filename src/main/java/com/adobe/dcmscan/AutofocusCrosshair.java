/*
 * A view that shows the focus crosshair drawable as its background when started and removes it
 * when cleared.
 */
package com.adobe.dcmscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AutofocusCrosshair extends View {

    public AutofocusCrosshair(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setDrawable(int XmlDrawable ){
        setBackgroundResource(XmlDrawable);

    }

    public void showStart() {
        setDrawable(R.drawable.focus_crosshair);
    }

    public void clear() {
        // A null background leaves the view drawing nothing.
        setBackgroundDrawable(null);
    }


    }
