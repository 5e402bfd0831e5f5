/*
 * Opens the system content picker, limited to images, when the view is clicked, and remembers
 * whether that launch found an app to handle it. The picked image comes back to the activity's
 * onActivityResult under SGSignatureActivity.CHOOSE_PICTURE_RESULT.
 */
package com.adobe.libs.signature.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;

/**
 * Launches the image picker to choose the signature's picture
 */
class SGGalleryClickListener implements View.OnClickListener {
    private boolean mGalleryLaunchedSuccess;

    @Override
    public void onClick(View v) {
        // The view's context must be an Activity, or this cast throws ClassCastException before
        // any picker starts.
        startGalleryActivity((Activity) v.getContext());
    }

    void startGalleryActivity(Activity activity_) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        // CATEGORY_OPENABLE keeps to content that can be opened as a stream.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity_.startActivityForResult(i, SGSignatureActivity.CHOOSE_PICTURE_RESULT);
            mGalleryLaunchedSuccess = true;
        } catch (ActivityNotFoundException e) {
            BBLogUtils.logException("No image picker found", e);
            mGalleryLaunchedSuccess = false;
        }
    }

    /**
     * This reflects only the most recent startGalleryActivity call.
     */
    boolean isGalleryLaunched() {
        return mGalleryLaunchedSuccess;
    }
}
