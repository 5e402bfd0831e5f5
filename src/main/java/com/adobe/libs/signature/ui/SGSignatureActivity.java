/*
 * Runs the signature creation screen, where the user either draws a scribble or imports a picture
 * from the gallery or camera. Imported pictures are decoded with downsampling and rotated by their
 * stored orientation, then passed through the SGSignatureDataHolder singleton to SGCropActivity;
 * when cropping succeeds, the image replaces the scribble view. On Done, either the shown bitmap
 * or the scribble's vector data becomes SGSignatureData in the holder, is saved through
 * SGSignatureManager if the save switch is on, and the activity finishes with RESULT_OK. On
 * non-tablets the screen is locked to sensor landscape while signing, released before the gallery
 * or camera opens, and locked again when the image flow completes or is cancelled. A layout
 * listener keeps a baseline guide at 64% of the panel height.
 */
package com.adobe.libs.signature.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBImageUtils;
import com.adobe.libs.buildingblocks.utils.BBIntentUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBRunTimePermissionsUtils;
import com.adobe.libs.buildingblocks.utils.BBUtils;
import com.adobe.libs.signature.R;
import com.adobe.libs.signature.SGContext;
import com.adobe.libs.signature.SGSignatureData;
import com.adobe.libs.signature.SGSignatureManager;
import com.adobe.libs.signature.analytics.SGAnalytics;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleCapture;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleInterface;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleVectorData;
import com.adobe.libs.signature.utils.SGSignatureUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Activity that is opened to create a Signature<br>
 * It has five buttons. Clear, Done, Save Switch, Camera Button and Gallery Button
 * <ul><li>Clear Button: Reset the screen</li>
 * <li>Done Button: Create a signature</li>
 * <li>Save Switch: Toggle the behavior to save while creating a signature</li>
 * <li>Camera Button: Creates a signature from camera picture</li>
 * <li>Gallery Button: Creates a signature from gallery picture</li></ul>
 */
public class SGSignatureActivity extends Activity implements SGOnMeasureListener, DCScribbleInterface {

    /**
     * Intent extra read in onCreate; true selects the online-save label for the switch. onCreate
     * reads the extras bundle without a null check, so the launching intent must carry one.
     */
    public static final String USER_IS_SIGNED_IN_KEY = "isSignedIn";
    /**
     * onActivityResult dispatches on these three request codes: gallery pick, camera capture and
     * crop.
     */
    static final int CHOOSE_PICTURE_RESULT = 1;
    static final int CHOOSE_CAMERA_RESULT = 2;
    static final int CROP_RESULT = 3;
    /**
     * Fixed file name inside the app's external files directory, so every capture writes and reads
     * the same single temp file.
     */
    private static final String TEMP_CAMERA_IMAGE_FILE_NAME = "TempCameraImageFile";
    /**
     * Bounds handed to BBImageUtils.getInSampleSize so that gallery and camera images are decoded
     * downsampled rather than at full size.
     */
    private static final int DESIRED_CROP_MAX_WIDTH = 2048;
    private static final int DESIRED_CROP_MAX_HEIGHT = 1024;
    /**
     * Request codes for the storage and camera permission requests, matched again in
     * onRequestPermissionsResult to resume the right launch.
     */
    static final int SPR_ID_FOR_SIGNATURE_SELECTING_FILE_FROM_SAF = 100;
    static final int CPR_ID_FOR_SIGNATURE_PANEL = 200;

    private DCScribbleCapture mScribbleCaptureView;
    private ImageButton mCameraButton;
    private ImageButton mGalleryButton;
    private SGSignatureImageView mSignatureImageView;
    private ViewGroup mSignatureBaselineContainer;
    private View mSignatureBaselineView;
    private View mSignaturePanelContentView;

    private SGCameraClickListener mCameraClickListenerHandler;
    private SGGalleryClickListener mGalleryClickListenerHandler;

    private SGAnalytics mAnalytics = new SGAnalytics();

    /**
     * Layout listener plus the panel size it last handled; updateBaseline compares against these
     * two values to skip repeated layout passes at an unchanged size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mScribbleViewGlobalLayoutListener;
    private int mBaselineUpdatedForWidth;
    private int mBaselineUpdatedForHeight;

    /**
     * Mirrors the "save_signature" preference, which defaults to true; creationDone reads it to
     * decide whether to persist the result.
     */
    private boolean mSaveSignatureLocally = true;

