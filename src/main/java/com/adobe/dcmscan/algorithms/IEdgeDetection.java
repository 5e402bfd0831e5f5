package com.adobe.dcmscan.algorithms;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.ExifInterface;

import java.util.Vector;

/**
 * Implementations must return the findEdges corners in the same order Crop keeps its points.
 * GetFinalWidthAndHeight returns the width first and then the height.
 */
public interface IEdgeDetection {
  /**
   * The method to detect the camera scan
   * @param image : input bitmap
   * @param exif : EXIF data of the image
   * @return true if so, otherwise false
   */
  boolean detectCameraScan(Bitmap image, ExifInterface exif);

  /**
   * The method to find the 4 edge corners
   * @param bmp : input bitmap
   * @return the 4 corner points out of the original bitmap
   */
  PointF[] findEdges(Bitmap bmp);

  /**
   * The method to get the final width and height of the warped bitmap (crop)
   * @param corners : 4 corner points
   * @param orgWidth : original image width
   * @param orgHeight: original image height
   * @return : The width and height of the image warped according to the 4 corner points
   */
  Vector<Integer> GetFinalWidthAndHeight(PointF[] corners, int orgWidth, int orgHeight);

  /**
   * The method to crop a bitmap and clean
   * @param bmp       : Input bitmap
   * @param corners   : 4 corner points
   * @param enhanceMode   : The image enhancement mode
   * @return          : The warped image according to the 4 corner points
   */
  Bitmap cropAndCleanCustom(Bitmap bmp, PointF[] corners, int enhanceMode);

}
