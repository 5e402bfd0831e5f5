/*
 * Sends scan-flow analytics events through one shared DCMAnalytics sink. getInstance lazily
 * creates a single wrapper, and setSharedAnalytics installs the sink in static state. Each
 * trackAction overload builds a colon-joined event name with buildEvent and forwards it, with
 * optional context data, only while a sink is set. Until then, or after the sink is cleared with
 * null, every call is silently dropped. The trackCapture, trackOperation, trackWorkflow and
 * trackLifecycle helpers fix the primary category to "DCMScan" and choose the secondary category.
 */
package com.adobe.dcmscan.analytics;

import android.text.TextUtils;

import com.adobe.dcmanalytics.DCMAnalytics;

import java.util.HashMap;

/**
 * A wrapper class to send analytics
 */
public final class DCMScanAnalytics {

    /**
     * Created on the first getInstance call, not at class load.
     */
    private static DCMScanAnalytics sInstance = null;
    /**
     * Static so every caller shares the same sink; it stays null until setSharedAnalytics is
     * called, and each track method checks it first.
     */
    private static DCMAnalytics sSharedAnalyticsInstance = null;

    /**
     * Synchronized so two threads calling this at the same time cannot each create their own
     * instance.
     */
    public synchronized static DCMScanAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new DCMScanAnalytics();
        }
        return sInstance;
    }

    /**
     * Replaces the sink for all later calls; passing null turns tracking back into a no-op.
     */
    public static synchronized void setSharedAnalytics(DCMAnalytics analytics) {
        sSharedAnalyticsInstance = analytics;
    }

    public static final String PRIMARY_CATEGORY = "DCMScan";
    public static final String SECONDARY_CATEGORY_LIFECYCLE = "Lifecycle";
    public static final String SECONDARY_CATEGORY_OPERATION = "Operation";
    public static final String SECONDARY_CATEGORY_WORKFLOW = "Workflow";
    public static final String SECONDARY_CATEGORY_CLEAN = "Clean";
    public static final String SECONDARY_CATEGORY_CAPTURE = "Capture";

    public static final String ACTION_START = "Start";
    public static final String ACTION_CAMERA = "Camera";
    public static final String ACTION_ADD_FROM_CAMERA = "Add from Camera";
    public static final String ACTION_LIBRARY = "Library";
    public static final String ACTION_ADD_FROM_LIBRARY = "Add from Library";
    public static final String ACTION_DELETE = "Delete";
    public static final String ACTION_ROTATE = "Rotate";
    public static final String ACTION_MANUAL_CLEAN = "ManualClean";
    public static final String ACTION_CROP = "Crop";
    public static final String ACTION_RENAME = "Rename";
    public static final String ACTION_REORDER = "Reorder";
    public static final String ACTION_REORDER_STARTED = "Reorder Started";
    public static final String ACTION_CROP_STARTED = "Crop Started";
    public static final String ACTION_SAVE_TO_DC = "Save to DC";
    public static final String ACTION_SAVE_TO_DC_STARTED = "Save to DC Started";
    public static final String ACTION_SHARE_MENU = "Share Menu";
    public static final String ACTION_SHARE_MENU_STARTED = "Share Menu Started";
    public static final String ACTION_CANCEL = "Cancel";
    public static final String ACTION_DONE = "Done";
    public static final String ACTION_ERROR = "Error";
    public static final String ACTION_RESTART = "Restart";
    public static final String ACTION_SAVE = "Save";
    public static final String ACTION_REVIEW = "Review";

    public static final String ACTION_CROP_FAILURE = "MC Crop Failed";
    public static final String ACTION_CLEAN_FAILURE = "MC Clean Failed";

    /**
     * Keys for the contextData map passed to the four-argument trackAction.
     */
    public static final String ATTRIBUTE_SAVE_PAGES = "adb.event.context.dcmscan.pages";
    public static final String ATTRIBUTE_MANUAL_CLEAN_OPTION = "adb.event.context.dcmscan.cleanOption";
    public static final String ATTRIBUTE_CAMERA_FLASH = "adb.event.context.dcmscan.flash";
    public static final String ATTRIBUTE_CAMERA_EDGES_DETECTED = "adb.event.context.dcmscan.edges_detected";
    public static final String ATTRIBUTE_CAMERA_RESOLUTION_WIDTH = "adb.event.context.dcmscan.resolution_width";
    public static final String ATTRIBUTE_CAMERA_RESOLUTION_HEIGHT = "adb.event.context.dcmscan.resolution_height";
    public static final String ATTRIBUTE_CAMERA_ZOOM = "adb.event.context.dcmscan.zoom";
    public static final String ATTRIBUTE_CAMERA_LIVE_EDGE = "adb.event.context.dcmscan.live_edge";
    public static final String ATTRIBUTE_CAMERA_IMAGE_CLEANED = "adb.event.context.dcmscan.image_cleaned";
    public static final String ATTRIBUTE_CAMERA_ORIENTATION = "adb.event.context.dcmscan.orientation";

    /**
     * Values used with the attribute keys above, such as the clean option or flash state.
     */
    public static final String VALUE_ORIGINAL = "original";
    public static final String VALUE_GRAY_SCALE = "grayScale";
    public static final String VALUE_AUTO = "auto";
    public static final String VALUE_WHITE_BOARD = "whiteBoard";
    public static final String VALUE_AUTO_COLOR = "autoColor";
    public static final String VALUE_ON = "on";
    public static final String VALUE_OFF = "off";
    public static final String VALUE_LANDSCAPE = "landscape";
    public static final String VALUE_PORTRAIT = "portrait";
    public static final String VALUE_YES = "yes";
    public static final String VALUE_NO = "no";

    /**
     * Track an analytics action with specific primary and secondary categories
     *
     * @param action    a specific request for some operation to be performed
     * @param contextData   A HashMap of all attributes
     */
    public void trackAction(String action, String primaryCategory, String secondaryCategory, HashMap<String, Object> contextData) {
        // contextData is forwarded as given, so a null map is handed to trackEvent unchanged.
        if (sSharedAnalyticsInstance != null) {
            sSharedAnalyticsInstance.trackEvent(buildEvent(action, primaryCategory, secondaryCategory), contextData);
        }
    }

    /**
     * Track an analytics action with specific primary and secondary categories
     *
     * @param action    a specific request for some operation to be performed
     */
    public void trackAction(String action, String primaryCategory, String secondaryCategory) {
        if (sSharedAnalyticsInstance != null) {
            // Same as the overload above, but always sends null context data.
            sSharedAnalyticsInstance.trackEvent(buildEvent(action, primaryCategory, secondaryCategory), null);
        }
    }

    /**
     * For example, trackCapture(ACTION_CAMERA) sends the event "DCMScan:Capture:Camera".
     */
    public void trackCapture(String action) {
        trackAction(action, PRIMARY_CATEGORY, SECONDARY_CATEGORY_CAPTURE);
    }

    public void trackOperation(String action) {
        trackAction(action, PRIMARY_CATEGORY, SECONDARY_CATEGORY_OPERATION);
    }

    public void trackWorkflow(String action) {
        trackAction(action, PRIMARY_CATEGORY, SECONDARY_CATEGORY_WORKFLOW);
    }

    public void trackLifecycle(String action) {
        trackAction(action, PRIMARY_CATEGORY, SECONDARY_CATEGORY_LIFECYCLE);
    }

    /**
     * Joins primary category, secondary category and action in that order with ":", skipping null
     * or empty parts; for example, ("Done", "DCMScan", "") gives "DCMScan:Done", and all three
     * empty gives "".
     */
    private String buildEvent(String action, String primaryCategory, String secondaryCategory) {
        String event = new String();

        if (!TextUtils.isEmpty(primaryCategory))
            event += primaryCategory;

        if (!TextUtils.isEmpty(secondaryCategory)) {
            // The separator is added only when something already precedes it, so a missing primary
            // category never leaves a leading colon.
            if (!TextUtils.isEmpty(event))
                event += ":";

            event += secondaryCategory;
        }

        if (!TextUtils.isEmpty(action)) {
            if (!TextUtils.isEmpty(event))
                event += ":";

            event += action;
        }

        return event;
    }
}