    /**
     * Styles the Done button as well as enabling it, because its text color is swapped between the
     * normal and the disabled blue.
     */
    private void enableDoneButton(boolean enabled) {
        // The Done button is always enabled on Chromebooks
        if (BBUtils.isRunningOnChromebook(this)) {
            // On Chromebooks this override keeps Done tappable even with nothing drawn;
            // creationDone then finishes with RESULT_OK without building any data.
            enabled = true;
        }
        Button bt = (Button) findViewById(R.id.action_done);
        bt.setTextColor(getResources().getColor(enabled ? R.color.signature_blue : R.color.signature_blue_disabled));
        bt.setEnabled(enabled);

    }

    /**
     * Wires the Clear and Done buttons, the save switch, and the gallery and camera listeners. It
     * must run after onCreate has looked up mGalleryButton and mCameraButton, since it attaches
     * listeners to both.
     */
    private void addOnClickEvents() {
        // Get AnalyticsHelper
        final DCMAnalytics analyticsHelper = SGContext.getInstance().getAnalyticsHelper();

        // Clear Button
        Button clearButton = (Button) findViewById(R.id.action_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear returns the screen to an empty scribble, drops any imported image held in
                // the singleton, and disables Done until the next touch.
                mScribbleCaptureView.resetScribble();
                showImageSignatureView(false);
                SGSignatureDataHolder.getInstance().clearSignatureData();
                enableDoneButton(false);
            }
        });

        // Done Button
        Button doneButton = (Button) findViewById(R.id.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creationDone();
            }
        });

        // Save Switch
        final Switch saveSwitch = (Switch) findViewById(R.id.save_switch);
        saveSwitch.setTextOff("");
        saveSwitch.setTextOn("");
        // The switch state persists across launches in this private preferences file and is
        // restored here before the change listener is attached, so restoring it does not write or
        // track anything.
        final SharedPreferences preferences = getSharedPreferences("com.adobe.signature.preferences", MODE_PRIVATE);
        mSaveSignatureLocally = preferences.getBoolean("save_signature", true);
        saveSwitch.setChecked(mSaveSignatureLocally);
        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Updating the content description and sending a focus event makes a screen
                    // reader announce the new on/off state right away.
                    saveSwitch.setContentDescription(getString(R.string.IDS_SWITCH_SAVE_SIGN_ON_ACCESSIBILITY_STR));
                } else {
                    saveSwitch.setContentDescription(getString(R.string.IDS_SWITCH_SAVE_SIGN_OFF_ACCESSIBILITY_STR));
                }
                saveSwitch.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                mSaveSignatureLocally = isChecked;
                SharedPreferences.Editor editor = preferences.edit();

                // Write the new preference
                editor.putBoolean("save_signature", isChecked);
                editor.apply();

                mAnalytics.trackSaveSignatureSwitchToggle(isChecked);
            }
        });

        final Activity activity = this;

        // Gallery Button
        mGalleryClickListenerHandler = new SGGalleryClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking happens only when the shared analytics helper exists, although the
                // event itself goes through mAnalytics.
                if (analyticsHelper != null)
                    mAnalytics.trackAction("Gallery Button Tapped", "Signature", null, null, false);

                // Check run-time permissions before proceeding
                if (BBRunTimePermissionsUtils.checkAndRequestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, SPR_ID_FOR_SIGNATURE_SELECTING_FILE_FROM_SAF)) {
                    //do nothing and wait for user to give permission
                } else {
                    // A true result from checkAndRequestPermissions means a request is pending,
                    // and onRequestPermissionsResult resumes the launch. Otherwise the landscape
                    // lock is released first, so the picker can open in the user's own
                    // orientation.
                    showUserOrientationMode();
                    super.onClick(v);
                    //If Gallery was not launched, call onImageSignatureWorkflowCancelled
                    if (!isGalleryLaunched()) {
                        // When no gallery app was started, no result will come back, so the cancel
                        // path runs here to lock landscape again and clear the holder.
                        onImageSignatureWorkflowCancelled();
                    }
                }
            }
        };
        mGalleryButton.setOnClickListener(mGalleryClickListenerHandler);

        // Camera Button
        mCameraClickListenerHandler = new SGCameraClickListener(getTempFileForCameraImage()) {
            @Override
            public void onClick(View v) {
                if (analyticsHelper != null)
                    mAnalytics.trackAction("Camera Button Tapped", "Signature", null, null, false);

                // Check run-time permissions before proceeding
                if (BBRunTimePermissionsUtils.checkAndRequestPermissions(activity, new String[]{"android.permission.CAMERA"}, CPR_ID_FOR_SIGNATURE_PANEL)) {
                    //do nothing and wait for user to give permission
                } else {
                    showUserOrientationMode();
                    super.onClick(v);
                }
            }
        };
        mCameraButton.setOnClickListener(mCameraClickListenerHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting orientation is captured before landscape is forced, so finish can tell
        // whether a phone began in portrait.
        mOriginalOrientation = getResources().getConfiguration().orientation;

        // The landscape lock is requested before the layout is inflated.
        setOrientationToLandscape();

        setContentView(R.layout.signature_creation_view);

        mSignaturePanelContentView = findViewById(R.id.signature_content_view);

        TextView saveSwitchTextView = (TextView) findViewById(R.id.save_signature_text);
        boolean userIsSignedIn = false;
        // Without the extra, userIsSignedIn stays false and the on-device label is shown.
        if (getIntent().getExtras().containsKey(USER_IS_SIGNED_IN_KEY))
            userIsSignedIn = getIntent().getExtras().getBoolean(USER_IS_SIGNED_IN_KEY);
        if (userIsSignedIn) {
            saveSwitchTextView.setText(R.string.IDS_SAVE_SIGNATURE_BUTTON_ONLINE);
        } else {
            saveSwitchTextView.setText(R.string.IDS_SAVE_SIGNATURE_BUTTON_DEVICE);
        }

        mSignatureBaselineContainer = (ViewGroup) findViewById(R.id.dynamic_signature_view);
        mSignatureBaselineView = findViewById(R.id.signature_baseline_view);

        //initiate views
        mSignatureImageView = (SGSignatureImageView) findViewById(R.id.ink_signature_image_view);
        // The image view asks this activity for its exact size through onMeasure.
        mSignatureImageView.setOnMeasureListener(this);

        mCameraButton = (ImageButton) findViewById(R.id.action_camera);
        mGalleryButton = (ImageButton) findViewById(R.id.action_gallery);

        mScribbleCaptureView = (DCScribbleCapture) findViewById(R.id.ink_signature_scribble_view);
        mScribbleCaptureView.setScribbleInterface(this);

        // Any touch on the scribble view enables Done; returning false leaves the event to the
        // scribble view, so drawing still works.
        mScribbleCaptureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                enableDoneButton(true);
                return false;
            }
        });

        // Setup must come before enable: the first creates the layout listener and the second
        // registers it, so reversing them would register a null listener.
        setupBaselineViewUpdation();
        enableBaselineViewUpdation();

        addOnClickEvents();

        // Done starts disabled until the user draws or an image is cropped; on Chromebooks
        // enableDoneButton overrides this.
        enableDoneButton(false);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume instead of once in onCreate, so the camera button
        // follows the current Chromebook or Samsung desktop state.
        if (SGSignatureUtils.isRunningOnChromebook(this) || SGSignatureUtils.isInSamsungDesktopMode(this)) {
            mCameraButton.setVisibility(View.GONE);
        } else {
            mCameraButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On phones that started in portrait, restores a portrait orientation before finishing,
     * since this activity forces landscape.
     */
    @Override
    public void finish() {
        if (!SGSignatureUtils.isRunningOnTablet() && mOriginalOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.finish();
    }

    /**
     * True only while this activity holds the sensor-landscape lock; it is set by
     * setOrientationToLandscape and cleared by showUserOrientationMode.
     */
    private boolean mShowSignatureOrientation;
    private int mOriginalOrientation;

    /**
     * Leaves the forced landscape mode before the gallery or camera is launched.
     */
    private void showUserOrientationMode() {
        // Acts only while the lock is held, so repeated calls do nothing until
        // setOrientationToLandscape sets the flag again. On tablets the flag is never set, so
        // nothing changes there.
        if (getSignatureOrientationMode()) {
            setSignatureOrientationMode(false);
            // Replaces the sensor-landscape request with the orientation value from the current
            // configuration.
            setRequestedOrientation(this.getResources().getConfiguration().orientation);
        }

    }

    private void setSignatureOrientationMode(boolean showSignatureOrientationMode) {
        mShowSignatureOrientation = showSignatureOrientationMode;
    }

    private void setOrientationToLandscape() {
        // Tablets are never locked, so the flag stays false and showUserOrientationMode does
        // nothing on them.
        if (!SGSignatureUtils.isRunningOnTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setSignatureOrientationMode(true);
        }
    }

    private boolean getSignatureOrientationMode() {
        return mShowSignatureOrientation;
    }

    /**
     * Returns exact measure specs as [width, height] for the signature image view, taking the
     * longer screen side as the width in either orientation. For example, on a 1920x1080 display
     * with a 32px horizontal margin, w = 1920 - 64 = 1856; a tablet gets h = 928 (2:1), while a
     * phone with a 56px header gets h = 1080 - 112 = 968.
     */
    @Override
    public int[] onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int w;
        int h;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        //Below calculation should do the required calculation rather than just assuming that activity is running in landscape mode.
        int parentViewWidth = Math.max(dm.widthPixels, dm.heightPixels);
        int parentViewHeight = Math.min(dm.widthPixels, dm.heightPixels);

        Resources resources = getResources();
        // The variables width and height first hold pixel sizes (margin, doubled header) and are
        // later reused for the measure specs.
        width = (int) resources.getDimension(R.dimen.signature_panel_horizontal_margin);
        w = parentViewWidth - width - width;
        //Tablets use a 2:1 aspect ratio
        if (SGSignatureUtils.isRunningOnTablet()) {
            h = (int) (w / 2.0f);
        } else {
            // parentViewWidth is never smaller than parentViewHeight, so this min is simply the
            // shorter screen side.
            h = Math.min(parentViewWidth, parentViewHeight);
            height = (int) (2.0f * resources.getDimension(R.dimen.signature_view_header));
            h = h - height;
        }

        width = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        height = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);

        int[] array = new int[2];
        array[0] = width;
        array[1] = height;
        return array;
    }

    /**
     * Builds the result from whichever mode is on screen: a shown image wins, then a non-empty
     * scribble. If neither applies, data stays null, nothing is stored or saved, and the activity
     * still finishes with RESULT_OK.
     */
    private void creationDone() {
        SGSignatureDataHolder signatureDataHolder = SGSignatureDataHolder.getInstance();
        SGSignatureData data = null;
        if (mSignatureImageView.isShown()) {
            // The image path edits the holder's existing object in place: the bitmap data that was
            // stored before cropping and is displayed now. It is re-set afterwards with its type
            // and timestamp filled in.
            data = SGSignatureDataHolder.getInstance().getSignatureData();
            data.mType = SGSignatureData.SIGNATURE_TYPE.BITMAP;
            data.mUpdatedOnTime = new Date().getTime();
            signatureDataHolder.setSignatureData(data);
            mAnalytics.trackSignatureCreated("Image");
        } else if (!mScribbleCaptureView.isEmpty()) {
            DCScribbleVectorData vectorData = mScribbleCaptureView.getVectorDataForSync();

            data = new SGSignatureData();
            data.mType = SGSignatureData.SIGNATURE_TYPE.VECTOR;
            // The vector render size is truncated to int for the stored width and height.
            data.mWidth = (int) vectorData.getRenderWidth();
            data.mHeight = (int) vectorData.getRenderHeight();
            data.mVectorData = vectorData;
            data.mUpdatedOnTime = new Date().getTime();
            signatureDataHolder.setSignatureData(data);
            mAnalytics.trackSignatureCreated(vectorData.getScribbleProperties().type.toString());
        }

        // Saving is skipped when the switch is off, but the holder still keeps the data for the
        // caller.
        if (mSaveSignatureLocally && data != null) {
            SGSignatureManager.saveSignatureData(data);
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every failure or cancel path in the image flow ends in
        // onImageSignatureWorkflowCancelled, which locks landscape again and clears the holder.
        switch (requestCode) {
            case CHOOSE_PICTURE_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the returned intent must be non-null, because its Uri and file
                    // metadata are read without a check.
                    Uri imageUri = data.getData();
                    String contentType = BBIntentUtils.getFileType(data, getContentResolver());
                    String fileName = BBIntentUtils.getFileSizeAndNameFromContentUri(data, imageUri, getContentResolver()).getFileName();
                    String fileExtension = null;

                    if (fileName != null) {
                        fileExtension = BBFileUtils.getFileExtensionForFileName(fileName);
                    }

                    // GIF images are not supported as signatures
                    if ((contentType != null && contentType.equalsIgnoreCase("image/gif")) || (fileExtension != null && fileExtension.equalsIgnoreCase("gif"))) {
                        Resources localResources = getResources();
                        SGSignatureUtils.showError(SGSignatureActivity.this, localResources.getString(R.string.IDS_INVALID_IMAGE_ERROR_MESSAGE_STR));
                        onImageSignatureWorkflowCancelled();
                        // This return leaves the switch early, so super.onActivityResult is
                        // skipped only on the GIF path.
                        return;
                    } else {
                        onImageSelectedFromGallery(imageUri);
                    }
                } else {
                    onImageSignatureWorkflowCancelled();
                }
                break;
            case CHOOSE_CAMERA_RESULT:
                boolean imageReadSuccessDueToCamera = false;
                if (resultCode == Activity.RESULT_OK) {
                    // A camera result counts as success only if the temp file could be read,
                    // decoded and rotated; anything less is treated like a cancel.
                    imageReadSuccessDueToCamera = onImageTakenFromCamera();
                }

                if (!imageReadSuccessDueToCamera) {
                    onImageSignatureWorkflowCancelled();
                }
                break;
            case CROP_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    onCropCompleted();
                } else {
                    onImageSignatureWorkflowCancelled();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant resumes the same launch the click would have made. A denial shows only a toast;
        // orientation and holder stay as they were, because the click path never released the
        // lock.
        switch (requestCode) {
            case SPR_ID_FOR_SIGNATURE_SELECTING_FILE_FROM_SAF:
                // Check if permission was granted or not
                if (BBRunTimePermissionsUtils.verifyPermissions(grantResults)) {
                    // Permission granted. Start the gallery activity
                    startGalleryActivityAfterPermissionGranted();
                } else {
                    // Permission denied. Tell the user why it is needed
                    String string;
                    string = getResources().getString(R.string.IDS_STORAGE_PERMISSION_CHOOSE_IMAGE_FROM_GALLERY);
                    // The "$APP_NAME$" placeholder in the localized message is replaced with the
                    // host app's name from SGContext.
                    string = string.replace("$APP_NAME$", SGContext.getInstance().getAppName());
                    Toast.makeText(SGSignatureActivity.this, string, Toast.LENGTH_SHORT).show();
                }
                break;

            case CPR_ID_FOR_SIGNATURE_PANEL:
                // Check if permission was granted or not
                if (BBRunTimePermissionsUtils.verifyPermissions(grantResults)) {
                    // Permission granted. Start the camera activity
                    startCameraActivityAfterPermissionGranted();
                } else {
                    // Permission denied. Tell the user why it is needed
                    String string;
                    string = getResources().getString(R.string.IDS_CAMERA_PERMISSION_CAPTURE_SIGNATURE_WORK_FLOW);
                    string = string.replace("$APP_NAME$", SGContext.getInstance().getAppName());
                    Toast.makeText(SGSignatureActivity.this, string, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Start Camera Activity
     */
    private void startCameraActivityAfterPermissionGranted() {
        // The listeners exist only after addOnClickEvents has run. The launch goes straight to the
        // listener's start method, skipping its onClick, and the landscape lock is released first
        // as on the click path.
        if (mCameraClickListenerHandler != null) {
            showUserOrientationMode();
            mCameraClickListenerHandler.startCameraActivity(this);
        }
    }

    /**
     * Start Gallery Activity
     */
    private void startGalleryActivityAfterPermissionGranted() {
        if (mGalleryClickListenerHandler != null) {
            showUserOrientationMode();
            mGalleryClickListenerHandler.startGalleryActivity(this);
        }
    }

    // Callback Methods
    private void onImageSelectedFromGallery(Uri imageUri) {

        InputStream  inputStream = null;

        try {
            long startTime = System.currentTimeMillis();

            inputStream = getContentResolver().openInputStream(imageUri);

            // inJustDecodeBounds will make sure only the file meta data is read and doesnt occupy any
            // memory.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            //Time to clean up and close hte stream because with streams we have to clean up ourselves.
            if (inputStream != null) {
                try {
                    inputStream.close();
                    // Setting the stream to null stops the finally block from closing this first
                    // stream a second time.
                    inputStream = null;
                } catch (IOException e) {
                    BBLogUtils.logException("Failed to close input stream for image", e);
                }
            }

            //now that we have read the meta data of the file, we calculate the desired sample rate.
            //This sample rate will divide the image by power of 2 and essentially make sure we never
            //try to read the full size image a a time.
            int sampleSize = BBImageUtils.getInSampleSize(options.outWidth, options.outHeight, DESIRED_CROP_MAX_WIDTH, DESIRED_CROP_MAX_HEIGHT);

            //Time to read the image now
            inputStream = getContentResolver().openInputStream(imageUri);

            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize;
            Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream, null, options);


            // An undecodable image follows the cancel path first and then shows the invalid-image
            // error.
            if (imageBitmap == null) {
                onImageSignatureWorkflowCancelled();

                Resources localResources = getResources();
                SGSignatureUtils.showError(SGSignatureActivity.this, localResources.getString(R.string.IDS_INVALID_IMAGE_ERROR_MESSAGE_STR));
                return;
            } else {
                // Rotation uses the orientation looked up for the content Uri, so the bitmap
                // passed to crop is upright.
                int orientation = BBImageUtils.getOrientation(this, imageUri);
                if (orientation != 0) {
                    imageBitmap = BBImageUtils.rotateImage(imageBitmap, orientation);
                }
                SGSignatureUtils.logit("Time Taken to choose image with size width: " + imageBitmap.getWidth() + ", height: " + imageBitmap.getHeight() + " from gallery : " + (System.currentTimeMillis() - startTime));
                startCropWorkflow(imageBitmap);
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is caught here; it follows the cancel path and shows the
            // missing-file error.
            BBLogUtils.logException("File not found", e);

            onImageSignatureWorkflowCancelled();

            Resources localResources = getResources();
            SGSignatureUtils.showError(SGSignatureActivity.this, localResources.getString(R.string.IDS_MISSING_FILE_ERROR_MESSAGE_STR));

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    BBLogUtils.logException("Failed to close input stream for image", e);
                }
            }
        }
    }

    /**
     * Returns true only when the temp file exists, decodes to a non-null bitmap and rotates
     * without an exception; only then is cropping started. Whenever the file exists it is deleted
     * after reading, whatever the outcome.
     */
    private boolean onImageTakenFromCamera() {

        long startTime = System.currentTimeMillis();
        boolean imageReadSuccess = false;

        // Read the image and put it in the imagePreview
        File imageFile = getTempFileForCameraImage();
        if (imageFile.exists()) {
            String imageFilePath = imageFile.getAbsolutePath();

            // Decode bounds can get the width and height of the files without loading the bitmap
            // Now determine how much to scale down the image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, options);

            int scaleFactor = BBImageUtils.getInSampleSize(options.outWidth, options.outHeight, DESIRED_CROP_MAX_WIDTH, DESIRED_CROP_MAX_HEIGHT);
            // Decode the image file into a Bitmap sized to fill the view
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = scaleFactor;

            // Read the image file
            Bitmap imageBitmap = BBImageUtils.getImageBitmapFromPath(imageFilePath, options);
            if (imageBitmap != null) {

                // Rotate the image according to its exif orientation
                try {
                    // A rotation failure leaves imageReadSuccess false, so the bitmap is dropped
                    // and the caller takes the cancel path.
                    int orientation = BBImageUtils.getOrientationAngle(imageFilePath);
                    if (orientation != 0) {
                        imageBitmap = BBImageUtils.rotateImage(imageBitmap, orientation);
                    }

                    imageReadSuccess = true;
                } catch (Exception e) {
                    BBLogUtils.logException("Exception while rotating the image captured from Camera ", e);
                }


                // The timing line is logged even when rotation failed, using the bitmap as it is
                // at that point.
                SGSignatureUtils.logit("Time Taken to read image with size width: " + imageBitmap.getWidth() + ", height: " + imageBitmap.getHeight() + " from Camera : " + (System.currentTimeMillis() - startTime));

                if (imageReadSuccess) {
                    startCropWorkflow(imageBitmap);
                }
            } else {
                SGSignatureUtils.logit("Camera returned null bitmap");
            }

            imageFile.delete();
        }

        return imageReadSuccess;
    }

    /**
     * The bitmap goes through the holder singleton instead of the intent; this replaces any data
     * the holder held before.
     */
    private void startCropWorkflow(Bitmap imageBitmap) {
        // Put the bitmap to singleton for the crop activity
        SGSignatureData signatureData = new SGSignatureData();
        signatureData.mBitmap = imageBitmap;
        signatureData.mHeight = imageBitmap.getHeight();
        signatureData.mWidth = imageBitmap.getWidth();

        SGSignatureDataHolder.getInstance().setSignatureData(signatureData);

        Intent cropIntent = new Intent(this, SGCropActivity.class);
        startActivityForResult(cropIntent, CROP_RESULT);
    }

    /**
     * Landscape is locked again before the image view shows whatever bitmap the holder now holds.
     */
    private void onCropCompleted() {
        setOrientationToLandscape();
        showImageSignatureView(true);
    }

    private void onImageSignatureWorkflowCancelled() {
        setOrientationToLandscape();
        // Clearing the holder makes sure a cancelled import leaves no stale bitmap for the Done or
        // Clear handlers.
        SGSignatureDataHolder.getInstance().clearSignatureData();
    }

    /**
     * Switches between image mode and scribble mode. When show is true, the holder must hold data
     * with a bitmap. While an image is shown, camera and gallery are disabled, and Clear enables
     * them again through show(false).
     */
    private void showImageSignatureView(boolean show) {
        mSignatureImageView.setVisibility(show ? View.VISIBLE : View.GONE);
        mScribbleCaptureView.setVisibility(show ? View.GONE : View.VISIBLE);
        // The baseline is made INVISIBLE rather than GONE in image mode, so it keeps its layout
        // space.
        mSignatureBaselineView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        enableDoneButton(show);

        if (show) {
            SGSignatureData data = SGSignatureDataHolder.getInstance().getSignatureData();
            Bitmap bitmap = data.mBitmap;
            mSignatureImageView.setImageBitmap(bitmap);
        } else {
            mSignatureImageView.setImageBitmap(null);
        }

        mCameraButton.setEnabled(!show);
        mGalleryButton.setEnabled(!show);
    }

    /**
     * Computes the same path on each call, so the camera listener and onImageTakenFromCamera agree
     * on one file without storing it.
     */
    private File getTempFileForCameraImage() {
        File imageFileDirectory = SGContext.getInstance().getAppContext().getExternalFilesDir(null);
        return new File(imageFileDirectory, TEMP_CAMERA_IMAGE_FILE_NAME);
    }

    // Signature Creation
    private void setupBaselineViewUpdation() {
        // The listener fires on every global layout of the tree; updateBaseline filters out passes
        // where the panel size has not changed.
        mScribbleViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateBaseline(mSignaturePanelContentView.getMeasuredWidth(), mSignaturePanelContentView.getMeasuredHeight());
            }
        };
    }

    private void enableBaselineViewUpdation() {
        // The baseline stays hidden until the first layout at a real size. Resetting the stored
        // size to 0x0 makes sure that first layout counts as a change.
        mSignatureBaselineContainer.setVisibility(View.GONE);
        mBaselineUpdatedForWidth = 0;
        mBaselineUpdatedForHeight = 0;

        mSignaturePanelContentView.getViewTreeObserver().addOnGlobalLayoutListener(mScribbleViewGlobalLayoutListener);
    }

    private void updateBaseline(int newWidth, int newHeight) {
        // A layout at 0x0 matches the reset values and is skipped, so the container stays hidden
        // until the panel has a nonzero size.
        if (newWidth != mBaselineUpdatedForWidth || newHeight != mBaselineUpdatedForHeight) { // check if it has been an update (if the views dimension changed)
            // Shift Baseline Down to Some % margin
            final float TOP_MARGIN_PERCENT_OF_PARENT = .64f;

            // The bottom margin is what remains below 64% of the height. For example, height 500
            // gives a top offset of 320 and a bottom margin of 180, and the container is stretched
            // to the panel's full width.
            int baseLineTopMargin = (int) (TOP_MARGIN_PERCENT_OF_PARENT * newHeight);
            int bottomMargin = newHeight - baseLineTopMargin;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSignatureBaselineContainer.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);

            layoutParams.width = newWidth;
            mSignatureBaselineContainer.setLayoutParams(layoutParams);
            mSignatureBaselineContainer.invalidate();
            mSignatureBaselineContainer.setVisibility(View.VISIBLE);

            // The handled size is recorded so that later layout passes at this size skip the
            // relayout and invalidate.
            mBaselineUpdatedForWidth = newWidth;
            mBaselineUpdatedForHeight = newHeight;
        }
    }
}
