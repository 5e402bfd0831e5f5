/*
 * Lets the user crop and rotate the signature bitmap held by SGSignatureDataHolder, then strips
 * its background and writes the result back to the holder. onCreate shows the bitmap under an
 * SGCropImageView overlay and starts a background task that finds the signature's bounding box on
 * a reduced copy, which is scaled back up to become the initial crop. The done action crops, runs
 * the same task in full-processing mode, scales the output, stores it in the holder and finishes
 * with RESULT_OK. The mCropViewSet flag links layout passes, size changes and rotations so that
 * the overlay is re-measured after each one.
 */
package com.adobe.libs.signature.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBImageUtils;
import com.adobe.libs.signature.R;
import com.adobe.libs.signature.SGSignatureData;
import com.adobe.libs.signature.utils.SGBackgroundRemoval;
import com.adobe.libs.signature.utils.SGSignatureUtils;

/**
 * Arranges and builds the user interface for reframing the camera pic.
 */
public class SGCropActivity extends AppCompatActivity {
    private SGCropImageView mCropView;
    /**
     * Cleared whenever the image area resizes or the image is rotated; the next global layout pass
     * then recomputes the overlay's scaled image rect and position once and sets it again, so the
     * work is not repeated on every layout.
     */
    private boolean         mCropViewSet;
    private final int ROTATION_ANGLE_CW = 90;
    /**
     * Equals 270, a full turn minus 90, so one anticlockwise press followed by one clockwise press
     * adds up to 360 degrees.
     */
    private final int ROTATION_ANGLE_ACW = 360 - ROTATION_ANGLE_CW;

    /**
     * Runs SGBackgroundRemoval off the UI thread in one of two modes chosen at construction.
     * Bounding-box mode returns the signature's Rect within a reduced bitmap. Processing mode
     * returns null and replaces mImageBitmap with the background-free image. Both results reach
     * the ProcessImageHandler in onPostExecute, after its progress dialog is dismissed.
     */
    private static class SGProcessImageAsyncTask extends BBAsyncTask<Void, Void, Rect> {
        private final static int MAX_SCALED_IMAGE_SIZE = 512;

        private Bitmap mImageBitmap;
        private boolean mCalculateSignatureBBox;
        private ProcessImageHandler mProcessImageHandler;

        SGProcessImageAsyncTask(final Bitmap imageBitmap, final boolean calculateBBox, final ProcessImageHandler processImageHandler) {
            super(EXECUTOR_TYPE.PARALLEL);
            mCalculateSignatureBBox = calculateBBox;

            // If we want bounding box then we can set size constraints to work on scaled down
            // bitmap directly instead of creating and then scaling down the bitmap again
            if (mCalculateSignatureBBox) {
                // In bounding-box mode the work is done on a bitmap limited to 512 by 512, so the
                // returned Rect is in that reduced image's coordinates; its width is passed on so
                // the caller can scale the box back up.
                mImageBitmap = Bitmap.createBitmap(imageBitmap);
                mImageBitmap = BBImageUtils.scaleBitmap(mImageBitmap, MAX_SCALED_IMAGE_SIZE, MAX_SCALED_IMAGE_SIZE);
            } else {
                mImageBitmap = imageBitmap;
            }
            mProcessImageHandler = processImageHandler;
        }

        @Override
        protected void onPreExecute() {
            if (mProcessImageHandler != null) {
                mProcessImageHandler.showProgress();
            }
            super.onPreExecute();
        }

        @Override
        protected Rect doInBackground(Void... params) {
            Rect signatureBoundingRect = null;
            // With a null bitmap the task does no work and reports a null Rect.
            if(mImageBitmap != null) {
                final long startTime = System.currentTimeMillis();

                SGBackgroundRemoval backgroundRemoval = new SGBackgroundRemoval(mImageBitmap);
                backgroundRemoval.fixImage();

                if (mCalculateSignatureBBox) {
                    signatureBoundingRect = backgroundRemoval.reduceImage();
                } else {
                    mImageBitmap = backgroundRemoval.getProcessedImage();
                }

                SGSignatureUtils.logit("Time Taken to fixImage: " + (System.currentTimeMillis() - startTime) + " ms");
            }

            return signatureBoundingRect;
        }

