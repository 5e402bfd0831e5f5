/*
 * Runs the camera capture screen of a document scanner. It shows a live preview through
 * ASCameraPreview, takes pictures, writes each JPEG to a file, adds it as a page of the shared
 * document in DocumentSingleton, and shows the newest three pages as a tilted thumbnail stack. The
 * preview reports shutter, JPEG, focus and camera-acquired events back through
 * ASCameraPreviewCallback. The activity in turn drives the preview with permission grants, flash
 * and auto-crop toggles, and accelerometer-triggered focus mode switches. Lifecycle order matters:
 * onCreate wires views and listeners, onPostCreate asks for camera permission, onResume starts the
 * camera and live edge detection, and onPause releases the camera. Leaving the screen always goes
 * through finishCapture, which sets the activity result from whether pages were added or a photo
 * library selection came back.
 */
package com.adobe.dcmscan;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.ImageFileHelper;
import com.adobe.dcmscan.util.PermissionsHelper;
import com.adobe.dcmscan.util.PhotoLibraryHelper;
import com.adobe.dcmscan.util.ScanLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity which uses the camera preview to capture photographs.
 */
public class CaptureActivity extends AppCompatActivity implements SensorEventListener, ASCameraPreviewCallback {

    /**
     * Tag passed to every ScanLog call in this class.
     */
    public static final String LOG_TAG = "CaptureActivity";
    public final static String SCAN_PERMISSIONS = "ScanPermissions";

    // Constants for requesting results for permissions
    private final static int REQUEST_PHOTO_LIBRARY = 1;

    /**
     * The preview view; every camera operation in this activity (start, release, flash, focus,
     * capture) goes through it.
     */
    private com.adobe.dcmscan.ASCameraPreview mCameraPreview;
    private ImageButton mFlashButton;
    private RelativeLayout mFlashButtonContainer;
    private ImageButton mCaptureButton;
    private ImageButton mMagicCleanButton;
    private RelativeLayout mCaptureCloseButtonContainer;
    private RelativeLayout mMagicCleanButtonContainer;
    private View mShutterWhiteFlash;
    private ImageView mCapturedImage;
    private RelativeLayout mLiveEdgeDetectionHintContainer;
    private com.adobe.dcmscan.AutofocusCrosshair mAutofocusCrosshair;
    /**
     * Set only by the begin and continuous focus callbacks, so FocusEndAnimationCallbackCall does
     * nothing until one of them has run.
     */
    private ViewPropertyAnimator mAutofocusCrosshairAnimator = null;
    private ViewPropertyAnimator mCapturedImageToThumbnailAnimator = null;
    /**
     * Target file for the picture in flight: created in takePicture before the shutter fires,
     * written in JPEGCallbackCall, and possibly swapped there for a downsampled file.
     */
    private File mImageFile;
    /**
     * True between onResume and onPause; the asynchronous thumbnail callback in loadThumbnailImage
     * only touches views while this is set.
     */
    private boolean mActive = false;
    /**
     * Filled in onCreate in the order top, middle, bottom, so index 0 always shows the newest page
     * and index i shows page numPages - 1 - i.
     */
    private List<ImageView> thumbnailStack = new ArrayList<>();
    /**
     * Extra rotation in degrees per stack index, added to the page rotation: the top card gets
     * none, and 355 and 350 act as 5 and 10 degree counter-clockwise tilts for the cards below it.
     */
    private static final List<Integer> thumbnailAngles = new ArrayList<Integer>() {
        {
            add(0);
            add(355);
            add(350);
        }
    };
    /**
     * Hysteresis in degrees: the raw sensor reading must move at least this far from the reading
     * of the last accepted change before a new rounded orientation is applied.
     */
    private static final int MIN_ORIENTATION_CHANGE = 10;
    /**
     * Last applied rounded orientation, always 0, 90, 180 or 270; starts at 0.
     */
    private int mOrientation;
    /**
     * Raw reading at the last accepted orientation change; -1 means none yet, so the first reading
     * that rounds to a different orientation is accepted without the hysteresis check.
     */
    private int mOrientationDegrees = -1;
    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA = 2;
    private OrientationEventListener mOrientationListener;
    private ScanConfiguration mScanConfiguration;
    /**
     * Registered in onCreate for local "EdgeDetectedForPreview" broadcasts; onDestroy unregisters
     * it and sets it to null.
     */
    private BroadcastReceiver mEdgeDetectedReceiver = null;
    private TextView mImageCounter;
    /**
     * Drives RESULT_OK versus RESULT_CANCELED in finishCapture. It is saved across recreation, set
     * after each successful capture, and recomputed or cleared when finishing.
     */
    private boolean mImagesAdded;
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    /**
     * Default handler captured in onCreate and put back in onDestroy.
     */
    private Thread.UncaughtExceptionHandler mPreviousExceptionHandler = null;
    /**
     * Compared against the squared acceleration magnitude in units of g squared, so 1.2 means
     * roughly 1.095 g (the square root of 1.2).
     */
    private static final float FOCUS_MODE_SWITCH_THRESHOLD = 1.2f;
    /**
     * Bundle key for mImagesAdded.
     */
    private static final String IMAGES_ADDED = "imagesAdded";

