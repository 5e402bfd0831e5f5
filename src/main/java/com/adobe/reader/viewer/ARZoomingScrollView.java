/*
 * A ScrollView that turns pinch gestures into a live scale of the view itself. Every touch goes
 * first to a ScaleGestureDetector. onScale keeps a running product of the step factors and ignores
 * it until it passes 5% in either direction. After that it drops steps that reverse direction and
 * scales the view about the gesture's focus point when canScale allows. When the gesture ends, the
 * total factor goes to onScaleEndOp, all state resets and the view returns to scale 1. Subclasses
 * act on the factor by overriding canScale, onScaleOp and onScaleEndOp.
 */
package com.adobe.reader.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

import com.adobe.libs.buildingblocks.utils.BBUtils;

public class ARZoomingScrollView extends ScrollView {
   /**
    * Applies both ways: passing means a product above 1.05 or below 1/1.05, about 0.952.
    */
   static final float kScaleThreshhold = 1.05F;
   private ScaleGestureDetector mScaleDetector;
   private boolean mIsPinchZoomModeOn;
   /**
    * The total factor applied to the view during the current gesture.
    */
   private float mScaleFactor = 1.0F;
   /**
    * Product of every step factor in the gesture, including steps that were ignored.
    */
   private float mScaleFactorForThresh = 1.0F;
   /**
    * Previous step's factor and its change, used to spot direction reversals.
    */
   private float mPrevScaleFactor = 1.0F;
   private float mPrevScaleDiff = 0.0F;
   protected boolean mIsRunningOnChromebook;

   public ARZoomingScrollView(Context context) {
      this(context, null, 0);
   }

   public ARZoomingScrollView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ARZoomingScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.mIsRunningOnChromebook = BBUtils.isRunningOnChromebook(context);
      this.mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
         public boolean onScaleBegin(ScaleGestureDetector detector) {
            ARZoomingScrollView.this.mIsPinchZoomModeOn = true;
            return true;
         }

         public void onScaleEnd(ScaleGestureDetector detector) {
            ARZoomingScrollView.this.mIsPinchZoomModeOn = false;
            ARZoomingScrollView.this.onScaleEndOp(ARZoomingScrollView.this.mScaleFactor);
            ARZoomingScrollView.this.mPrevScaleDiff = 0.0F;
            // Resetting here lets the next gesture start again from 1 and again wait for the
            // threshold.
            ARZoomingScrollView.this.mPrevScaleFactor = ARZoomingScrollView.this.mScaleFactor = ARZoomingScrollView.this.mScaleFactorForThresh = 1.0F;
            ARZoomingScrollView.this.setScaleX(ARZoomingScrollView.this.mScaleFactor);
            ARZoomingScrollView.this.setScaleY(ARZoomingScrollView.this.mScaleFactor);
         }

         public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            ARZoomingScrollView.this.mScaleFactorForThresh *= scaleFactor;
            // Example: steps of 1.02 and 1.02 give 1.0404 and are ignored; a third 1.02 gives
            // about 1.061, which passes.
            if (ARZoomingScrollView.this.mScaleFactorForThresh < kScaleThreshhold && 1.0F / ARZoomingScrollView.this.mScaleFactorForThresh < kScaleThreshhold) {
               return true;
            } else {
               // Compares this step's factor with the previous step's factor, not with 1.
               float scaleDiff = scaleFactor - ARZoomingScrollView.this.mPrevScaleFactor;
               boolean zigzag = false;
               // A zigzag is a flip in the sign of the change, such as a previous change of +0.01
               // followed by -0.02.
               if (ARZoomingScrollView.this.mPrevScaleDiff != 0.0F && scaleDiff > 0.0F != ARZoomingScrollView.this.mPrevScaleDiff > 0.0F) {
                  zigzag = true;
               }

               if (zigzag) {
                  // The reversed step is not applied, and clearing the previous change stops the
                  // next step from being compared against it.
                  ARZoomingScrollView.this.mPrevScaleDiff = 0.0F;
                  return true;
               } else if (ARZoomingScrollView.this.canScale(ARZoomingScrollView.this.mScaleFactor * scaleFactor)) {
                  ARZoomingScrollView.this.mPrevScaleDiff = scaleDiff;
                  ARZoomingScrollView.this.mPrevScaleFactor = scaleFactor;
                  ARZoomingScrollView.this.mScaleFactor *= scaleFactor;
                  // Scaling pivots on the focus point between the fingers.
                  ARZoomingScrollView.this.setPivotX(detector.getFocusX());
                  ARZoomingScrollView.this.setPivotY(detector.getFocusY());
                  ARZoomingScrollView.this.setScaleX(ARZoomingScrollView.this.mScaleFactor);
                  ARZoomingScrollView.this.setScaleY(ARZoomingScrollView.this.mScaleFactor);
                  ARZoomingScrollView.this.onScaleOp(ARZoomingScrollView.this.mScaleFactor);
                  ARZoomingScrollView.this.invalidate();
                  return true;
               } else {
                  return true;
               }
            }
         }
      });
   }

   /**
    * By default any factor is allowed.
    */
   public boolean canScale(float factor) {
      return true;
   }

   public boolean isPinchZoomModeOn() {
      return this.mIsPinchZoomModeOn;
   }

   public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      // The detector sees every event, including moves that are withheld from the ScrollView.
      this.mScaleDetector.onTouchEvent(event);
      int pointerCount = event.getPointerCount();
      // A move reaches the ScrollView only with one pointer, or with two
      // pointers when mIsRunningOnChromebook is set and no pinch is active. Other actions always
      // pass. Returning true keeps the rest of the gesture coming here.
      if (action != MotionEvent.ACTION_MOVE || this.mIsRunningOnChromebook && pointerCount == 2 && !this.mIsPinchZoomModeOn || pointerCount == 1) {
         super.onTouchEvent(event);
      }

      return true;
   }

   public void onScaleOp(float factor) {
   }

   public void onScaleEndOp(float factor) {
   }
}
