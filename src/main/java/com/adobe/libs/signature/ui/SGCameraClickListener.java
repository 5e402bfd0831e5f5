/*
 * Launches the device camera app to photograph a signature, with the capture written into a temp
 * file given at construction. onClick takes the activity from the clicked view, and
 * startCameraActivity first classifies the camera through checkCameraState as blocked by device
 * policy, busy or free. Only when it is free does it send an image-capture intent, whose result
 * returns to that activity under SGSignatureActivity.CHOOSE_CAMERA_RESULT. Each attempt records
 * its outcome in a flag that callers read back through isCameraLaunched.
 */
package com.adobe.libs.signature.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.signature.R;
import com.adobe.libs.signature.SGContext;
import com.adobe.libs.signature.utils.SGSignatureUtils;

import java.io.File;

/**
 * Launches the camera to take signature's picture
 */
class SGCameraClickListener implements View.OnClickListener {
    private enum CAMERA_STATE {INUSE, FREE, DISABLED};

    private File mTempImageFile = null;
    /**
     * Set true once the capture intent is sent, and false when the camera is busy, blocked or
     * launching throws; a call made with no temp file leaves it unchanged.
     */
    private boolean mCameraLaunchedSuccess;

    SGCameraClickListener(final File tempImageFile_) {
        mTempImageFile = tempImageFile_;
    }

    @Override
    public void onClick(View v) {
        startCameraActivity((Activity)v.getContext());
    }

    void startCameraActivity(Activity activity_) {

        //Check if camera is disabled by security policy
        final CAMERA_STATE cameraState = checkCameraState(activity_);
        if (cameraState == CAMERA_STATE.FREE) {
            try {
                // Without a target file no intent is sent and no error is shown.
                if (mTempImageFile != null) {
                    Uri tempURI = null;
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        tempURI = FileProvider.getUriForFile(activity_.getApplicationContext(), SGContext.getInstance().getFileProvider(), mTempImageFile);
                    }else{
                        tempURI = Uri.fromFile(mTempImageFile);
                    }

                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera app write the full-size photo into the temp
                    // file instead of returning a thumbnail in the result.
                    i.putExtra(MediaStore.EXTRA_OUTPUT, tempURI);
                    // The capture result comes back to this activity's onActivityResult with
                    // request code CHOOSE_CAMERA_RESULT.
                    activity_.startActivityForResult(i, SGSignatureActivity.CHOOSE_CAMERA_RESULT);
                    mCameraLaunchedSuccess = true;
                }
            } catch (Exception e) {
                //Here Handles platforms where we enable camera and then disables by security policy afterwards.
                BBLogUtils.logException(activity_.getResources().getString(R.string.IDS_CAMERA_DISABLE_BY_SECURITY_POLICY_STR), e);
                mCameraLaunchedSuccess = false;
                SGSignatureUtils.showError(activity_, activity_.getResources().getString(R.string.IDS_CAMERA_UNAVAILABLE_MESSAGE_STR));
            }
        } else {
            mCameraLaunchedSuccess = false;
            if(cameraState == CAMERA_STATE.INUSE) {
                SGSignatureUtils.showError(activity_, activity_.getResources().getString(R.string.IDS_CAMERA_UNAVAILABLE_MESSAGE_STR));
            } else if (cameraState == CAMERA_STATE.DISABLED) {
                SGSignatureUtils.showError(activity_, activity_.getResources().getString(R.string.IDS_CAMERA_DISABLE_BY_SECURITY_POLICY_STR));
            }
            return;
        }
    }

    boolean isCameraLaunched() {
        return mCameraLaunchedSuccess;
    }

    private CAMERA_STATE checkCameraState(Activity activity_) {

        CAMERA_STATE cameraState = CAMERA_STATE.FREE;
        DevicePolicyManager dpm = (DevicePolicyManager)activity_.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Passing null asks whether any active device admin has disabled the camera, and that
        // answer is taken before the hardware is probed.
        if (dpm.getCameraDisabled(null)) {
            cameraState = CAMERA_STATE.DISABLED;
        } else {
            boolean cameraAvailable = false;
            Camera c = null;
            try {
                // The camera is probed by opening it: an exception means it is held elsewhere or
                // absent and is reported as INUSE, while a null return leaves the state FREE.
                c = Camera.open();
                if (c == null) {
                    // camera is not available
                } else {
                    cameraAvailable = true;
                }
            }
            catch (RuntimeException e) {
                //Camera is not available (in use or does not exist)
                BBLogUtils.logException(activity_.getResources().getString(R.string.IDS_CAMERA_UNAVAILABLE_MESSAGE_STR), e);
                cameraAvailable = false;
                cameraState = CAMERA_STATE.INUSE;
            }finally {
                // A camera opened by the probe must be released here, or the camera app launched
                // afterwards could not get it.
                if(cameraAvailable) {
                    c.release();
                }
            }
        }
        return cameraState;
    }
}
