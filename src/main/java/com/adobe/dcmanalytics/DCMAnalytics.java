/*
 * Wraps the Adobe Mobile SDK's Config and Analytics calls behind a user opt-in flag, which is kept
 * in a private SharedPreferences file and mirrored in an in-memory cache. initialize must run
 * first. It sets the SDK context and writes the flag as true when it is absent. If the stored flag
 * is false, it moves the SDK out of opt-in. It then registers a listener, so later writes through
 * setUserOptInStatus update both the cache and the SDK privacy status. Tracking and lifecycle
 * calls forward to the SDK only while the cache is true. trackEvent and trackTimedEventStart first
 * add the event name and the subclass-supplied attributes to the context data.
 */
package com.adobe.dcmanalytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.accessibility.AccessibilityManager;

import com.adobe.libs.buildingblocks.utils.BBSharedPreferencesUtils;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the per-event attributes through the abstract getters; any getter may return
 * null to leave its key out of the context data.
 */
public abstract class DCMAnalytics
{
    private static final String USER_OPT_IN_STATUS_SHARED_PREFERENCES = "com.adobe.dcmanalytics.useroptinstatus";
    private static final String USER_OPT_IN_STATUS_PREFERENCE = "useroptinstatus";

    private static final String USER_OPT_IN = "User Opt-In";
    private static final String USER_OPT_OUT = "User Opt-Out";

    private static final String TALKBACK_OFF = "TalkBack Off";
    private static final String TALKBACK_ON = "TalkBack On";

    private static final String EVENT_NAME = "adb.event.context.eventname";
    private static final String ADOBE_GUID = "adb.user.attribute.adobeguid";
    private static final String AUTHENTICATION_STATUS = "adb.user.attribute.authenticationstatus";
    private static final String PRODUCT_VERSION = "adb.client.attribute.productversion";
    private static final String BUILD_VARIANT = "adb.client.attribute.buildvariant";
    private static final String CURRENT_LOCALE = "adb.os.attribute.currentlocale";
    private static final String ACCESSIBILITY_STATUS = "adb.os.attribute.accessibilitystatus";
    private static final String NETWORK_STATUS = "adb.os.attribute.networkstatus";
    private static final String SPLIT_VIEW_STATUS = "adb.os.attribute.splitviewstatus";
    private static final String NIGHT_MODE_STATUS = "adb.os.attribute.nightmodestatus";

    /**
     * Set only by initialize; setUserOptInStatus, getUserOptInStatus and every trackEvent path
     * dereference it, so calling them before initialize throws a NullPointerException.
     */
    private Context mContext;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that calls
     * initialize; that thread must have one.
     */
    private Handler mHandler;
    private Runnable mPrivacyStatusOptOutRunnable;

    /**
     * Gate read by every tracking and lifecycle-collection call; only initialize and the
     * preference listener write it.
     */
    private boolean mUserOptInStatusCache;

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly; without this
     * reference the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mUserOptInStatusSharePreferenceListener;

