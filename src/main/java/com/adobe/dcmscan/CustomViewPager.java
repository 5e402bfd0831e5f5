package com.adobe.dcmscan;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// CustomViewPager: ViewPager whose swipe paging can be disabled
public class CustomViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // IllegalArgumentException from ViewPager's touch handling is logged and ignored
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // When paging is disabled the superclass is not called. Swipes then neither page nor
            // get intercepted, and touches still reach the child views.
            return this.isPagingEnabled && super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // IllegalArgumentException from ViewPager's touch handling is logged and ignored
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return this.isPagingEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The setting takes effect from the next touch event.
     */
    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }

}
