/*
 * Callbacks for camera acquisition, shutter, captured JPEG data with rotation, and the begin,
 * continuous and end stages of focus animation.
 */
package com.adobe.dcmscan;

import android.hardware.Camera;

interface ASCameraPreviewCallback {
    void onCameraAcquired();
    void ShutterCallbackCall();
    void JPEGCallbackCall(byte[] data, int rotation, Camera camera);
    void FocusBeginAnimationCallbackCall(int x, int y);
    void ContinuousFocusAnimationCallbackCall();
    void FocusEndAnimationCallbackCall(int x, int y);
}