        @Override
        protected void onPostExecute(Rect signatureBoundingRect) {
            if (mProcessImageHandler != null) {
                mProcessImageHandler.dismissProgress();

                if (mCalculateSignatureBBox) {
                    // The reduced bitmap's width travels with the Rect; in processing mode
                    // mImageBitmap by now holds the processed image.
                    mProcessImageHandler.onBoundingBoxCalculated(signatureBoundingRect, mImageBitmap.getWidth());
                } else {
                    mProcessImageHandler.onImageProcessed(mImageBitmap);
                }
            }
            super.onPostExecute(signatureBoundingRect);
        }
    }

    private final static int DESIRED_MAX_WIDTH = 2500;
    private final static int DESIRED_MAX_HEIGHT = 500;

    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed in place of savedInstanceState, and onSaveInstanceState saves nothing, so
        // a recreated activity always starts from the holder's data and not from restored view
        // state.
        super.onCreate(null);

        setContentView(R.layout.signature_crop_layout);

        SGSignatureData signatureData = SGSignatureDataHolder.getInstance().getSignatureData();
        if(signatureData == null) {
            SGSignatureUtils.logit("Error creating the SGCropActivity, signature data is null");
            finish();
            return;
        }

        final Bitmap currentBitmap = signatureData.mBitmap;