    /**
     * Wires views, click and layout listeners, the edge broadcast receiver, the process-wide
     * exception handler and the orientation listener; starting the camera is left to onResume and
     * asking for permission to onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The document can be missing if we are reopened from the background following a crash
        if (null == DocumentSingleton.getInstance().document) {
            finish();
        }
        // hideSystemUI only acts on Jelly Bean and later, so older builds request full screen
        // through window flags instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.capture_layout);

        // The scan configuration from the launching intent is shared by the preview, the thumbnail
        // rendering and the Helper checks below.
        mScanConfiguration = getIntent().getParcelableExtra("scanConfiguration");

        mCameraPreview = findViewById(R.id.cameraPreview);

        mFlashButton = findViewById(R.id.flash_button);
        mFlashButtonContainer = findViewById(R.id.flash_button_container);
        // Taps are handled on the larger container, not on the flash button itself.
        mFlashButtonContainer.setOnClickListener(mFlashButtonContainerClickListener);

        mCaptureButton = findViewById(R.id.capture_button);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission a capture tap becomes a permission request instead of
                // a shot.
                if (mCameraPreview.isCameraPermissionGranted()) {
                    // Take picture since we have camera permissions
                    takePicture(view);
                } else {
                    // Request camera permissions, but only if we are not in multi-window mode.
                    if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                            && isInMultiWindowMode())
                        return;
                    ensureCameraPermissions();
                }
            }
        });

        mMagicCleanButton = findViewById(R.id.magic_clean_button);
        mMagicCleanButtonContainer = findViewById(R.id.magic_clean_button_container);
        mMagicCleanButtonContainer.setOnClickListener(mMagicCleanButtonContainerClickListener);

        mShutterWhiteFlash = findViewById(R.id.shutterWhiteFlash);
        mCapturedImage = findViewById(R.id.capturedImage);
        mLiveEdgeDetectionHintContainer = findViewById(R.id.live_edge_detection_hint_container);
        mAutofocusCrosshair = findViewById(R.id.autofocusCrosshair);

        // Routes the preview's shutter, JPEG, focus and camera-acquired events to this activity.
        mCameraPreview.setCallback(this);

        mCameraPreview.setConfiguration(mScanConfiguration);

        // The same request code is used both for the permission prompt path, handled in
        // onRequestPermissionsResult, and for the picker result, handled in onActivityResult.
        findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoLibraryHelper.dispatchPhotoLibraryIntent(CaptureActivity.this, REQUEST_PHOTO_LIBRARY);
            }
        });

        // Thumbnail images
        thumbnailStack.add((ImageView) findViewById(R.id.image_thumbnail_top));
        thumbnailStack.add((ImageView) findViewById(R.id.image_thumbnail_middle));
        thumbnailStack.add((ImageView) findViewById(R.id.image_thumbnail_bottom));
        // Only the top card is clickable. The top card, the counter and the close container all
        // share one listener, and only the close container leads to the discard confirmation.
        thumbnailStack.get(0).setOnClickListener(mFinishClickListener);
        mImageCounter = findViewById(R.id.image_counter);
        mImageCounter.setOnClickListener(mFinishClickListener);
        mCaptureCloseButtonContainer = findViewById(R.id.capture_close_button_container);
        mCaptureCloseButtonContainer.setOnClickListener(mFinishClickListener);

        // Refreshes one thumbnail when a page's edge detection finishes, but only if that page is
        // among the newest three. Example: with 5 pages, page number 3 gives stack index 5 - 3 - 1
        // = 1 (the middle card), while page number 1 gives index 3 and is ignored.
        mEdgeDetectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1; whatever page number that maps to is still
                // bounds-checked below.
                int pageId = intent.getIntExtra("pageId", -1);

                Document document = DocumentSingleton.getInstance().document;
                if (document == null)
                    return;

                int numPages = document.pages.size();

                int pageNum = document.getPageNumForId(pageId);
                if (pageNum < 0 || numPages <= pageNum)
                    return;

                // Index 0 is the last page, so the index counts back from the end of the page
                // list.
                int stackIdx = numPages - pageNum - 1;
                if (stackIdx < 0 || 3 <= stackIdx)
                    return;

                // The card is made visible before the bitmap check, so a page whose processed
                // bitmap is not ready yet still shows its card with whatever image it already had.
                thumbnailStack.get(stackIdx).setVisibility(View.VISIBLE);
                // numPages - stackIdx - 1 is the same page as pageNum, found by reversing the
                // index mapping.
                Page page = document.pages.get(numPages - stackIdx - 1);
                if (!page.hasProcessedScreenResBitmap()) {
                    return;
                }
                Bitmap bitmap = page.getQuickThumbnailBitmap(CaptureActivity.this, mScanConfiguration);
                thumbnailStack.get(stackIdx).setImageBitmap(bitmap);
                // The page's own rotation plus the stack tilt for this position.
                thumbnailStack.get(stackIdx).setRotation(page.getRotation() + thumbnailAngles.get(stackIdx));
                thumbnailStack.get(stackIdx).invalidate();
            }
        };

        // Registered through the application context's LocalBroadcastManager, so onDestroy must
        // unregister through that same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEdgeDetectedReceiver,
                new IntentFilter("EdgeDetectedForPreview"));

        // Draws the stack for pages already in the document before any new capture.
        updateThumbnail(false);

        // This replaces the process-wide default handler, so an uncaught exception on any thread
        // without its own handler is logged and closes this activity before reaching the
        // previous default handler.
        mPreviousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler previousHandler = mPreviousExceptionHandler;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ScanLog.e(LOG_TAG, e.getMessage());
                finish();
                // Delegates to the handler that was the default when onCreate ran, so earlier
                // crash handling still sees the exception after this activity is closed.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });

        // Turns raw device orientation readings into a rounded rotation, hands it to the preview
        // as a rotation offset, and animates the control icons to match.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The platform reports ORIENTATION_UNKNOWN when the device lies close to flat,
                // which gives no usable angle.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                    return;

                // In multi-window mode the device's grid won't match the activity's grid, so disable
                // rotation
                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                        && isInMultiWindowMode())
                    return;
                // Readings map in the reverse direction: for example, 100 gives 270, 200 gives
                // 180, 300 gives 90, and anything below 45 or from 315 up gives 0.
                int newOrientation = 0;
                // Round to the nearest 90 degrees.
                if (orientation < 45 || orientation >= 315) {
                    newOrientation = 0;
                }
                else if (orientation >= 45 && orientation < 135) {
                    newOrientation = 270;
                }
                else if (orientation >= 135 && orientation < 225) {
                    newOrientation = 180;
                }
                else if (orientation >= 225 && orientation < 315) {
                    newOrientation = 90;
                }

                // Difference between default orientation of the device and natural orientation of our app is 90
                if (com.adobe.dcmscan.CaptureActivity.this.getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                    newOrientation = (newOrientation + 90) % 360;

                // Compares raw readings, not rounded values. Example: a change accepted at reading
                // 46 (rounded 270) is kept while the reading drifts back to 44, where diff is 2;
                // it only returns to 0 once the reading is 36 or lower.
                boolean orientationChangeMagnitudeIsEnough = false;
                if (mOrientationDegrees == -1) {
                    orientationChangeMagnitudeIsEnough = true;
                } else {
                    // Wrap-around example: a reading of 5 against a last accepted 355 gives abs
                    // 350, and min(350, 10) = 10.
                    int diff = Math.abs(orientation - mOrientationDegrees);
                    // Find diff around 360 origin
                    diff = Math.min(diff, 360 - diff);
                    if (diff >= MIN_ORIENTATION_CHANGE)
                        orientationChangeMagnitudeIsEnough = true;
                }

                // mOrientationDegrees is updated only here, so the hysteresis always measures from
                // the last applied change.
                if (newOrientation != mOrientation && orientationChangeMagnitudeIsEnough) {
                    mOrientationDegrees = orientation;
                    ScanLog.v(LOG_TAG, "Orientation changed to " + newOrientation);

                    mCameraPreview.setRotationOffset(newOrientation);

                    int oldOrientation = mOrientation;
                    mOrientation = newOrientation;
                    // Take the short way around when crossing the 0/270 boundary
                    int targetOrientation = mOrientation;
                    // Going from 0 to 270 animates by -90 instead of +270, so the icons turn a
                    // quarter turn rather than three quarters.
                    if(targetOrientation == 270 && oldOrientation==0){
                        targetOrientation=-90 ;
                    }
                    // Going from 270 to 0 animates by +90 to 360, which looks the same as 0 on
                    // screen.
                    if(targetOrientation == 0 && oldOrientation==270){
                        targetOrientation=360 ;
                    }
                    mOrientation = newOrientation;
                    ScanLog.v(LOG_TAG, "Animating from " + oldOrientation + " to " + targetOrientation);

                    // Animate the rotation of the buttons instead of the views so we rotate elements not views
                    View views[] =
                            new View[]{
                                    mFlashButton,
                                    mMagicCleanButton,
                                    findViewById(R.id.capture_close_button),
                                    findViewById(R.id.gallery_button),
                                    findViewById(R.id.thumbnail_container),
                                    findViewById(R.id.live_edge_detection_hint_container)
                            };
                    // rotationBy is relative. Setting the start rotation first means each view
                    // ends at targetOrientation even if an earlier animation was cut off partway.
                    for (View view : views) {
                        // Preemptively set initial position on view so animation is smooth and target is point
                        view.setRotation(oldOrientation);
                        // Rotate opposite direction to make the view appear to stay the same
                        view.animate().rotationBy((float) (targetOrientation - oldOrientation)).setDuration(500);
                    }
                }
            }
        };

        // The listener is enabled only when the device can report orientation; otherwise the icons
        // never rotate.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }

        // Reposition buttons based on the camera preview region: under the preview region
        findViewById(R.id.flash_button_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View cameraPreviewView = findViewById(R.id.cameraPreview);
                View cameraControlsView = findViewById(R.id.cameraControls);
                View v = findViewById(R.id.flash_button_container);

                // Controls or preview size determines bottom of preview, pick the smallest
                int previewBottom = cameraControlsView.getTop();
                if (View.GONE != cameraPreviewView.getVisibility()) {
                    int cameraPreviewBottom = cameraPreviewView.getBottom();
                    if (cameraPreviewBottom < previewBottom)
                        previewBottom = cameraPreviewBottom;
                }

                int t = previewBottom - v.getHeight();
                v.setTop(t);
                v.setBottom(previewBottom);
            }
        });
        // Aligns the close container with the top of the preview, or with the message label's top
        // while the preview is GONE and the label is showing.
        findViewById(R.id.capture_close_button_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View cameraPreviewView = findViewById(R.id.cameraPreview);
                // Align the close button with the top of the preview
                int previewTop = cameraPreviewView.getTop();
                if (View.GONE == cameraPreviewView.getVisibility()) {
                    // We always have a preview-sized message label
                    View previewLabel = findViewById(R.id.previewMessageText);
                    if (View.VISIBLE == previewLabel.getVisibility())
                        previewTop = previewLabel.getTop();
                }

                int buttonHeight = view.getHeight();
                view.setTop(previewTop);
                view.setBottom(previewTop + buttonHeight);
            }
        });
        // Same bottom alignment as the flash container, applied to the auto-crop container.
        findViewById(R.id.magic_clean_button_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View cameraPreviewView = findViewById(R.id.cameraPreview);
                View cameraControlsView = findViewById(R.id.cameraControls);
                View v = findViewById(R.id.magic_clean_button_container);

                // Controls or preview size determines bottom of preview, pick the smallest
                int previewBottom = cameraControlsView.getTop();
                if (View.GONE != cameraPreviewView.getVisibility()) {
                    int cameraPreviewBottom = cameraPreviewView.getBottom();
                    if (cameraPreviewBottom < previewBottom)
                        previewBottom = cameraPreviewBottom;
                }

                int t = previewBottom - v.getHeight();
                v.setTop(t);
                v.setBottom(previewBottom);
            }
        });
        // Centers the controls in the space between the preview (or the message label) and the
        // root bottom. Example: root bottom 1920, preview bottom 1440 and height 300 give space
        // 480, so top is 1440 + 90 = 1530 and bottom is 1830; if the space is no taller than the
        // controls, they stay where layout put them.
        findViewById(R.id.cameraControls).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View rootLayout = findViewById(R.id.root_layout);
                View cameraPreviewView = findViewById(R.id.cameraPreview);
                View cameraControlsView = findViewById(R.id.cameraControls);

                int bottomOfAnchor = rootLayout.getBottom();
                int preview_bottom = cameraPreviewView.getBottom();
                if (View.GONE == cameraPreviewView.getVisibility()) {
                    // We always have a preview-sized message label
                    View previewMessageText = findViewById(R.id.previewMessageText);
                    if (View.VISIBLE == previewMessageText.getVisibility())
                        preview_bottom = previewMessageText.getBottom();
                }

                // Center the controls vertically in the space below the preview
                int cameraControlsViewHeight = cameraControlsView.getHeight();
                int spaceVertical = bottomOfAnchor - preview_bottom;
                if (spaceVertical > cameraControlsViewHeight) {
                    int t = preview_bottom + (spaceVertical - cameraControlsViewHeight) / 2;
                    cameraControlsView.setTop(t);
                    cameraControlsView.setBottom(t + cameraControlsViewHeight);
                }
            }
        });
        // Only the layout params are changed here, so the overlays pick up the preview's size on a
        // later layout pass.
        mCameraPreview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Size the captured image, shutter flash and hint container to the size of the preview
                if (null != mCapturedImage) {
                    mCapturedImage.getLayoutParams().height = bottom - top;
                    mCapturedImage.getLayoutParams().width = right - left;
                }
                if (null != mShutterWhiteFlash) {
                    mShutterWhiteFlash.getLayoutParams().height = bottom - top;
                    mShutterWhiteFlash.getLayoutParams().width = right - left;
                }
                if (null != mLiveEdgeDetectionHintContainer) {
                    mLiveEdgeDetectionHintContainer.getLayoutParams().height = bottom - top;
                    mLiveEdgeDetectionHintContainer.getLayoutParams().width = right - left;
                }
            }
        });
        // Once the crosshair has had nonzero bounds, each relayout is undone so it stays where the
        // last focus callback placed it; bounds with any edge exactly 0 are not restored.
        mAutofocusCrosshair.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the previous position once the crosshair has been placed
                if (0 != oldBottom && 0 != oldTop && 0 != oldLeft && 0 != oldRight) {

                    mAutofocusCrosshair.setRight(oldRight);
                    mAutofocusCrosshair.setLeft(oldLeft);
                    mAutofocusCrosshair.setTop(oldTop);
                    mAutofocusCrosshair.setBottom(oldBottom);
                }
            }
        });

        // Tapping the message label asks for camera permission when it is missing; returning false
        // leaves the touch unconsumed.
        findViewById(R.id.previewMessageText).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                if(v.getVisibility()== View.VISIBLE) {

                    // First check to see if we need camera permissions first before letting the user try
                    if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                            && isInMultiWindowMode())
                        return false;
                    if (mCameraPreview.isCameraPermissionGranted()) // User has already granted permissions, no need to ask again
                        return false;

                    ensureCameraPermissions();
                }
                return false;
            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without an accelerometer; onResume and onPause check before
        // registering or unregistering.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Sets the initial message: the multi-window notice or no message on N and later, and no
        // message on older builds.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            hidePreviewInMultiWindowMode(isInMultiWindowMode());
        } else {
            // Hide the message
            showPreviewMessage(null);
        }
    }

    /**
     * Returns the default orientation of the device (this is the orientation for
     * which the native display of the device is used).
     *
     * @return Configuration.ORIENTATION_LANDSCAPE (2) or
     *         Configuration.ORIENTATION_PORTRAIT (1)
     */
    public int getDeviceDefaultOrientation() {
        // Compares the current display rotation with the configuration. Example: ROTATION_0 with a
        // landscape configuration, or ROTATION_90 with a portrait one, both mean the natural
        // orientation is landscape.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Asks for camera permission once per creation, except in multi-window mode, where taps and
     * leaving multi-window mode ask instead.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                && isInMultiWindowMode())
            return;
        ensureCameraPermissions();
    }

    /**
     * Order matters here: the camera is started before startLiveEdgeDetection, which does nothing
     * unless the camera is started; super.onResume runs last.
     */
    @Override
    protected void onResume() {
        mActive = true;
        hideSystemUI();

        if (null != mAccelerometer) {
            // The game rate delivers readings quickly enough for onSensorChanged to react to
            // sudden movement.
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        // Don't start camera in multi window
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT
                || !isInMultiWindowMode()) {

            // Check again in case the document was lost while backgrounded
            if (null == DocumentSingleton.getInstance().document) {
                finish();
            }

            // If we have permission, then start the camera here. Otherwise we will do it in the callback after it is granted.
            if (mCameraPreview.isCameraPermissionGranted()) {
                // Show the camera preview because we have permissions
                mCameraPreview.startCamera();
                // Picks the message: the camera is reachable but failed to start, or it could not
                // be reached at all.
                if (!mCameraPreview.isCameraStarted()) {
                    if (mCameraPreview.isCameraAvailable()) {
                        showPreviewMessage(getString(R.string.camera_cannot_start));
                    } else {
                        showPreviewMessage(getString(R.string.camera_cannot_connect));
                    }
                }
            } else {
                // Double check to make sure we actually have permission
                int check = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                if (PackageManager.PERMISSION_GRANTED == check) {
                    // Permission was granted in the meantime. Show the camera preview because we have permissions
                    mCameraPreview.grantCameraPermission(true);
                    showPreviewMessage(null);
                    mCameraPreview.setVisibility(View.GONE);
                    mCameraPreview.setVisibility(View.VISIBLE);
                }
                // Don't show an error message when we resume because otherwise it doesn't go away when we get permission.
            }
        }
        // Runs on every resume so the auto-crop icon follows camera availability and the saved
        // preference.
        updateMagicCleanIcon();
        startLiveEdgeDetection();

        super.onResume();
    }

    /**
     * Releases the camera on every pause; onResume starts it again.
     */
    @Override
    protected void onPause() {
        mActive = false;

        if (null != mAccelerometer) {
            mSensorManager.unregisterListener(this);
        }

        mCameraPreview.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: camera, orientation listener, then the default exception handler, whose
        // anonymous class holds a reference to this activity.
        mCameraPreview.releaseCamera();
        mOrientationListener.disable();
        Thread.setDefaultUncaughtExceptionHandler(mPreviousExceptionHandler);

        if (mEdgeDetectedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEdgeDetectedReceiver);
            mEdgeDetectedReceiver = null;
        }

        // Make sure to remove all pending callbacks to avoid a memory leak
        Handler h = mCameraPreview.getHandler();
        Runnable r = mCameraPreview.getRunnable();
        if (h != null && r != null)
            h.removeCallbacks(r);

        // Drops the bitmaps so the thumbnail views stop referencing them.
        for (ImageView imageView : thumbnailStack) {
            imageView.setImageBitmap(null);
        }
        thumbnailStack.get(0).setOnClickListener(null);

        super.onDestroy();
    }

    // The camera preview is replaced by a message in multi-window mode. When leaving
    // multi-window mode, camera permissions are checked again.
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);

            hidePreviewInMultiWindowMode(isInMultiWindowMode);

            if (!isInMultiWindowMode) {
                ensureCameraPermissions();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags whenever focus returns, for example after the discard
        // confirmation dialog closes.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public void onBackPressed() {
        // Align behavior of back button with the close buttons
        // No discard confirmation is asked in take additional photos mode
        boolean takeAnotherPhoto = getIntent().getBooleanExtra("takeAnotherPhoto", false);
        finishCapture(! takeAnotherPhoto, null);
    }

    /**
     * Pauses for a bit, then does live edge detection.
     */
    public void startLiveEdgeDetection() {
        // Each call posts its own delayed runnable, so calls within two seconds of each other each
        // show the edges again when their delay ends.
        if (mCameraPreview.isCameraStarted() && Helper.shouldDoLiveEdgeDetection(mScanConfiguration, this)) {
            // Hide live edges during the delay time to keep the UI clean
            mCameraPreview.hideLiveEdges();

            // Wait two seconds, then show a hint and the live edges
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both conditions are checked again because the camera or the preference can
                    // change during the delay. The hint fades out over 4500 ms.
                    if (mCameraPreview.isCameraStarted() && Helper.shouldDoLiveEdgeDetection(mScanConfiguration, CaptureActivity.this) && !isShowingRealHint()) { // we are not already showing hint, someone else probably did to avoid flashing
                        TextView hintTextView = (TextView) findViewById(R.id.liveBoundaryHintText);
                        hintTextView.setBackground(getResources().getDrawable(R.drawable.review_image_indicator_background));
                        hintTextView.setText(getString(R.string.live_hint_looking_for_document));
                        Helper.animateWithFadeout(hintTextView, 4500);
                    }
                    // Finally show the edges
                    mCameraPreview.showLiveEdges();
                }
            }, 2000);
        }
    }

    /**
     * Checks whether one of the live edge detection hints is currently shown.
     * @return true when already showing a hint, in which case other code can avoid showing another, potentially flashing, hint message
     */
    private boolean isShowingRealHint() {
        // Only the three guidance hints count; the "looking for document" and auto-crop texts do
        // not, and isShown also requires every ancestor to be visible.
        TextView hintTextView = (TextView) findViewById(R.id.liveBoundaryHintText);
        if (null == hintTextView)
            return false;
        CharSequence currentText = hintTextView.getText();
        return null != currentText && hintTextView.isShown() &&
                (currentText.equals(getString(R.string.live_hint_hold_straight)) ||
                        currentText.equals(getString(R.string.live_hint_move_closer)) ||
                        currentText.equals(getString(R.string.live_hint_ready_to_capture)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the result flag across recreation, since the captured pages themselves live in
        // DocumentSingleton.
        outState.putBoolean(IMAGES_ADDED, mImagesAdded);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false when the key is absent.
        mImagesAdded = savedInstanceState.getBoolean(IMAGES_ADDED, false);
    }

    /**
     * Show correct flash icon in the capture screen.
     */
    private void updateFlashIcon() {
        // Shows the icon for the preview's current flash mode and saves the matching
        // mFlashOrdering entry under "FlashModePref" (index 0 for auto, 1 for on, 2 for off). Any
        // unrecognized mode is shown and saved as off.
        if (mFlashButton != null && mCameraPreview != null) {
            String flashMode = mCameraPreview.getFlashMode();
            if (flashMode != null) {
                switch(flashMode){
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        mFlashButton.setImageResource(R.drawable.a12_scan_flashauto);
                        mFlashButton.setContentDescription(getString(R.string.flash_auto));
                        getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).edit().putString("FlashModePref", ASCameraPreview.mFlashOrdering[0]).apply();
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        mFlashButton.setImageResource(R.drawable.a12_scan_flashon);
                        mFlashButton.setContentDescription(getString(R.string.flash_on));
                        getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).edit().putString("FlashModePref", ASCameraPreview.mFlashOrdering[1]).apply();
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                    default:
                        mFlashButton.setImageResource(R.drawable.a12_scan_flashoff);
                        mFlashButton.setContentDescription(getString(R.string.flash_off));
                        getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).edit().putString("FlashModePref", ASCameraPreview.mFlashOrdering[2]).apply();
                        break;
                }
            } else {
                // A null flash mode hides the button; nothing in this method shows it again.
                mFlashButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Helper method for setting the correct icon for the autocrop/magic clean button.
     */
    public void updateMagicCleanIcon() {
        // Hidden when no camera is available or the configuration disables live edge detection;
        // otherwise the icon follows "MagicCleanPref", which defaults to on.
        if (null != mMagicCleanButtonContainer && null != mMagicCleanButton) {
            if (!mCameraPreview.isCameraAvailable()) {
                mMagicCleanButtonContainer.setVisibility(View.GONE);
            } else if (!mScanConfiguration.liveEdgeDetectionEnabled()) {
                mMagicCleanButtonContainer.setVisibility(View.GONE);
            } else {
                boolean magicCleanSwitchOn = getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).getBoolean("MagicCleanPref", true);
                if (magicCleanSwitchOn) {
                    mMagicCleanButton.setImageResource(R.drawable.a12_autocrop);
                    mMagicCleanButton.setContentDescription(getString(R.string.auto_crop_on));
                } else {
                    mMagicCleanButton.setImageResource(R.drawable.a12_autocropno);
                    mMagicCleanButton.setContentDescription(getString(R.string.auto_crop_off));
                }
                mMagicCleanButtonContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes a picture.
     */
    public void takePicture(View view) {
        // The file is created before the shutter so JPEGCallbackCall has somewhere to write. If it
        // cannot be created, capture ends without a dialog and the result follows the page count.
        mImageFile = ImageFileHelper.newImageFile(getApplicationContext());
        if (mImageFile != null) {
            mCameraPreview.takePicture();
        } else {
            finishCapture(false, null);
        }
    }

    View.OnClickListener mFinishClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the close container passes true; the top thumbnail and the counter
                    // finish directly, with RESULT_OK whenever pages exist.
                    finishCapture(R.id.capture_close_button_container == v.getId(), null);
                }
            };

    View.OnClickListener mFlashButtonContainerClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCameraPreview.isCameraPermissionGranted()) {
                        // Change flash icon and set camera flash mode since we have camera permissions
                        if (mCameraPreview != null) {
                            // Advances the flash mode, announces the new mode for accessibility,
                            // then updateFlashIcon redraws the icon and saves the preference. An
                            // unrecognized mode is announced as off, matching the icon fallback.
                            mCameraPreview.setToNextFlashMode();
                            String flashMode = mCameraPreview.getFlashMode();
                            if(flashMode !=null ) {
                                switch (flashMode) {
                                    case Camera.Parameters.FLASH_MODE_AUTO:
                                        mFlashButton.announceForAccessibility(getString(R.string.flash_auto));
                                        break;
                                    case Camera.Parameters.FLASH_MODE_ON:
                                        mFlashButton.announceForAccessibility(getString(R.string.flash_on));
                                        break;
                                    case Camera.Parameters.FLASH_MODE_OFF:
                                        mFlashButton.announceForAccessibility(getString(R.string.flash_off));
                                        break;
                                    default:
                                        mFlashButton.announceForAccessibility(getString(R.string.flash_off));
                                        break;
                                }
                            }
                            updateFlashIcon();
                        }
                    } else {
                        // Request camera permissions, but only if we are not in multi-window mode.
                        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                                && isInMultiWindowMode())
                            return;
                        ensureCameraPermissions();
                    }
                }
            };

    View.OnClickListener mMagicCleanButtonContainerClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips "MagicCleanPref", shows the new state in the hint label with a fade,
                    // hands the configuration to the preview again and redraws the icon.
                    TextView liveBoundaryHintView = (TextView) findViewById(R.id.liveBoundaryHintText);
                    liveBoundaryHintView.setBackground(getResources().getDrawable(R.drawable.review_image_indicator_background));
                    boolean magicCleanSwitchOn = getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).getBoolean("MagicCleanPref", true);
                    if (magicCleanSwitchOn) {
                        getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).edit().putBoolean("MagicCleanPref", false).apply();
                        liveBoundaryHintView.setText(getString(R.string.auto_crop_off));
                        mMagicCleanButton.announceForAccessibility(getString(R.string.auto_crop_off));
                    } else {
                        getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).edit().putBoolean("MagicCleanPref", true).apply();
                        liveBoundaryHintView.setText(getString(R.string.auto_crop_on));
                        mMagicCleanButton.announceForAccessibility(getString(R.string.auto_crop_on));
                        // Only turning auto-crop on restarts the delayed live edge display.
                        startLiveEdgeDetection();
                    }
                    Helper.animateWithFadeout(liveBoundaryHintView);
                    mCameraPreview.setConfiguration(mScanConfiguration);
                    updateMagicCleanIcon();
                }
            };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera grant is recorded in the preview even in multi-window mode, but the preview
        // is shown or hidden only outside it.
        switch (requestCode) {
            case REQUEST_CAMERA: {
                boolean permissionGranted = PermissionsHelper.checkPermissionGranted(this, permissions, grantResults, R.string.camera_permission_required);
                mCameraPreview.grantCameraPermission(permissionGranted);
                // Allow split screen applications to get camera permissions but don't allow camera usage
                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                        && isInMultiWindowMode())
                    break;
                if (permissionGranted) {
                    // Show the camera preview because we have permissions
                    showPreviewMessage(null);
                    // Before the first layout the preview measures 0, so the parent's size is
                    // used; if there is no parent, the zeros are passed on.
                    int width = mCameraPreview.getWidth();
                    int height = mCameraPreview.getHeight();
                    // Check to see if the surface has been created yet
                    if (0 == width || 0 == height) {
                        // The surface has not been created yet. Use the parent size instead.
                        View parent = (View) mCameraPreview.getParent();
                        if (null != parent) {
                            width = parent.getWidth();
                            height = parent.getHeight();
                        }
                    }
                    mCameraPreview.determinePictureAndPreviewSize(width, height);
                    mCameraPreview.setVisibility(View.VISIBLE);
                } else {
                    // On denial the preview is hidden and its place is taken by the permission
                    // message, which the layout listeners then align to.
                    showPreviewMessage(getString(R.string.camera_permission_message));
                    mCameraPreview.setVisibility(View.GONE);
                }

                break;
            }
            case REQUEST_PHOTO_LIBRARY: {
                // On a grant the picker is opened; its selection comes back to onActivityResult
                // under the same code.
                if (PermissionsHelper.checkPermissionGranted(this, permissions, grantResults, R.string.photo_library_permission_required)) {
                    PhotoLibraryHelper.dispatchPhotoLibraryIntentInternal(this, requestCode);
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked selection is passed on through finishCapture without a dialog; a cancel or null
        // data keeps the camera open.
        if (requestCode == REQUEST_PHOTO_LIBRARY) {
            if (resultCode == RESULT_OK && data != null) {
                finishCapture(false, data);
            }
        }
    }

    /**
     * Currently just forwards to updateThumbnail.
     */
    private void updateThumbnailOrFinish(boolean forceRender) {
        updateThumbnail(forceRender);
    }

    /**
     * Shows the most recently captured images in the thumbnail stack.
     */
    private void updateThumbnail(boolean forceRender) {
        // A missing document counts as zero pages, which hides the counter and every card.
        Document document = DocumentSingleton.getInstance().document;
        int numPages = (document != null) ? document.pages.size() : 0;

        // always turn off all images
        for (int i = 0; i < 3; i++) {
            thumbnailStack.get(i).setVisibility(View.INVISIBLE);
            thumbnailStack.get(i).setImageBitmap(null);
            thumbnailStack.get(i).setRotation(0);
        }
        // If there are no captured images, don't show the thumbnail at all.
        if (numPages < 1) {
            mImageCounter.setVisibility(View.INVISIBLE);
        } else {
            // Turn top layer images on, set it with the most recently captured image.
            // Create a thumbnail version of the most recently captured image
            mImageCounter.setVisibility(View.VISIBLE);
            // Example: with 2 pages the counter reads 2, card 0 shows page 1, card 1 shows page 0,
            // and card 2 stays invisible.
            mImageCounter.setText(String.format("%d", numPages));
            for (int i = 0; i < 3; i++) {
                if (i >= numPages) {
                    continue;
                }
                thumbnailStack.get(i).setVisibility(View.VISIBLE);
                Page page = document.pages.get(numPages - i - 1);
                Bitmap bitmap = page.getQuickThumbnailBitmap(this,mScanConfiguration);
                thumbnailStack.get(i).setImageBitmap(bitmap);
                thumbnailStack.get(i).setRotation(page.getRotation() + thumbnailAngles.get(i));
                thumbnailStack.get(i).invalidate();

            }
        }
    }

    /**
     * Requests the processed screen-resolution bitmap asynchronously and applies it with the page
     * rotation plus the given tilt, but only while the activity is resumed.
     */
    private void loadThumbnailImage(final Page page, final ImageView thumbnailView, final float angle) {
            page.getProcessedScreenResBitmapAsync(this,mScanConfiguration,new Page.IProcessingCompleted() {
                @Override
                public void onProcessingCompleted(Bitmap bitmap) {
                    if (null != bitmap && mActive) {
                        ScanLog.d(LOG_TAG,"getThumbnailImage: setImageBitmap " + bitmap.getWidth() + " x " + bitmap.getHeight());
                        thumbnailView.setImageBitmap(bitmap);
                        thumbnailView.setRotation(page.getRotation() + angle);
                        thumbnailView.postInvalidate();
                    }
                }
            });


    }

    private void finishCapture(Intent intent) {
        // A non-null intent carries the photo library selection. It is passed back under the
        // result code RESULT_NEED_PHOTO_IMPORT instead of RESULT_OK.
        if ( null != intent) {
            setResult(EditorActivity.RESULT_NEED_PHOTO_IMPORT, intent);
            // This is importing photos from library flow hence manually setting event action
            DCMScanAnalytics.getInstance().trackWorkflow("Review");
        } else {
            // Without a library selection, an empty intent is returned with RESULT_OK if pages
            // were added and RESULT_CANCELED otherwise, and the matching analytics event is
            // recorded.
            intent = new Intent();
            setResult((mImagesAdded) ? RESULT_OK : RESULT_CANCELED, intent);
            if(!mImagesAdded){
                DCMScanAnalytics.getInstance().trackLifecycle("Cancel");
            } else {
                //if close button from camera is pressed, manually set review event action
                DCMScanAnalytics.getInstance().trackWorkflow("Review");
            }
        }
        finish();
    }

    private void finishCapture(boolean showDialog, Intent intent) {
        // The confirmation appears only when asked for and at least one page exists. Choosing yes
        // clears mImagesAdded, so the result is RESULT_CANCELED even though the document still
        // holds pages; choosing no keeps the activity open.
        Document document = DocumentSingleton.getInstance().document;
        int numPages = (document != null) ? document.pages.size() : 0;

        if (showDialog && numPages > 0) {
            Helper.showInfo(
                    this,
                    getString(R.string.close_capture_confirmation_title),
                    getString(R.string.close_capture_confirmation_message),
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int j) {
                            // User chose not to accept images taken so far
                            mImagesAdded = false;
                            finishCapture(null);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int j) {
                            // Close the dialog - do nothing, the user changed their mind
                        }
                    },
                    null,
                    true,
                    getString(R.string.yes),
                    getString(R.string.no));
        } else {
            // Example: zero pages gives RESULT_CANCELED. The library intent is used only on this
            // path, and every caller that passes one also passes false for the dialog.
            mImagesAdded = (numPages > 0);
            finishCapture(intent);
        }
    }

    /**
     * Enables full screen immersive mode.
     */
    private void hideSystemUI() {
        // On KitKat and later, sticky immersive mode also hides the navigation bar. On Jelly Bean
        // up to KitKat the bars stay visible, and low-profile mode only dims them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void JPEGCallbackCall(byte[] data, int rotation, Camera camera) {
        // Separates write failures from later analytics failures: an exception after the bytes are
        // on disk still lets the page be added, while a failed write skips it and just restarts
        // live edges.
        boolean written = false;
        try {
            FileOutputStream fos = new FileOutputStream(mImageFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            written = true;
            HashMap<String, Object> contextData = new HashMap<>();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the image size, without allocating pixels.
            BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), bounds);
            // A 90 or 270 rotation swaps the dimensions so analytics reports the upright size.
            // Example: a 4000x3000 file at rotation 90 is logged as portrait, 3000 wide and 4000
            // high.
            if ((rotation == 90) || ( rotation == 270)) {
                contextData.put("adb.event.context.dcmscan.orientation", "portrait");
                contextData.put("adb.event.context.dcmscan.resolution_width", bounds.outHeight);
                contextData.put("adb.event.context.dcmscan.resolution_height", bounds.outWidth);
            }
            else{
                contextData.put("adb.event.context.dcmscan.orientation", "landscape");
                contextData.put("adb.event.context.dcmscan.resolution_width", bounds.outWidth);
                contextData.put("adb.event.context.dcmscan.resolution_height", bounds.outHeight);
            }
            // The flash entry is left out when the mode is null or not one of the three known
            // values.
            if (mCameraPreview.getFlashMode() != null) {
                if (mCameraPreview.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO))
                    contextData.put("adb.event.context.dcmscan.flash", "auto");
                else if (mCameraPreview.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON))
                    contextData.put("adb.event.context.dcmscan.flash", "on");
                else if (mCameraPreview.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF))
                    contextData.put("adb.event.context.dcmscan.flash", "off");
            }
            // A zoom index of 0 means the camera is not zoomed.
            int z = camera.getParameters().getZoom();
            if (!(z==0))
                contextData.put("adb.event.context.dcmscan.zoom", "yes");
            else
                contextData.put("adb.event.context.dcmscan.zoom", "no");
            if (Helper.shouldDoPostCaptureEdgeDetection(mScanConfiguration, getApplicationContext()))
                contextData.put("adb.event.context.dcmscan.edges_detected", "yes");
            else
                contextData.put("adb.event.context.dcmscan.edges_detected", "no");
            if (Helper.shouldDoAutoClean(mScanConfiguration))
                contextData.put("adb.event.context.dcmscan.image_cleaned", "yes");
            else
                contextData.put("adb.event.context.dcmscan.image_cleaned", "no");
            boolean magicCleanSwitchOn = getSharedPreferences("ScanComponentPrefs",  MODE_PRIVATE).getBoolean("MagicCleanPref", true);
            if (magicCleanSwitchOn)
                contextData.put("adb.event.context.dcmscan.live_edge", "yes");
            else
                contextData.put("adb.event.context.dcmscan.live_edge", "no");
            DCMScanAnalytics.getInstance().trackAction("Camera", "DCMScan", "Capture", contextData);
        } catch (Exception e) {
            ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
        }
        if (!written) {
            startLiveEdgeDetection();
            return;
        }
        // If downsampling is necessary to avoid allocating a massive bitmap, replace the
        // original image file with a downsampled one.
        mImageFile = PhotoLibraryHelper.downsampleIfNecessary(mImageFile,mScanConfiguration);
        // The page is created from the file, the capture rotation and whether the preview had
        // found edges at the moment of capture.
        boolean success =
                PhotoLibraryHelper.addImageFileToDocument(
                        getApplicationContext(),
                        mScanConfiguration,
                        mImageFile,
                        rotation,
                        mCameraPreview.edgesDetected());

        // On failure, mImagesAdded keeps its previous value and the thumbnails are not redrawn.
        if (success) {
            mImagesAdded = true;
            updateThumbnailOrFinish(false);
        }

        // Prepare for another picture by starting the recognition
        startLiveEdgeDetection();
    }

    @Override
    public void ShutterCallbackCall() {
        // Fades the overlay to white in 100 ms, then back to clear in 100 ms; the second step
        // drops the listener so the fade does not repeat.
        if (mShutterWhiteFlash != null) {
            final ViewPropertyAnimator animator = mShutterWhiteFlash.animate();
            animator
                    .alpha(1.0f)
                    .setDuration(100)
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animator
                                            .alpha(0.0f)
                                            .setDuration(100)
                                            .setListener(null);
                                }
                            });
        }
    }

    @Override
    public void FocusBeginAnimationCallbackCall(int focus_x, int focus_y) {
        // Centers the crosshair square on the focus point, then shrinks it to 0.8 over 100 ms.
        // Example: height 100 and focus at (300, 500) give left 250, top 450, right 350 and bottom
        // 550.
        if (mAutofocusCrosshair != null) {
            int crosshairRadius = mAutofocusCrosshair.getHeight() / 2;
            mAutofocusCrosshair.setBottom(focus_y + crosshairRadius);
            mAutofocusCrosshair.setTop(focus_y - crosshairRadius);
            mAutofocusCrosshair.setLeft(focus_x - crosshairRadius);
            mAutofocusCrosshair.setRight(focus_x + crosshairRadius);
            mAutofocusCrosshair.showStart();
            mAutofocusCrosshairAnimator = mAutofocusCrosshair.animate();
            mAutofocusCrosshairAnimator
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100)
                    .setListener(
                            null);
        }
    }

    @Override
    public void FocusEndAnimationCallbackCall(int focus_x, int focus_y) {
        if (mAutofocusCrosshairAnimator != null) {
            // The crosshair is cleared before it scales back to full size.
            mAutofocusCrosshair.clear();
            // This runs only after a begin or continuous animation has created the animator.
            // Scaling back to 1 undoes the 0.8 shrink.
            mAutofocusCrosshairAnimator.scaleX(1f).scaleY(1f).setListener(null);
        }
    }

    @Override
    public void ContinuousFocusAnimationCallbackCall() {
        // Centers the crosshair on the preview and shrinks it over 100 ms. A second animation to
        // the same 0.8 scale then acts as a one-second hold, after which the crosshair is cleared
        // and scaled back.
        if (mAutofocusCrosshair != null) {
            int focus_x = mCameraPreview.getWidth() / 2;
            int focus_y = mCameraPreview.getHeight() / 2;
            int crosshairRadius = mAutofocusCrosshair.getHeight() / 2;
            mAutofocusCrosshair.setBottom(focus_y + crosshairRadius);
            mAutofocusCrosshair.setTop(focus_y - crosshairRadius);
            mAutofocusCrosshair.setLeft(focus_x - crosshairRadius);
            mAutofocusCrosshair.setRight(focus_x + crosshairRadius);
            mAutofocusCrosshair.showStart();
            mAutofocusCrosshairAnimator = mAutofocusCrosshair.animate();
            mAutofocusCrosshairAnimator
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100)
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mAutofocusCrosshairAnimator
                                            .scaleX(0.8f)
                                            .scaleY(0.8f)
                                            .setDuration(1000)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    mAutofocusCrosshair.clear();
                                                    mAutofocusCrosshairAnimator.scaleX(1f).scaleY(1f).setListener(null);
                                                }
                                            });
                                }
                            });
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The accelerometer is used to compute the current acceleration of the device.
        // On heavy acceleration the focus mode is switched to continuous picture, if it isn't already.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Squared magnitude divided by g squared is about 1 at rest. Example: (0, 9.81, 4)
            // gives about 112.2 / 96.2 = 1.17, below the threshold, while (0, 9.81, 5) gives about
            // 1.26, which switches focus.
            float[] values = event.values;
            float heavyAcceleration = ((values[0] * values[0]) + (values[1] * values[1]) + (values[2] * values[2])) / ((SensorManager.GRAVITY_EARTH) * (SensorManager.GRAVITY_EARTH));
            if (heavyAcceleration > FOCUS_MODE_SWITCH_THRESHOLD) {
                Camera camera = mCameraPreview.getCamera();
                if(camera != null) {
                    Camera.Parameters parameter = camera.getParameters();
                    // The mode is set only when it is not already continuous picture, so steady
                    // shaking does not keep rewriting the camera parameters.
                    if (!(parameter.getFocusMode()).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        mCameraPreview.setFocusModeToContinuous(parameter);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onCameraAcquired() {
        // Both icons depend on the camera's flash mode and availability, so they are refreshed
        // once the preview has a camera.
        updateFlashIcon();
        updateMagicCleanIcon();
    }

    private void hidePreviewInMultiWindowMode(boolean hide) {
        TextView messageTextView = (TextView) findViewById(R.id.previewMessageText);
        // In multi-window mode the preview is replaced by the notice; leaving that mode only hides
        // the message.
        if (hide) {
            showPreviewMessage(getString(R.string.multiwindow_not_supported_message));
        } else {
            showPreviewMessage(null);
        }
    }

    /**
     * Displays a message in place of the camera preview.
     * @param msg message to display or null to hide the message
     */
    public void showPreviewMessage(String msg) {
        // A null message hides the label and clears its text, but only if it is not already GONE.
        // The layout listeners in onCreate read this label's visibility to align the controls.
        TextView messageTextView = (TextView) findViewById(R.id.previewMessageText);
        if (null != msg) {
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(msg);
        } else {
            if (View.GONE != messageTextView.getVisibility()) {
                messageTextView.setVisibility(View.GONE);
                messageTextView.setText("");
            }
        }
    }

    private void ensureCameraPermissions() {
        // The result of PermissionsHelper.ensurePermissions is stored in the preview right away;
        // REQUEST_CAMERA is the code onRequestPermissionsResult handles for the camera.
        String camPerms[] = {Manifest.permission.CAMERA};
        boolean permissionGranted = PermissionsHelper.ensurePermissions(
                this,
                camPerms,
                R.string.camera_permission_rationale,
                REQUEST_CAMERA);

        mCameraPreview.grantCameraPermission(permissionGranted);
        // Granting permissions in multi-window mode is allowed, but the preview is only
        // shown outside of multi-window mode.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT
                && isInMultiWindowMode())
            return;
        // This only shows the preview view. Starting the camera is left to onResume and the
        // permission result handler.
        if (mCameraPreview.isCameraPermissionGranted()) {
            // Showing the camera preview since we have camera permissions
            showPreviewMessage(null);
            mCameraPreview.setVisibility(View.VISIBLE);
        }
    }
}
