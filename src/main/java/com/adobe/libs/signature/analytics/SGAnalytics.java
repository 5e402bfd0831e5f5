package com.adobe.libs.signature.analytics;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.signature.SGContext;

import java.util.HashMap;

/**
 * Builds analytics event names as "category:subcategory:action" and sends them through the helper
 * held by SGContext.
 */
public class SGAnalytics {
     //Signature category
    public static final String SIGNATURE = "Signature";

    public static final String PROP_SIGNATURE_TYPE = "adb.event.eventInfo.signatureType";

    public static final String SIGNATURE_TYPE_IMAGE = "Image";

    public static final String SAVE_SWITCH_TOGGLED = "Save Switch Toggled";

    private static final String SAVE_SIGNATURE_ENABLED = "Enabled";

    private static final String SAVE_SIGNATURE_DISABLED = "Disabled";

    private static final String PROP_SAVE_SIGNATURE_SWITCH_TOGGLE = "adb.event.eventInfo.saveSignatureSwitchToggle";

    public static final String CLEARED = "Cleared";

    public static final String CREATED = "Created";

    /**
     * Tracks when the user tries to launch camera
     */
    public static final String CAMERA_BUTTON_TAPPED = "Camera Button Tapped";

    /**
     * Tracks when the user tries to launch image gallery/browser
     */
    public static final String GALLERY_BUTTON_TAPPED = "Gallery Button Tapped";


    /**
     * This is overwritten by every trackAction call, so it only holds the last helper fetched.
     */
    private DCMAnalytics mAnalyticsHelper;

    public SGAnalytics() {
    }

    /**
     * Tracks state when 'Save signature' toggle is toggled
     */
    public void trackSaveSignatureSwitchToggle(boolean enabled) {
        HashMap<String, Object> analyticData = new HashMap<String, Object>();
        // The toggle's new state is sent as the literal "Enabled" or "Disabled", not as a boolean.
        analyticData.put(PROP_SAVE_SIGNATURE_SWITCH_TOGGLE,
                (enabled ? SAVE_SIGNATURE_ENABLED : SAVE_SIGNATURE_DISABLED));
        trackAction(SAVE_SWITCH_TOGGLED, SIGNATURE, null, analyticData, false);
    }

    /**
     * Tracks state when 'signature is created'
     */
    public void trackSignatureCreated(String signatureType_) {
        HashMap<String, Object> analyticData = new HashMap<String, Object>();
        // The type is passed through unchanged, for example SIGNATURE_TYPE_IMAGE. A null type is
        // stored as a null value under the key.
        analyticData.put(SGAnalytics.PROP_SIGNATURE_TYPE, signatureType_);

        trackAction(CREATED, SIGNATURE, null, analyticData, false);
    }

    /**
     * Tracks an action based on the specified parameters
     *
     * @param action            action to be tracked
     * @param primaryCategory   a category with which the action should be tracked
     * @param secondaryCategory another category with which the action should be tracked
     * @param info              a map for the additional info that this action should be tracked with
     * @param disableSampling   whether sampling for this action should be disabled
     */
    public void trackAction(String action, String primaryCategory, String secondaryCategory, HashMap<String, Object> info, boolean disableSampling) {
        // Get the helper object for reporting actions
        mAnalyticsHelper = SGContext.getInstance().getAnalyticsHelper();

        if (mAnalyticsHelper != null) {
            // Report the current action
            String actionAnalytic = (primaryCategory != null) ? primaryCategory + ":" : "";
            actionAnalytic += (secondaryCategory != null) ? secondaryCategory + ":" : "";
            actionAnalytic += action;

            mAnalyticsHelper.trackEvent(actionAnalytic, info);
        }
    }


}
