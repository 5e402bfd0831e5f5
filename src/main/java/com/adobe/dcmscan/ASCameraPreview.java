package com.adobe.dcmscan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.PermissionsHelper;
import com.adobe.dcmscan.util.ScanLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * View to handle the rendering and management of the camera preview. The class interfaces with the camera API that are
 * in the hardware.
 */
public class ASCameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
  private final static String LOG_TAG = "ASCameraPreview";

  public final static int DESIRED_WIDTH = 3250;

  ScanConfiguration mScanConfiguration;
  Camera.Size mPictureSize;
  Camera.Size mPreviewSize;
  List<Camera.Size> mSupportedPreviewSizes;
  List<Camera.Size> mSupportedPictureSizes;

  private boolean mCameraPermissionGranted = false;
  private boolean mTakingPicture = false;

  private Camera mCamera;

  private boolean mCameraStarted;
  private boolean mContinuousFocusSupported;
  private boolean mAutoFocusSupported;
  // the most recently detected edges that will be kept up to date as long as live edge detection is running
  private PointF[] mDynamicEdgeArray;
  private EdgeDetectionAsyncTask mLiveEdgeDetectionTask;
  private CameraCleanLiveEdgeDetectionAndroidShim.LiveBoundaryHint mLiveBoundaryHint =
      CameraCleanLiveEdgeDetectionAndroidShim.LiveBoundaryHint.kLiveBoundaryHintNone;
  private boolean mEdgeDetectionInProgress;

  private Path mEdgePath;
  private Paint mDetectedObjectPaint;
  private Rect mFocusRect = null;
  private boolean mInAutoFocus = true;
  private int mInitialZoomLevel;
  private int mInitialFingerDistance;
  private boolean mMultitouchEvent;
  private Handler mHandler = null;
  private Runnable mRunnable = null;
  private int mRotationOffset;
  private int mSensorOffset;
  private CameraCleanLiveEdgeDetectionAndroidShim mLiveEdgeDetectionShim;
  private boolean mShowLiveEdge = true;
  private ASCameraPreviewCallback mCallback;
  private int mSurfaceWidth;
  private int mSurfaceHeight;
  private int mSurfaceFormat;
  private SurfaceHolder mSurfaceHolder;

  public ASCameraPreview(Context context) {
    super(context);
    init();
  }

  public ASCameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ASCameraPreview(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public void hideLiveEdges() {
    mShowLiveEdge = false;
  }

  public void showLiveEdges() {
    mShowLiveEdge = true;
  }

  /**
   * Initializes the surface that will render the preview of the camera
   */
  private void init() {
    getHolder().addCallback(this);
    mEdgePath = new Path();
    mDetectedObjectPaint = new Paint();
    mDetectedObjectPaint.setAntiAlias(true);
    mDetectedObjectPaint.setStyle(Paint.Style.FILL);
    mDetectedObjectPaint.setColor(getResources().getColor(R.color.detected_object_polygon_color));
  }

  private static final String SUPER = "super";
  private static final String FLASH_MODE = "flashMode";
  // The below array is set up in the order each of the values should be selected
  public static final String[] mFlashOrdering = {
      Camera.Parameters.FLASH_MODE_AUTO,
      Camera.Parameters.FLASH_MODE_ON,
      Camera.Parameters.FLASH_MODE_OFF,
  };
  public List<String> mSupportedFlashModes = null;
  private String mFlashMode = null;

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable(SUPER, super.onSaveInstanceState());
    bundle.putString(FLASH_MODE, mFlashMode);
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      mFlashMode = bundle.getString(FLASH_MODE);
      state = bundle.getParcelable(SUPER);
    }
    super.onRestoreInstanceState(state);
  }

  /**
   * Function to set from Activity the Interface call backs to get the call backs.
   */
  public void setCallback(ASCameraPreviewCallback callback) {
    mCallback = callback;
  }

  /**
   * Call back to listen for completion of the capture of the photograph so as to perform the processing of the image.
   */
  private Camera.PictureCallback mJPEGCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      // Ignore pictures from a camera that has since been released or replaced.
      if (!isCameraAvailable() || !mCamera.equals(camera)) {
        return;
      }

      try {
        if (mCallback != null) {
          // Converts the sensor offset and the device rotation into how far the JPEG must be
          // turned. Adding 360 keeps the result non-negative: sensor 90, rotation 270 gives (90 -
          // 270 + 360) % 360 = 180.
          int degrees = (mSensorOffset - mRotationOffset + 360) % 360;
          mCallback.JPEGCallbackCall(data, degrees, camera);
        }
      } catch (Exception e) {
        ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
      }
      // The Camera API stops the preview after takePicture, so it must be started again here. This
      // also clears mTakingPicture, which takePicture() checks to block a second capture.
      restartPreview();
    }
  };

  public void setConfiguration(ScanConfiguration scanConfiguration) {
    boolean liveEdgeDetectionWasEnabled = mScanConfiguration != null && mScanConfiguration.liveEdgeDetectionEnabled();
    boolean liveEdgeDetectionIsEnabled = scanConfiguration != null && scanConfiguration.liveEdgeDetectionEnabled();
    mScanConfiguration = scanConfiguration;
    // Reset when either the old or the new configuration uses live detection, so the shim is
    // created or torn down to match.
    if (liveEdgeDetectionWasEnabled || liveEdgeDetectionIsEnabled) {
      resetEdgeDetection();
    }
  }

  public void setRotationOffset(int rotationOffset) {
    mRotationOffset = rotationOffset;
  }

  /**
   * returns whether the permissions needed for the camera preview class to function have been granted
   */
  public boolean isCameraPermissionGranted() {
    return mCameraPermissionGranted;
  }

  /**
   * @param permit set whether the ASCameraPreview class should be allowed to access the camera (and other permissions)
   */
  public void grantCameraPermission(boolean permit) {
    if (mCameraPermissionGranted != permit) {
      mCameraPermissionGranted = permit;
    }
  }

  /**
   * A helper method for onMeasure to get the correct sizes for mPreviewSize and mPictureSize.
   */
  public void determinePictureAndPreviewSize(int width, int height) {
    // Both sizes are cleared first, so every early return leaves them null and onMeasure keeps the
    // plain measured size.
    mPictureSize = mPreviewSize = null;
    if (!isCameraPermissionGranted()) {
      return;
    }

    if (mSupportedPreviewSizes == null || mSupportedPictureSizes == null) {
      if (mCamera == null) {
        acquireCamera();
      }
    }

    if (mSupportedPreviewSizes == null || mSupportedPreviewSizes.isEmpty() ||
        mSupportedPictureSizes == null || mSupportedPictureSizes.isEmpty()) {
      return;
    }

    int optimalWidth = width;
    int optimalHeight = height;
    // Camera sizes are in sensor orientation. When the display is turned 90 or 270 degrees from
    // the sensor, the view's width and height are swapped to compare like with like.
    if (mSensorOffset % 180 != 0) {
      optimalWidth = height;
      optimalHeight = width;
    }

    // Best size is closest to the 3:4 target aspect ratio
    double ratio = 0.75;
    assert (mScanConfiguration != null);
    int minOptimalPictureHeight;
    // imageSize() is treated as a pixel count at a 3:4 ratio. For example, 12,000,000 gives a
    // height of sqrt(9,000,000) = 3000 and a width of 4000. With no limit, the target height is
    // 0.75 * 3250 = 2437.
    if (mScanConfiguration.imageSize() == Integer.MAX_VALUE) {
      minOptimalPictureHeight = (int) (ratio * DESIRED_WIDTH);
    } else {
      minOptimalPictureHeight = (int) Math.sqrt(ratio * mScanConfiguration.imageSize());
    }
    mPictureSize = getOptimalPictureSize(mSupportedPictureSizes, ratio, minOptimalPictureHeight);
    if (mPictureSize != null) {
      // The preview is matched to the chosen picture's aspect ratio by lengthening the long side.
      // With a 4000x3000 picture, ratio 0.75, and a swapped 1920x1080 view, the width becomes
      // round(1080 / 0.75) = 1440.
      ratio = (double) mPictureSize.height / mPictureSize.width;
      if (optimalWidth > optimalHeight) {
        optimalWidth = (int) Math.round(optimalHeight / ratio);
      } else {
        optimalHeight = (int) Math.round(optimalWidth / ratio);
      }

      mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, optimalWidth, optimalHeight, ratio);
    }
  }

  /**
   * Overridden method that is called when the size of the Camera Preview is changed.
   * This method is propagated down to the underlying SurfaceView the preview is rendered on.
   * (non-Javadoc)
   * @see android.view.SurfaceView#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

    determinePictureAndPreviewSize(width, height);
    if (mPreviewSize != null) {
      int previewWidth = mPreviewSize.width;
      int previewHeight = mPreviewSize.height;

      // to get a picture close to the desired aspect ratio we keep in mind mSensorOffset
      if (mSensorOffset % 180 != 0) {
        previewWidth = mPreviewSize.height;
        previewHeight = mPreviewSize.width;
      }

      // Fit to screen
      double scale = 1;
      double ratio = (double)previewHeight / previewWidth;
      // Keep the short side and derive the long side from the preview ratio. If that overshoots
      // the available space, both sides are scaled down by the same factor. For example, 1080 wide
      // with a 1080x1440 preview gives a height of 1440; a 1920 limit is not exceeded, so scale
      // stays 1.
      if (width > height) {
        int previewScaledWidth = (int) Math.round(height / ratio);
        if (previewScaledWidth > width) {
          scale = (double) width / previewScaledWidth;
        }
        width = previewScaledWidth;
      } else {
        int previewScaledHeight = (int) Math.round(width * ratio);
        if (previewScaledHeight > height) {
          scale = (double) height / previewScaledHeight;
        }
        height = previewScaledHeight;
      }
      if (1 != scale) {
        width *= scale;
        height *= scale;
      }
    }
    setMeasuredDimension(width, height);
  }

  /**
   * Overridden method that is called when the Preview is touched Used for detecting focus, start of pinch zoom or end
   * of pinch zoom event.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();

    // A tap while permission is missing asks for the camera permission. REQUEST_CAMERA identifies
    // this request in the activity's result.
    if (!isCameraPermissionGranted() && MotionEvent.ACTION_UP == action) {
      String[] camera_permission = new String[]{Manifest.permission.CAMERA};
      boolean granted = PermissionsHelper.ensurePermissions((Activity) getContext(),
          camera_permission, R.string.camera_permission_rationale,
          CaptureActivity.REQUEST_CAMERA);

      grantCameraPermission(granted);
    }

    if (!isCameraAvailable())
      return false;

    if (event.getPointerCount() > 1) {
      Camera.Parameters parameters = mCamera.getParameters();
      if (parameters.isZoomSupported()) {
        mMultitouchEvent = true;

        // The second finger going down records the starting spacing and zoom. Later moves zoom
        // relative to that baseline.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
          mInitialFingerDistance = getFingerSpacing(event);
          mInitialZoomLevel = parameters.getZoom();
        } else if (action == MotionEvent.ACTION_MOVE) {
          handleZoom(event);
        }
      }
    } else if (action == MotionEvent.ACTION_UP) {
      // Suppresses tap-to-focus on the final release of a pinch gesture.
      if (!mMultitouchEvent) {
        handleFocus((int)event.getX(), (int)event.getY());
      }
      mMultitouchEvent = false;
    }
    return true;
  }

  public void restartPreview() {
    mTakingPicture = false;
    try {
      if (isCameraAvailable()) {
        mCamera.cancelAutoFocus();

        // Stop preview
        mCamera.stopPreview();
        // The preview callback is registered again before restarting. The edge state is reset so
        // corners from before the capture are not shown.
        mCamera.setPreviewCallbackWithBuffer(this);

        mCamera.startPreview();
        loadContinuousFocusAnimation();
        // reset edge detection on startPreview
        resetEdgeDetection();
      }
    } catch (Exception e) {
      ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
      releaseCamera();
    }
  }

  /**
   * Takes a picture using the camera, the onPictureTaken callback is called after the picture is saved.
   */
  public void takePicture() {
    if (!isCameraAvailable() || mTakingPicture)
      return;
    mTakingPicture = true;
    try {
      // Any focus run in progress is stopped before capturing.
      mCamera.cancelAutoFocus(); // stop focusing before capturing
      mCamera.takePicture(mShutterCallback, null, mJPEGCallback);
    } catch (RuntimeException e) {
      ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
      mTakingPicture = false;
    }
  }

  /**
   * Callback on shutter press scan activity can be informed that the picture has been taken through this interface.
   */
  private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

    @Override
    public void onShutter() {
      if (mCallback != null) {
        mCallback.ShutterCallbackCall();
      }
    }
  };

  /**
   * Utility method used to calculate the distance between two fingers
   */
  private int getFingerSpacing(MotionEvent event) {
    double x = event.getX(0) - event.getX(1);
    double y = event.getY(0) - event.getY(1);
    return (int) Math.sqrt(x * x + y * y);
  }

  /**
   * Utility method to handle zooming. The zoom is set in camera.Parameters.
   */
  private void handleZoom(MotionEvent event) {
    if (!isCameraAvailable())
      return;

    Camera.Parameters parameters = mCamera.getParameters();

    if (parameters == null)
      return;

    if (!isCameraAvailable())
      return;

    if (parameters.isZoomSupported()) {
      int maxZoom = parameters.getMaxZoom();
      if (maxZoom == 0)
        return;

      int change = 0;
      int newDist = getFingerSpacing(event);
      // Spreading the fingers across half the view width covers the full zoom range, capped at one
      // zoom step per pixel. For example, maxZoom 60 and width 1080 give 60 / 540 ≈ 0.11, so a 270
      // px spread adds 30 steps.
      float ratio = Math.min(1, maxZoom / (.5f * getWidth()));
      change = (int) ((newDist - mInitialFingerDistance) * ratio);
      int newZoom = mInitialZoomLevel + change;
      // Clamp to the range the camera accepts, 0..maxZoom.
      if (newZoom > maxZoom) {
        newZoom = maxZoom;
      } else if (newZoom < 0) {
        newZoom = 0;
      }
      // setParameters is only called when the zoom step actually changes.
      if (newZoom != parameters.getZoom()) {
        parameters.setZoom(newZoom);
        mCamera.setParameters(parameters);
      }
    }
  }

  /**
   * Method used to calculate the focus rect, accounting for mSensorOffset. This method is called by handleFocus.
   */
  private void setFocusArea(int x, int y) {
    if (!isCameraAvailable()) {
      return;
    }
    Camera.Parameters parameters = mCamera.getParameters();
    if (parameters.getMaxNumFocusAreas() > 0) {
      float width = getWidth();
      float height = getHeight();

      // A tap outside the view clears the focus area, so the camera uses its default area.
      if (x < 0 || x >= width || y < 0 || y >= height) {
        mFocusRect = null;
        parameters.setFocusAreas(null);
      } else {
        float smallRectSide = 200.f;

        // The tap is normalized to 0..1 and then turned to match the sensor orientation, because
        // focus areas are given in sensor coordinates.
        float newY = y / height;
        float newX = x / width;

        switch (mSensorOffset) {
          case 90:
            float t = newX;
            newX = newY;
            newY = 1.f - t;
            break;
          case 270:
            t = newY;
            newY = newX;
            newX = 1.f - t;
            break;
          case 180:
            newY = 1.f - newY;
            newX = 1.f - newX;
            break;
          default: // keep newX and newY
            break;
        }

        // Camera.Area uses coordinates from -1000 to 1000. The area is a 200-unit square centred
        // on the tap. A tap at the view centre gives (-100, -100, 100, 100).
        Rect bigRect = new Rect((int) (newX * 2000) - 1000 - (int) (smallRectSide / 2),
            (int) (newY * 2000) - 1000 - (int) (smallRectSide / 2),
            (int) (newX * 2000) - 1000 + (int) (smallRectSide / 2),
            (int) (newY * 2000) - 1000 + (int) (smallRectSide / 2));

        // The square is clipped to the valid range. A tap at the left edge gives left -1100, which
        // is clamped to -1000, so the square becomes narrower.
        mFocusRect = new Rect(Math.max(bigRect.left, -1000), Math.max(bigRect.top, -1000),
            Math.min(bigRect.right, 1000), Math.min(bigRect.bottom, 1000));

        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        // 1000 is the highest weight Camera.Area accepts.
        Camera.Area focusArea = new Camera.Area(mFocusRect, 1000);
        focusList.add(focusArea);
        parameters.setFocusAreas(focusList);
      }
      mCamera.setParameters(parameters);
    }
  }

  /**
   * Utility method to handle focus when user touches the scan preview.
   */
  private void handleFocus(final int x, final int y) {
    if (!mAutoFocusSupported || !isCameraAvailable()) {
      return;
    }

    if (mCallback != null) {
      mCallback.FocusBeginAnimationCallbackCall(x, y);
    }

    // A focus run already in progress is cancelled before a new area is set.
    if (mInAutoFocus) {
      mCamera.cancelAutoFocus();
    }
    setFocusArea(x, y);
    // autoFocus() runs a single pass, so the camera is put in auto mode for it. The completion
    // callback returns it to continuous mode.
    setFocusModeToAuto(null);
    mInAutoFocus = true;
    try {
      mCamera.autoFocus(new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
          mInAutoFocus = false;
          if (mCallback != null) {
            mCallback.FocusEndAnimationCallbackCall(x, y);
          }
          // With no focus area (tap outside the view), return to continuous focus at once.
          if (mFocusRect == null) {
            setFocusModeToContinuous(null);
          } else {

            if (mHandler == null) {
              mHandler = new Handler();
            } else {
              // Drops the pending return to continuous mode left by an earlier tap, so only the
              // latest tap schedules one.
              mHandler.removeCallbacks(mRunnable);
            }

            mRunnable = new Runnable() {
              // Snapshot of the area for this tap. After the 5-second delay, continuous mode is
              // only restored if no newer tap has replaced mFocusRect.
              private Rect curFocusRect = mFocusRect;

              @Override
              public void run() {
                if (!isCameraAvailable()) {
                  return;
                }
                Camera.Parameters parameters = mCamera.getParameters();
                String focusMode = parameters.getFocusMode();
                if (curFocusRect.equals(mFocusRect) && !focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                  setFocusModeToContinuous(parameters);
                }
              }
            };
            mHandler.postDelayed(mRunnable, 5000);
          }
        }
      });
    } catch (RuntimeException e) {
      ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
      mInAutoFocus = false;
      setFocusModeToContinuous(null);
      restartPreview();
    }
  }

  /**
   * accessor for mHandler
   */
  @Override
  public Handler getHandler() {
    return mHandler;
  }

  /**
   * accessor for mRunnable
   */
  public Runnable getRunnable() {
    return mRunnable;
  }

  /**
   * Update the array of flash modes supported by this camera. This will do nothing if the camera is not available.
   */
  private void updateFlashModeSupported(Camera.Parameters parameters) {
    // Start out with null
    mSupportedFlashModes = null;
    if (!isCameraAvailable()) {
      return;
    }

    // Re-read supported flash modes
    List<String> flashModes = parameters.getSupportedFlashModes();
    if (flashModes == null) {
      return;
    }

    // Keeps only modes listed in mFlashOrdering, in that order. Any other mode the camera offers
    // is never used.
    mSupportedFlashModes = new ArrayList<String>();
    for (String flashMode : mFlashOrdering) {
      if (flashModes.contains(flashMode)) {
        mSupportedFlashModes.add(flashMode);
      }
    }

    // Reapplies the current mode, which may have been restored from saved state, falling back if
    // the new camera lacks it.
    setFlashMode(mFlashMode, parameters);
  }

  /**
   * Update to the next flash mode.
   *
   * @return The resulting flash mode.
   */
  public String setToNextFlashMode() {
    if (isCameraAvailable() && mSupportedFlashModes != null && !mSupportedFlashModes.isEmpty()) {
      String flashMode = mSupportedFlashModes.get(0);
      boolean next = false;
      // Picks the mode after the current one. If the current mode is last or not in the list, the
      // loop finds no next and the first mode is used: with auto, on, off and current off, the
      // result is auto.
      for (String curMode : mSupportedFlashModes) {
        if (next) {
          flashMode = curMode;
          break;
        } else if (curMode.equals(mFlashMode)) {
          next = true;
        }
      }
      setFlashMode(flashMode, null);
    }

    return mFlashMode;
  }

  /**
   * Set the flash mode into the camera if is possible to set the specific mode. If there is no camera or the flash mode
   * does not exist, this one will fallback to the default flash mode. This will update the internal flash mode saved.
   * It will NOT write to shared preferences.
   *
   * @param flashMode The flash mode to try setting first.
   * @param parameters The camera parameters to use. If null, camera.getParameters will be called.
   * @return The flash mode set.
   */
  public String setFlashMode(String flashMode, Camera.Parameters parameters) {
    if (isCameraAvailable()) {
      if (parameters == null) {
        parameters = mCamera.getParameters();
      }
      if (mSupportedFlashModes != null && !mSupportedFlashModes.isEmpty()) {
        // If this is a supported flash mode, set it now
        if (mSupportedFlashModes.contains(flashMode)) {
          mFlashMode = flashMode;
        } else {
          // Otherwise try to read it from shared prefs
          SharedPreferences scanPrefs = getContext().getSharedPreferences(
              "ScanComponentPrefs", Context.MODE_PRIVATE);
          mFlashMode = scanPrefs.getString("FlashModePref",
              mSupportedFlashModes.get(0));
        }

        parameters.setFlashMode(mFlashMode);
        mCamera.setParameters(parameters);
      }
    }
    return mFlashMode;
  }

  /**
   * Get the flash mode. This function should pretty much never fail. Unless setFlashMode has failed somehow and did
   * not fall back to the default one properly.
   *
   * @return The current flash mode, or NULL if the flash mode is not set properly for some reason.
   */
  public String getFlashMode() {
    return mFlashMode;
  }

  /*
   * Method used to check if continuous auto focus is supported
   */
  private void updateFocusModeSupported(Camera.Parameters parameters) {
    // Both flags are cleared first, so a camera that reports no focus modes disables tap focus and
    // continuous focus.
    mContinuousFocusSupported = false;
    mAutoFocusSupported = false;
    if (!isCameraAvailable()) {
      return;
    }

    List<String> supportedModes = parameters.getSupportedFocusModes();
    if (supportedModes == null)
      return;

    for (String mode : supportedModes) {
      if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
        mContinuousFocusSupported = true;
      } else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
        mAutoFocusSupported = true;
      }
    }
  }

  /**
   * Utility method to set focus mode to continuous.
   */
  public void setFocusModeToContinuous(Camera.Parameters parameters) {
    if (!mContinuousFocusSupported || !isCameraAvailable()) {
      return;
    }
    if (parameters == null) {
      parameters = mCamera.getParameters();
    }
    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    mCamera.setParameters(parameters);
  }

  /**
   * Utility method to set the focus mode to Auto. This state is a transient state and will switch back to the continuous
   * state.
   */
  public void setFocusModeToAuto(Camera.Parameters parameters) {
    if (!mAutoFocusSupported || !isCameraAvailable()) {
      return;
    }
    if (parameters == null) {
      parameters = mCamera.getParameters();
    }
    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    mCamera.setParameters(parameters);
  }

  /**
   * On draw the detected edges are drawn on top of the Surface View.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mDynamicEdgeArray != null && mShowLiveEdge) {
      updateEdgePath(mDynamicEdgeArray);
      canvas.drawPath(mEdgePath, mDetectedObjectPaint);
    }
  }


  /**
   * This call back function is called from the underlying camera preview when a new preview is available. The purpose
   * of this call back function is to get a copy of the buffer containing the next preview frame.
   */
  @Override
  public void onPreviewFrame(byte[] imageFrame, Camera camera) {
    if (!isCameraAvailable()) {
      return;
    }

    // Only one detection task runs at a time; frames that arrive while one is running are skipped.
    if (mLiveEdgeDetectionShim != null && !mEdgeDetectionInProgress) {
      mLiveEdgeDetectionTask = new EdgeDetectionAsyncTask(imageFrame.clone());
      mLiveEdgeDetectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // With setPreviewCallbackWithBuffer, frames are only delivered while a buffer is queued. The
    // buffer is returned once copied so the preview keeps flowing.
    mCamera.addCallbackBuffer(imageFrame);
  }

  private void updateEdgePath(PointF[] p) {
    mEdgePath.reset();
    // Expects at least four points and closes the shape back to the first corner.
    mEdgePath.moveTo(p[0].x, p[0].y);
    mEdgePath.lineTo(p[1].x, p[1].y);
    mEdgePath.lineTo(p[2].x, p[2].y);
    mEdgePath.lineTo(p[3].x, p[3].y);
    mEdgePath.lineTo(p[0].x, p[0].y);
  }

  /**
   * This method is called once the edge detection background task has found the edges. Once the new
   * boundaries are available they are now updated to {@link #mDynamicEdgeArray}
   * <p>
   * param p Array of points that represents the four points in the image
   */
  private void updateDynamicEdgeArray(PointF[] p) {
    mDynamicEdgeArray = p;
    showLiveBoundaryHint();
    invalidate();
  }

  /**
   * Returns true if the edges have been detected, false otherwise.
   */
  public boolean edgesDetected() {
    return mDynamicEdgeArray != null;
  }

  private void showLiveBoundaryHint() {
    if (!mShowLiveEdge) {
      return;
    }

    String message = null;
    Context context = getContext();
    switch (mLiveBoundaryHint) {
      case kLiveBoundaryHintHoldCameraStraight:
        message = context.getString(R.string.live_hint_hold_straight);
        break;
      case kLiveBoundaryHintMoveCloser:
        message = context.getString(R.string.live_hint_move_closer);
        break;
      case kLiveBoundaryHintReadyForCapture:
        message = context.getString(R.string.live_hint_ready_to_capture);
        break;
      default:
        break;

    }
    // The host context must be an Activity whose layout contains liveBoundaryHintText.
    TextView hintTextView = (TextView) ((Activity) getContext()).findViewById(R.id.liveBoundaryHintText);

    if (message != null) {
      // The background is only set when the hint is hidden, before it is shown again.
      if (!hintTextView.isShown()) {
        hintTextView.setBackground(getResources().getDrawable(R.drawable.review_image_indicator_background));
      }
      hintTextView.setText(message);
      Helper.animateWithFadeout(hintTextView);
    }
  }

  /**
   * Get the currently supported preview range and get the maximum frame rate supported. If the max fps and the
   * frame rate set in the camera environment is already completely set or if the max fps cannot be determined
   * then it remains unchanged.
   */
  private void setCameraPreviewParameters(Camera.Parameters parameters) {
    if (!isCameraAvailable()) {
      return;
    }

    int[] currentFpsRange = new int[2];
    parameters.getPreviewFpsRange(currentFpsRange);
    int curMinFramerate = currentFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
    int curMaxFramerate = currentFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
    int minFramerateToSet = curMinFramerate;
    int maxFramerateToSet = curMaxFramerate;
    List<int[]> supportedFramerates = parameters.getSupportedPreviewFpsRange();

    for (int[] fpsRange : supportedFramerates) {
      int minFpsSupported = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
      int maxFpsSupported = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];

      // Frame rates are in fps * 1000. The rule picks a range with a higher maximum, up to 30 fps,
      // and a higher minimum than the best found so far. For example, [7000, 15000] moves to a
      // supported [15000, 30000].
      if (maxFpsSupported > maxFramerateToSet &&
          maxFpsSupported <= (30 * 1000) &&
          minFpsSupported > minFramerateToSet) {
        minFramerateToSet = minFpsSupported;
        maxFramerateToSet = maxFpsSupported;
      }
    }

    // Only apply the new range when both bounds changed
    if ((minFramerateToSet != curMinFramerate) && (maxFramerateToSet != curMaxFramerate)) {
      parameters.setPreviewFpsRange(minFramerateToSet, maxFramerateToSet);
    }

    // Parameters are written even when the range is unchanged.
    mCamera.setParameters(parameters);
  }

  /**
   * getter for mCamera object, this method will return null if the camera is not in an available state
   */
  public Camera getCamera() {
    return mCamera;
  }

  /**
   * Check to see if camera has been acquired.
   *
   * @return True if acquired, false if not.
   */
  public boolean isCameraAvailable() {
    return (null != mCamera);
  }

  /**
   * @return Whether or not the camera preview has started
   */
  public boolean isCameraStarted() {
    return mCameraStarted;
  }

  /**
   * Method used to acquire the camera
   */
  private boolean acquireCamera() {
    if (isCameraPermissionGranted()) {
      try {
        // Any camera already held is released first, so only one Camera instance is ever open.
        releaseCamera();
        mCamera = Camera.open(0);
        if (isCameraAvailable()) {
          Camera.Parameters parameters = mCamera.getParameters();
          // The size lists are read here, and requestLayout makes onMeasure rerun with them.
          mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
          mSupportedPictureSizes = parameters.getSupportedPictureSizes();
          requestLayout();
          // Must run before setFocusModeToContinuous and the tap-focus code, which check the flags
          // it sets.
          updateFocusModeSupported(parameters);
          setCameraDisplayOrientation();
          setCameraPreviewParameters(parameters);
          updateFlashModeSupported(parameters);
          setFocusModeToContinuous(parameters);
          if (null != mCallback) {
            mCallback.onCameraAcquired();
          }
        }
      } catch (Exception e) {
        ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
        releaseCamera();
      }
      // SurfaceView skips onDraw by default. Turning that off lets the detected edge polygon be
      // drawn.
      setWillNotDraw(false);
    }

    return isCameraPermissionGranted() && isCameraAvailable();
  }

  /**
   * Method used to release the camera when the camera is not needed.
   */
  public void releaseCamera() {
    if (isCameraAvailable()) {
      try {
        // Detection is stopped before the preview so no task is still using frames from this
        // camera.
        cleanupEdgeDetection();
        mCamera.cancelAutoFocus();
        mCamera.stopPreview();
        mCamera.setPreviewCallbackWithBuffer(null);
      } catch (Exception e) {
        ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
      }
      // release() runs even if stopping the preview threw, so the camera is always freed.
      mCamera.release();
      mCamera = null;
      mCameraStarted = false;
    }
  }

  public void startCamera() {
    // Nothing can start until surfaceCreated has provided a holder.
    if (mSurfaceHolder == null) {
      return;
    }
    // An already-started camera is reopened so sizes and parameters are applied again from
    // scratch.
    if (isCameraStarted()) {
      releaseCamera();
    }

    if (!isCameraAvailable()) {
      acquireCamera();
    }

    if (isCameraAvailable()) {
      mSurfaceHolder.setFormat(mSurfaceFormat);
      startPreviewDisplay(mSurfaceHolder);
      mCameraStarted = true;
      resetEdgeDetection();
    }
  }

  public void cleanupEdgeDetection() {
    mLiveBoundaryHint = CameraCleanLiveEdgeDetectionAndroidShim.LiveBoundaryHint.kLiveBoundaryHintNone;
    mDynamicEdgeArray = null;

    // Ensure the live edge detection is terminated
    if (mLiveEdgeDetectionTask != null) {
      mLiveEdgeDetectionTask.cancel(true);
      mLiveEdgeDetectionTask = null;
    }

    // Destroy the live edge detection shim
    if (mLiveEdgeDetectionShim != null) {
      CameraCleanLiveEdgeDetectionAndroidShim shim = mLiveEdgeDetectionShim;
      mLiveEdgeDetectionShim = null;
      synchronized (shim) {
        shim.cleanup();
      }
    }

    invalidate();
  }

  /**
   * Initialize live corner detection algorithm and clear out any cached corners
   */
  public void resetEdgeDetection() {
    // Determine if the shim should be set up
    if (Helper.shouldDoLiveEdgeDetection(mScanConfiguration, getContext())) {
      // A fresh shim is built on every reset while live detection is enabled; the old one is
      // cleaned up.
      CameraCleanLiveEdgeDetectionAndroidShim oldShim = mLiveEdgeDetectionShim;
      mLiveEdgeDetectionShim = new CameraCleanLiveEdgeDetectionAndroidShim(0.1);
      if (oldShim != null) {
        synchronized (oldShim) {
          oldShim.cleanup();
        }
      }

      // Otherwise the shim should not exist
    } else if (mLiveEdgeDetectionShim != null) {
      cleanupEdgeDetection();
      return;
    }

    // Reset the shim
    if (mLiveEdgeDetectionShim != null) {
      mLiveEdgeDetectionShim.reset();
    }
    mDynamicEdgeArray = null;
    invalidate();
  }

  /**
   * Method used to set the rotation of the camera based on the orientation of the device.
   */
  private void setCameraDisplayOrientation() {
    if (!isCameraAvailable()) {
      return;
    }

    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(0, info);
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    int rotation = wm.getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }

    // The display rotation is subtracted from the sensor mounting angle. Sensor 90 with the
    // display at ROTATION_90 gives 0, and at ROTATION_0 it gives 90. Camera id 0 matches the one
    // opened in acquireCamera.
    mSensorOffset = (info.orientation - degrees + 360) % 360;
    mCamera.setDisplayOrientation(mSensorOffset);
  }

  /**
   * Method returns the size of the buffer needed to save the current image.
   */
  private int getDefaultDataSize(int width, int height) {
    Camera.Parameters params = mCamera.getParameters();
    int format = params.getPreviewFormat();
    // Find how many bytes is needed for each pixel
    double numBytes = Math.ceil(ImageFormat.getBitsPerPixel(format) / 8.0);
    // Using a video frame size finds the buffer size needed
    return (int) (width * height * numBytes);
  }

  /**
   *  Whenever the monitor is changed this function is called to set the size of the preview that will be displayed.
   */
  private void startPreviewDisplay(SurfaceHolder holder) {
    if (!isCameraAvailable()) {
      return;
    }

    try {
      Camera.Parameters parameters = mCamera.getParameters();
      Camera.Size previewSize;
      // Without a computed size, the camera's current preview size is used so the buffer still
      // matches the frames.
      if (mPreviewSize == null) {
        previewSize = parameters.getPreviewSize();
        ScanLog.d(LOG_TAG, "startPreviewDisplay encountered undefined mPreviewSize");
      } else {
        previewSize = mPreviewSize;
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        if (mPictureSize != null) {
          parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
        }
        requestLayout();
        mCamera.setParameters(parameters);
      }


      // The callback buffer must be at least the frame size, or frames are not delivered.
      int dataBufferSize = getDefaultDataSize(previewSize.width, previewSize.height);
      mCamera.addCallbackBuffer(new byte[dataBufferSize]);
      mCamera.setPreviewCallbackWithBuffer(this);
      // The display must be attached before startPreview.
      mCamera.setPreviewDisplay(holder);
      mCamera.startPreview();
      loadContinuousFocusAnimation();

    } catch (IOException e) {
      ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
    }

  }

  /**
   * Since continuous camera focus has been supported a set of call backs are registered that if there is a change in
   * focus the focus animation can be shown in the user interface.
   */
  private void loadContinuousFocusAnimation() {
    // AutoFocusMoveCallback exists from API level 16.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && mContinuousFocusSupported) {
      try {
        mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {

          @Override
          public void onAutoFocusMoving(boolean start, Camera camera) {
            // Ignore events from a camera that has been released or replaced.
            if (mCamera == null || !mCamera.equals(camera)) {
              return;
            }
            mInAutoFocus = start;
            if (mCallback != null && mInAutoFocus) {
              mCallback.ContinuousFocusAnimationCallbackCall();
            }
          }
        });
      } catch (Exception e) {
        ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
      }
    }
  }


  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    mSurfaceHolder = holder;
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    // Only the holder recorded in surfaceCreated is handled.
    if (mSurfaceHolder != surfaceHolder) {
      return;
    }

    // An unchanged surface with a live camera does not restart the camera.
    if (isCameraAvailable() &&
        mSurfaceWidth == width &&
        mSurfaceHeight == height &&
        mSurfaceFormat == format) {
      return;// we are already configured for this surface
    } else {
      mSurfaceWidth = width;
      mSurfaceHeight = height;
      mSurfaceFormat = format;
      startCamera();
      if (isCameraStarted()) {
        // After a successful start the capture screen clears its message and starts live edge
        // detection.
        CaptureActivity activity = (CaptureActivity) Helper.getActivityFromView(this);
        if (activity != null) {
          activity.showPreviewMessage(null);
          activity.updateMagicCleanIcon();
          activity.startLiveEdgeDetection();
        }
      }
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    if (mSurfaceHolder == surfaceHolder) {
      releaseCamera();
      mSurfaceHolder = null;
      // The stored size and format are zeroed so the next surfaceChanged always restarts the
      // camera.
      mSurfaceWidth = 0;
      mSurfaceHeight = 0;
      mSurfaceFormat = 0;
    }
  }

  /**
   * Helper method to calculate the optimum preview size
   */
  private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, double aspectRatio) {
    if (sizes == null) return null;

    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    double minDiffInLimits = Double.MAX_VALUE;
    // 1280 * 960 = 1,228,800 pixels. Sizes within this limit are preferred. The best size overall
    // is only used when none fits.
    final int camera_pixel_limmit = 1280 * 960; // 1.2 Megapixels
    Camera.Size optimalSizeInPixelsLimit = null;

    for (Camera.Size size : sizes) {
      double ratio = (double) size.height / size.width;
      // Change impact of similar ratio according to the resolution
      double diff = (size.width - w) * (size.width - w) + (size.height - h) * (size.height - h);
      double diff0 = diff + diff * Math.abs(ratio - aspectRatio) * 100;
      if (diff0 < minDiff) {
        optimalSize = size;
        minDiff = diff0;
      }

      final int cur_pixel_size = size.height * size.width;
      if (cur_pixel_size <= camera_pixel_limmit && diff0 < minDiffInLimits) {
        optimalSizeInPixelsLimit = size;
        minDiffInLimits = diff0;
      }
    }

    return optimalSizeInPixelsLimit != null ? optimalSizeInPixelsLimit : optimalSize;
  }

  /**
   * Help method to calculate the optimum picture size
   */
  private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double ratio, int minOptimalHeight) {
    if (sizes == null) return null;

    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    // For a target height of 2437 at ratio 0.75, the target width is round(2437 / 0.75) = 3249.
    int minOptimalWidth = (int) Math.round(minOptimalHeight / ratio);

    for (Camera.Size size : sizes) {
      double sizeRatio = (double) size.height / size.width;
      int widthDiff = size.width - minOptimalWidth;
      double diff = widthDiff * widthDiff;
      // Sizes larger than the target cost four times as much as smaller ones, so a small overshoot
      // still wins over a larger undershoot. 3264x2448 scores 15²*4 + 11²*4 = 1384, which beats
      // 3200x2400 at 49² + 37² = 3770.
      if (size.width > minOptimalWidth)
        diff *= 4;

      int heightDiff = size.height - minOptimalHeight;
      double diffY = heightDiff * heightDiff;
      if (size.height > minOptimalHeight)
        diffY *= 4;
      diff += diffY;

      // Ratio mismatch adds 10 times the ratio difference as a fraction of the distance score.
      diff += diff * Math.abs(sizeRatio - ratio) * 10;
      if (diff < minDiff) {
        optimalSize = size;
        minDiff = diff;
      }
    }

    return optimalSize;
  }

  /**
   * Async task that will do the edge detection on the image and return the detected edge. If cancelled the image no
   * longer be utilized.
   * The return type for this class is CCameraCleanLiveBoundaryOutput.
   */
  private class EdgeDetectionAsyncTask
      extends AsyncTask<Void, Void, CameraCleanLiveEdgeDetectionAndroidShim.CCameraCleanLiveBoundaryOutput> {
    // camera preview image.
    private byte[] mData;
    // array of edges.
    private PointF[] mCurrentEdgePoints;
    // number of corners that are relevant to AutoAdjust.
    private static final int NUMBER_OF_EDGES = 4;
    /**
     * Read on the UI thread in onPreExecute, before the background work starts.
     */
    private int mPreviewFormat;
    private Camera.Size mFrameSize;

    EdgeDetectionAsyncTask(byte[] data) {
      this.mData = data;
    }

    @Override
    protected void onPreExecute() {
      // Set on the UI thread before the background work, so onPreviewFrame starts no second task.
      mEdgeDetectionInProgress = true;
      Camera.Parameters parameters = mCamera.getParameters();
      mPreviewFormat = parameters.getPreviewFormat();
      mFrameSize = parameters.getPreviewSize();

      super.onPreExecute();
    }

    @Override
    protected CameraCleanLiveEdgeDetectionAndroidShim.CCameraCleanLiveBoundaryOutput doInBackground(Void... data) {
      if (isCancelled()) {
        return null;
      }

      // The priority is restored at the end because pool threads are reused by other tasks.
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      CameraCleanLiveEdgeDetectionAndroidShim.CCameraCleanLiveBoundaryOutput liveBoundaryOutput = null;

      final long yuvStart = System.currentTimeMillis();
      final Bitmap bitmap = getBitmapFromYuvArray(mData);
      final long yuvMillis = System.currentTimeMillis() - yuvStart;
      ScanLog.d("TIME", "getBitmapFromYuvArray: " + yuvMillis);

      if (bitmap != null) {
        CameraCleanLiveEdgeDetectionAndroidShim.CCameraCleanLiveBoundaryOutput boundaryOutput =
            new CameraCleanLiveEdgeDetectionAndroidShim.CCameraCleanLiveBoundaryOutput();
        final CameraCleanLiveEdgeDetectionAndroidShim shim = mLiveEdgeDetectionShim;
        if (shim != null) {
          synchronized (shim) {
            // send the bitmap to camera clean for edge detection, unless the shim has been cleaned up.
            final long cornersStart = System.currentTimeMillis();
            final boolean gotCorners = shim == mLiveEdgeDetectionShim && shim.getLiveCorners(bitmap, boundaryOutput);
            final long cornersMillis = System.currentTimeMillis() - cornersStart;
            ScanLog.d("TIME", "getLiveCorners: " + cornersMillis);
            if (gotCorners) {
              liveBoundaryOutput = boundaryOutput;
            }
          }
        }
      }

      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      return liveBoundaryOutput;
    }

    @Override
    protected void onPostExecute(CameraCleanLiveEdgeDetectionAndroidShim.CCameraCleanLiveBoundaryOutput output) {
      // With no result, the corners and hint are cleared so stale edges are not drawn.
      if (output != null) {
        // Grab the detected corners
        if (output.mCornersInfo != null) {
          mCurrentEdgePoints = output.mCornersInfo.getClonedPoints();
        } else {
          mCurrentEdgePoints = null;
        }

        mLiveBoundaryHint = output.mLiveBoundaryHint;
      } else {
        mCurrentEdgePoints = null;
        mLiveBoundaryHint = CameraCleanLiveEdgeDetectionAndroidShim.LiveBoundaryHint.kLiveBoundaryHintNone;
      }

      PointF[] detectionPoints = mCurrentEdgePoints;
      if (detectionPoints != null) {
        detectionPoints = scalePointsToSurface(detectionPoints);
      }

      // Update the live edge array here
      updateDynamicEdgeArray(detectionPoints);
      super.onPostExecute(output);
      // The flag is cleared only after the new edges are published, so the next frame can start
      // detection.
      mEdgeDetectionInProgress = false;
    }

    @Override
    protected void onCancelled() {
      // A cancelled task gets onCancelled instead of onPostExecute. The flag must be cleared here
      // too, or detection would never restart.
      mEdgeDetectionInProgress = false;
      return;
    }

    private PointF[] scalePointsToSurface(PointF[] point) {
      PointF[] pointToReturn = new PointF[NUMBER_OF_EDGES];
      for (int i = 0; i < pointToReturn.length; i++) {
        // Corners are treated as fractions of the image and mapped to surface pixels, truncated to
        // whole pixels. For example, 0.5 on a 1080-wide surface gives 540.
        pointToReturn[i] = new PointF((int) (point[i].x * mSurfaceWidth), (int) (point[i].y * mSurfaceHeight));
      }
      return pointToReturn;
    }


    private Bitmap getBitmapFromYuvArray(byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Uses the preview size read from the camera in onPreExecute, which matches the frame in the buffer.
      YuvImage yuvImage = new YuvImage(data, mPreviewFormat, mFrameSize.width, mFrameSize.height, null);
      yuvImage.compressToJpeg(new Rect(0, 0, mFrameSize.width, mFrameSize.height), 50, out);
      byte[] imageBytes = out.toByteArray();
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

      Matrix matrix = new Matrix();
      // The bitmap is turned to display orientation so the detected corners line up with the
      // on-screen preview.
      matrix.postRotate(mSensorOffset);
      Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,
          0, 0, bitmap.getWidth(), bitmap.getHeight(),
          matrix, true);

      return rotatedBitmap;
    }
  }
}
