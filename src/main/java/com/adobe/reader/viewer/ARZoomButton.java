/*
 * An image button that stores a zoom speed factor. Its nested outline provider, for API 21 and
 * later, gives a view a circular outline centred in the view with a radius of half its height.
 */
package com.adobe.reader.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

public class ARZoomButton extends ImageButton {
   private double mZoomSpeed;

   public ARZoomButton(Context context) {
      this(context, null);
   }

   public ARZoomButton(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ARZoomButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public void setZoomSpeed(double speedFactor) {
      this.mZoomSpeed = speedFactor;
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public static class ZoomButtonOutlineProvider extends ViewOutlineProvider {
      public void getOutline(View view, Outline outline) {
         Path path = new Path();
         // The size is halved in integer arithmetic, so a width of 15 gives 7.
         float centerX = view.getWidth() / 2;
         float centerY = view.getHeight() / 2;
         // The radius comes from the height alone: a 100 by 60 view gets centre (50, 30) and
         // radius 30.
         path.addCircle(centerX, centerY, (float)(view.getHeight() / 2), Path.Direction.CW);
         outline.setConvexPath(path);
      }
   }
}
