/*
 * String constants shared by analytics reporting for sign-in, marketing-page and in-app purchase
 * flows. The PROP_ entries are dotted context-data keys. The other strings are the labels or event
 * names reported with them, so any code that emits or matches an event must use these literals
 * verbatim.
 */
package com.adobe.libs.services.utils;

public final class SVAnalyticsConstants {
    //All labels/names/events here should be Title Case. Instead of "OnDeviceEnabled" use "On Device Enabled".

    //generic context keys
    public static final String CONTEXT_KEY_SERVICE_TYPE = "serviceType";

    //Adobe Sign-In
    public static final String PROP_SUSI_FAILURE = "adb.event.context.susifailure";
    /**
     * Unlike PROP_SUSI_FAILURE, which is an event-context key, this key sits under a
     * user-attribute path, so the sign-in source is filed as a property of the user rather than of
     * one event.
     */
    public static final String PROP_SUSI_SOURCE = "adb.user.attribute.susisource";
    public static final String SIGN_IN = "Sign-In";
    public static final String SIGN_UP = "Sign-Up";
    public static final String INTERNAL = "Internal";
    public static final String EXTERNAL_SEND = "External Send";
    public static final String EXTERNAL_VIEW = "External View";
    public static final String MOBILE_LINK = "Mobile Link";
    public static final String SUSI = "SUSI";
    public static final String ADOBE_SIGN_IN_SUCCESS = "Adobe Sign-In Success";
    public static final String ADOBE_SIGN_IN_BUTTON_TAPPED = "Adobe Sign-In Button Tapped";
    public static final String ADOBE_SIGN_IN_FAILURE = "Adobe Sign-In Failure";
    public static final String ADOBE_SIGN_UP_BUTTON_TAPPED = "Adobe Sign-Up Button Tapped";
    public static final String FACEBOOK_SIGN_IN_SUCCESS = "Facebook Sign-In Success";
    public static final String FACEBOOK_SIGN_IN_BUTTON_TAPPED = "Facebook Sign-In Button Tapped";
    public static final String FACEBOOK_SIGN_IN_FAILURE = "Facebook Sign-In Failure";
    public static final String GOOGLE_SIGN_IN_SUCCESS = "Google Sign-In Success";
    public static final String GOOGLE_SIGN_IN_BUTTON_TAPPED = "Google Sign-In Button Tapped";
    public static final String GOOGLE_SIGN_IN_FAILURE = "Google Sign-In Failure";

    //marketing page variables
    public static final String PROP_SERVICE_MARKETING_PAGE_ACTION = "adb.event.eventInfo.marketingPageAction";
    /**
     * Only one key, PROP_SERVICE_MARKETING_PAGE_ACTION, is defined in this group, and the plain
     * strings that follow are not tied to it by any code here.
     */
    public static final String GET_STARTED = "Get Started";
    public static final String DOCUMENT_CLOUD = "Document Cloud";
    public static final String ACROBAT_PRO = "Acrobat Pro";
    public static final String EXPORT_PDF = "Export PDF";
    public static final String CREATE_PDF = "Create PDF";
    public static final String SIGN_OUT_SUCCESS = "Sign-Out Success";
    public static final String ENABLED_AT_SIGN_IN = "Enabled at Sign-In";

    //marketing page events
    public static final String SERVICE_MARKETING_PAGE_SIGNUP_TAPPED = "Service Marketing Page Sign Up Tapped";
    public static final String SERVICE_MARKETING_PAGE_LOGIN_SUCCESS = "Service Marketing Page Login Success";
    public static final String SERVICE_MARKETING_PAGE_LOGOUT_SUCCESS = "Service Marketing Page Logout Success";

    //inapp purchase events
    public static final String IN_APP_PURCHASE_CANCEL = "In-App Purchase Cancel";
    public static final String IN_APP_PURCHASE_SUCCESS = "In-App Purchase Success";
    public static final String IN_APP_PURCHASE_SUBSCRIBE_TAPPED = "In-App Purchase Subscribe Tapped";
    public static final String IN_APP_PURCHASE_STARTED = "In-App Purchase Started";
    /**
     * The failure reason is written into the literal after a colon, and nothing here builds such
     * names from a variable reason, so each further failure reason needs its own constant.
     */
    public static final String IN_APP_PURCHASE_FAILURE_UNKNOWN = "In-App Purchase Failure:Unknown";
    public static final String IN_APP_PURCHASE_SERVICE_ALREADY_PURCHASED = "In-App Purchase Service Already Purchased";

    public static final String MARKETING_PAGE_TAPPED_PURCHASE_NOT_AVAILABLE = "tapped - Purchase not available";

    //Error states
    public static final String LOGIN_ERROR = "login error";
    public static final String LOGIN_CANCELED = "login canceled";
}
