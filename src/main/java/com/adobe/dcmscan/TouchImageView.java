/*
 * Zooms the image by scaling the view itself between 1x and 4x with a pinch, and pans it with one
 * finger while it is zoomed in. onTouchEvent passes every event to the scale detector, and its
 * onScale multiplies the current zoom. setZoom clamps the zoom and broadcasts only when the 1x
 * boundary is crossed; on the way back to 1x it also clears the translation. mLastX and mLastY
 * hold the last single-finger position, which each move is measured from.
 */
package com.adobe.dcmscan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A page image that zooms with two fingers and pans with one while zoomed. It tells the review
 * screen by the local broadcasts ZoomStarted and ZoomEnded.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector mScaleDetector;
    private float mZoom = 1f;
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors compound: a zoom of 2 with a factor of 1.5 gives 3, and a further
                // 1.5 gives 4.5, which is clamped to 4.
                setZoom(mZoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // When one of two fingers lifts, the pan origin moves to the finger that stays, so the
        // next move does not jump by the distance between the fingers.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
            // The lifting pointer is at getActionIndex; with two pointers the one that stays is at
            // the other index, 0 or 1.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(remaining);
            mLastY = event.getY(remaining);
        }
        // Panning happens only above 1x; every single-pointer event, including the first touch,
        // updates the origin, so the first move is measured from where the finger went down.
        if (event.getPointerCount() == 1 && mZoom > 1f) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setTranslationX(getTranslationX() + event.getX() - mLastX);
                setTranslationY(getTranslationY() + event.getY() - mLastY);
            }
            mLastX = event.getX();
            mLastY = event.getY();
        }
        // Always consumes the touch, so the whole gesture, including later moves, comes to this
        // view.
        return true;
    }

    /**
     * Back to the whole page.
     */
    public void resetZoom() {
        setZoom(1f);
    }

    private void setZoom(float zoom) {
        boolean wasZoomed = mZoom > 1f;
        // The zoom is clamped to the range 1 to 4: 0.8 becomes 1 and 5 becomes 4.
        mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        setScaleX(mZoom);
        setScaleY(mZoom);
        if (!wasZoomed && mZoom > 1f) {
            broadcast("ZoomStarted");
        } else if (wasZoomed && mZoom == 1f) {
            setTranslationX(0f);
            setTranslationY(0f);
            broadcast("ZoomEnded");
        }
    }

    private void broadcast(String action) {
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(new Intent(action));
    }
}
