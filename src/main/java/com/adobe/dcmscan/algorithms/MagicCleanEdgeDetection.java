/*
 * Implements IEdgeDetection by building a new CameraCleanAndroidShim for each call, from the given
 * bitmap and the folder path set at construction, and calling the shim's method of the same name.
 * Nothing but that path is kept between calls, and each result comes straight from the shim.
 */
package com.adobe.dcmscan.algorithms;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.ExifInterface;

import com.adobe.dcmscan.CameraCleanAndroidShim;

import java.util.Vector;

/**
 * Edge detection, crop and clean by the MagicClean library through CameraCleanAndroidShim.
 */
public class MagicCleanEdgeDetection implements IEdgeDetection {

    private final String mRenderScriptPath;

    /**
     * @param renderScriptPath the folder the library may use for its work files (the cache folder)
     */
    public MagicCleanEdgeDetection(String renderScriptPath) {
        mRenderScriptPath = renderScriptPath;
    }

    @Override
    public boolean detectCameraScan(Bitmap image, ExifInterface exif) {
        return new CameraCleanAndroidShim(image, mRenderScriptPath).detectCameraScan(exif);
    }

    @Override
    public PointF[] findEdges(Bitmap bmp) {
        return new CameraCleanAndroidShim(bmp, mRenderScriptPath).getCorners();
    }

    @Override
    public Vector<Integer> GetFinalWidthAndHeight(PointF[] corners, int orgWidth, int orgHeight) {
        // The shim is built with a null bitmap here, so the size is worked out from the corners
        // and the original width and height alone.
        return new CameraCleanAndroidShim(null, mRenderScriptPath).GetFinalWidthAndHeight(corners, orgWidth, orgHeight);
    }

    @Override
    public Bitmap cropAndCleanCustom(Bitmap bmp, PointF[] corners, int enhanceMode) {
        return new CameraCleanAndroidShim(bmp, mRenderScriptPath).cropAndCleanCustom(corners, enhanceMode);
    }
}