    public void initialize(@NonNull final Context context, String ADBJSONConfigFile)
    {
        Config.setContext(context);

        mContext = context;

        final SharedPreferences userOptInStatusSharedPreferences = mContext.getSharedPreferences(USER_OPT_IN_STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // On first run the flag defaults to opted in and is written back, so later reads and
        // getUserOptInStatus agree with the cache.
        if (!userOptInStatusSharedPreferences.contains(USER_OPT_IN_STATUS_PREFERENCE))
        {
            BBSharedPreferencesUtils.putBoolean(userOptInStatusSharedPreferences, USER_OPT_IN_STATUS_PREFERENCE, true);

            mUserOptInStatusCache = true;
        }
        else
        {
            mUserOptInStatusCache = userOptInStatusSharedPreferences.getBoolean(USER_OPT_IN_STATUS_PREFERENCE, false);
        }

        // Only an SDK status of opt-in is switched to opt-out; any other SDK status is left as it
        // is.
        if (!mUserOptInStatusCache && Config.getPrivacyStatus().equals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN))
        {
            Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        }

        mHandler = new Handler();

        // A single shared instance, so a later opt-in can cancel a pending delayed opt-out through
        // removeCallbacks.
        mPrivacyStatusOptOutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
            }
        };

        mUserOptInStatusSharePreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
            {
                // The listener fires for any key in this preferences file; only the opt-in flag is
                // handled.
                if (USER_OPT_IN_STATUS_PREFERENCE.equals(key))
                {
                    // write to cache instead of calling getUserOptInStatus() every time.
                    Boolean currentUserOptInStatus = prefs.getBoolean(key, false);

                    // The cache is set before trackEvent so the opt-in event itself passes the
                    // gate. Removing the pending runnable stops an earlier opt-out from overriding
                    // this opt-in. For example, after an opt-out followed by an opt-in 2 seconds
                    // later, the SDK stays opted in.
                    if (currentUserOptInStatus)
                    {
                        mUserOptInStatusCache = true;

                        mHandler.removeCallbacks(mPrivacyStatusOptOutRunnable);

                        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);

                        trackEvent(USER_OPT_IN);
                    }
                    else
                    {
                        // The event is tracked while the cache is still true; clearing the cache
                        // first would drop the opt-out event at the gate.
                        trackEvent(USER_OPT_OUT);

                        mUserOptInStatusCache = false;

                        // opt out of the SDK only after the opt-out event has had time to be sent
                        mHandler.postDelayed(mPrivacyStatusOptOutRunnable, 5000);
                    }
                }
            }
        };

        // Registered only after the first-run default is written, so that write does not fire an
        // opt-in event.
        userOptInStatusSharedPreferences.registerOnSharedPreferenceChangeListener(mUserOptInStatusSharePreferenceListener);

        // With no file name, no override stream is passed to the SDK.
        if (ADBJSONConfigFile != null)
        {
            InputStream configInput = null;

            try
            {
                // The name is resolved inside the app's assets; an IOException here is ignored and
                // initialize returns normally.
                configInput = context.getAssets().open(ADBJSONConfigFile);

                Config.overrideConfigStream(configInput);
            }
            catch (IOException e) {}
        }
    }

    public void initialize(Context context)
    {
        initialize(context, null);
    }

    /**
     * Only writes the preference; the listener registered in initialize reacts to the change by
     * updating the cache and the SDK privacy status.
     */
    public void setUserOptInStatus(boolean status)
    {
        SharedPreferences userOptInStatusSharedPreferences = mContext.getSharedPreferences(USER_OPT_IN_STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        BBSharedPreferencesUtils.putBoolean(userOptInStatusSharedPreferences, USER_OPT_IN_STATUS_PREFERENCE, status);
    }

    /**
     * Reads storage rather than the cache; the false default applies only if the key is absent,
     * which initialize prevents.
     */
    public boolean getUserOptInStatus()
    {
        SharedPreferences userOptInStatusSharedPreferences = mContext.getSharedPreferences(USER_OPT_IN_STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        return userOptInStatusSharedPreferences.getBoolean(USER_OPT_IN_STATUS_PREFERENCE, false);
    }

    public void setDebugLogging(boolean debugLogging)
    {
        Config.setDebugLogging(debugLogging);
    }


    public void collectLifecycleData(Activity activity)
    {
        collectLifecycleData(activity, null);
    }

    /**
     * Nothing is collected while the user is opted out.
     */
    public void collectLifecycleData(Activity activity, Map<String,Object> contextData)
    {
        if (mUserOptInStatusCache)
        {
            Config.collectLifecycleData(activity, contextData);
        }
    }

    /**
     * Not gated, so a pause is forwarded even while the user is opted out.
     */
    public void pauseCollectingLifecycleData()
    {
        Config.pauseCollectingLifecycleData();
    }

    public void trackEvent(String event)
    {
        trackEvent(event, null);
    }

    /**
     * The caller's map is modified in place. The common attributes are gathered even when the gate
     * then blocks the send. For example, trackEvent("Open") builds a map holding the event name
     * "Open", the accessibility status and any non-null subclass attributes.
     */
    public void trackEvent(String event, HashMap<String, Object> contextData)
    {
        if (contextData == null)
        {
            contextData = new HashMap<>();
        }

        // Replaces any value the caller put under the event-name key.
        contextData.put(EVENT_NAME, event);

        addCommonContextData(contextData);

        if (mUserOptInStatusCache)
        {
            Analytics.trackAction(event, contextData);
        }
    }

    public void trackTimedEventStart(String event, HashMap<String, Object> contextData)
    {
        if (contextData == null)
        {
            contextData = new HashMap<>();
        }

        contextData.put(EVENT_NAME, event);

        addCommonContextData(contextData);

        if (mUserOptInStatusCache)
        {
            Analytics.trackTimedActionStart(event, contextData);
        }
    }

    /**
     * Unlike the start call, the event name and common attributes are not added; the map goes to
     * the SDK unchanged.
     */
    public void trackTimedEventUpdate(String event, HashMap<String, Object> contextData)
    {
        if (mUserOptInStatusCache)
        {
            Analytics.trackTimedActionUpdate(event, contextData);
        }
    }

    public void trackTimedEventEnd(String event, Analytics.TimedActionBlock<Boolean> logic)
    {
        if (mUserOptInStatusCache)
        {
            Analytics.trackTimedActionEnd(event, logic);
        }
    }


    /**
     * Calls each getter once per event and adds only non-null values. The accessibility status is
     * never null, so its key is always present.
     */
    private void addCommonContextData(HashMap<String, Object> contextData)
    {
        String adobeGUID = getAdobeGUID();

        if (adobeGUID != null)
        {
            contextData.put(ADOBE_GUID, adobeGUID);
        }

        String authenticationStatus = getAuthenticationStatus();

        if (authenticationStatus != null)
        {
            contextData.put(AUTHENTICATION_STATUS, authenticationStatus);
        }

        String productVersion = getProductVersion();

        if (productVersion != null)
        {
            contextData.put(PRODUCT_VERSION, productVersion);
        }

        String buildVariant = getBuildVariant();

        if (buildVariant != null)
        {
            contextData.put(BUILD_VARIANT, buildVariant);
        }

        String currentLocale = getCurrentLocale();

        if (currentLocale != null)
        {
            contextData.put(CURRENT_LOCALE, currentLocale);
        }

        String accessibilityStatus = getAccessibilityStatus();

        if (accessibilityStatus != null)
        {
            contextData.put(ACCESSIBILITY_STATUS, accessibilityStatus);
        }

        String networkStatus = getNetworkStatus();

        if (networkStatus != null)
        {
            contextData.put(NETWORK_STATUS, networkStatus);
        }

        String splitViewStatus = getSplitViewStatus();

        if (splitViewStatus != null)
        {
            contextData.put(SPLIT_VIEW_STATUS, splitViewStatus);
        }

        String nightModeStatus = getNightModeStatus();

        if (nightModeStatus != null)
        {
            contextData.put(NIGHT_MODE_STATUS, nightModeStatus);
        }
    }

    private String getAccessibilityStatus()
    {
        AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // isEnabled is true when any accessibility service is enabled, and any such service yields
        // the TalkBack On label.
        return accessibilityManager.isEnabled() ? TALKBACK_ON : TALKBACK_OFF;
    }

    /**
     * Each getter is called on every tracked or timed-start event; returning null omits that
     * attribute.
     */
    protected abstract String getAdobeGUID();

    protected abstract String getAuthenticationStatus();

    protected abstract String getProductVersion();

    protected abstract String getBuildVariant();

    protected abstract String getCurrentLocale();

    protected abstract String getNetworkStatus();

    protected abstract String getSplitViewStatus();

    protected abstract String getNightModeStatus();
}