        Intent intent = getIntent();
        // Both a bitmap and a launching intent are required; otherwise the activity logs and
        // finishes.
        if (currentBitmap != null && intent != null) {
            ImageView imageView = (ImageView) findViewById(R.id.signature_imageview);
            imageView.setImageBitmap(currentBitmap);

            // The whole image serves as the crop until the bounding-box task replaces it.
            final Rect initialBoundingRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
            mCropView = new SGCropImageView(this, R.drawable.c_sign_croparea, initialBoundingRect);

            // The overlay's rect depends on the image view's laid-out size, which is known only
            // once layout has run.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (!mCropViewSet) {
                        mCropView.refreshScaledImageRect();
                        mCropView.updateRectPosition();
                        mCropViewSet = true;
                    }
                }
            });
            ViewGroup parent = (ViewGroup)findViewById(R.id.crop_main_layout);
            parent.addView(mCropView);

            SGSignatureImageLinearLayout linearLayout =(SGSignatureImageLinearLayout) findViewById(R.id.signature_imageview_layout);
            linearLayout.setOnSizeChangedListener(new OnSizeChangedListener() {
                @Override
                public void onSizeChanged() {
                    mCropViewSet = false;
                }
            });


            ImageButton rotateCWButton = (ImageButton) findViewById(R.id.crop_rotate_page_cw);
            rotateCWButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCropView.rotateImage(ROTATION_ANGLE_CW);
                    mCropViewSet = false;
                }
            });


            ImageButton rotateACWButton = (ImageButton)findViewById(R.id.crop_rotate_page_acw);
            rotateACWButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCropView.rotateImage(ROTATION_ANGLE_ACW);
                    mCropViewSet = false;
                }
            });

            // Finds the signature's bounding box to use it as the initial crop rect
            (new SGProcessImageAsyncTask(currentBitmap, true, new ProcessImageHandler() {
                private static final String PROGRESS_DIALOG_TAG = "CropProgressDialog";
                private DialogFragment mProgressFragment = null;

                @Override
                public void onBoundingBoxCalculated(Rect boundingRect, int processedImageWidth) {
                    // A null box or a zero width leaves the full-image crop in place; a zero width
                    // would also make scaleRatio infinite.
                    if (boundingRect != null && processedImageWidth != 0) {
                        // Scale the bounding box obtained from processed image
                        final float scaleRatio = (float) currentBitmap.getWidth() / (float) processedImageWidth;
                        final Matrix scalingMatrix = new Matrix();
                        scalingMatrix.setScale(scaleRatio, scaleRatio);

                        final RectF boundingRectF = new RectF(boundingRect);
                        final RectF scaledUpRectF = new RectF();
                        scalingMatrix.mapRect(scaledUpRectF, boundingRectF);
                        scaledUpRectF.round(boundingRect);

                        mCropView.setCurrentCropRect(boundingRect);
                        // The overlay is repositioned right away, because the box can arrive after
                        // the layout pass that already set mCropViewSet.
                        mCropView.updateRectPosition();
                    }
                }

                @Override
                public void onImageProcessed(Bitmap processedImage) {

                }

                @Override
                public void showProgress() {
                    // The fragment is built once per show and dismiss cycle, and because it is not
                    // cancelable the user cannot close it with back or an outside tap while the
                    // task runs.
                    if (mProgressFragment == null) {
                        mProgressFragment = new DialogFragment() {
                            @Override
                            public Dialog onCreateDialog(Bundle savedInstanceState) {
                                return new BBProgressView(SGCropActivity.this, null);
                            }
                        };
                        mProgressFragment.setCancelable(false);
                    }
                    mProgressFragment.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
                }

                @Override
                public void dismissProgress() {
                    if (mProgressFragment != null) {
                        if (mProgressFragment.isAdded()) {
                            // dismissAllowingStateLoss still dismisses after the activity state
                            // has been saved, where dismiss would throw; the isAdded check skips a
                            // fragment that never got attached.
                            mProgressFragment.dismissAllowingStateLoss();
                        }
                        // Cleared so that the next showProgress builds a fresh fragment.
                        mProgressFragment = null;
                    }
                }
            })).taskExecute();
        } else {
            SGSignatureUtils.logit("Error creating the SGCropActivity");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Do nothing, the instance state is intentionally not saved.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.crop_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean stopTheProcessing = false;
        final int itemID = item.getItemId();

        if (itemID == R.id.action_crop_done) {
            // The cropped bitmap is processed at full size in processing mode. If cropping returns
            // null, nothing is processed and the activity stays open, but the item still counts as
            // handled.
            final Bitmap croppedBitmap = mCropView.cropImage();
            if (croppedBitmap != null) {
                (new SGProcessImageAsyncTask(croppedBitmap, false, new ProcessImageHandler() {
                    private static final String PROGRESS_DIALOG_TAG = "ProcessProgressDialog";
                    private DialogFragment mProgressFragment;

                    @Override
                    public void onImageProcessed(Bitmap processedImage) {
                        if (processedImage != null) {
                            // The background-free image is limited to 2500 by 500 before it
                            // replaces the holder's current bitmap; a null result leaves the
                            // holder untouched but the activity still finishes with RESULT_OK.
                            Bitmap scaledImage = BBImageUtils.scaleBitmap(
                                    processedImage,
                                    DESIRED_MAX_WIDTH,
                                    DESIRED_MAX_HEIGHT);
                            SGSignatureDataHolder.getInstance().modifyCurrentBitmap(scaledImage);
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onBoundingBoxCalculated(Rect boundingRect, int processedImageWidth) {
                    }

                    @Override
                    public void showProgress() {
                        // Same single-use, non-cancelable progress fragment as in onCreate, kept
                        // separately for this task.
                        if (mProgressFragment == null) {
                            mProgressFragment = new DialogFragment() {
                                @Override
                                public Dialog onCreateDialog(Bundle savedInstanceState) {
                                    return new BBProgressView(SGCropActivity.this, null);
                                }
                            };
                            mProgressFragment.setCancelable(false);
                        }
                        mProgressFragment.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
                    }

                    @Override
                    public void dismissProgress() {
                        if (mProgressFragment != null) {
                            if (mProgressFragment.isAdded()) {
                                mProgressFragment.dismissAllowingStateLoss();
                            }
                            mProgressFragment = null;
                        }
                    }
                })).taskExecute();
            }
            stopTheProcessing = true;
        }
        // True for the done item; any other item falls through to the default handling.
        return stopTheProcessing || super.onOptionsItemSelected(item);
    }
}
