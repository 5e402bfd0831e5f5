/*
 * Supplies this app's values for the attributes of a shared analytics base class and keeps one
 * process-wide instance. Each protected override reads account, build, locale, network or display
 * state at the moment it is called. trackAction joins optional categories into one colon-separated
 * event name before handing it to trackEvent.
 */
package com.adobe.reader.analytics;

import android.content.res.Configuration;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.pdfviewer.PVApp;
import com.adobe.reader.BuildConfig;
import com.adobe.reader.services.auth.ARServicesAccount;

import java.util.Locale;

/**
 * The app's analytics: the attributes of every event come from the app's own state.
 */
public class ARDCMAnalytics extends DCMAnalytics
{
    private static ARDCMAnalytics sInstance;

    /**
     * Synchronized so that two threads making the first call at once still create only one
     * instance.
     */
    public static synchronized ARDCMAnalytics getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ARDCMAnalytics();
        }
        return sInstance;
    }

    /**
     * Tracks "primary:secondary:action", leaving out a null category.
     */
    public void trackAction(String action, String primaryCategory, String secondaryCategory)
    {
        // Example: ("open", "viewer", null) gives "viewer:open"; with both categories null the
        // event is just the action.
        String event = (primaryCategory != null) ? primaryCategory + ":" : "";
        event += (secondaryCategory != null) ? secondaryCategory + ":" : "";
        trackEvent(event + action);
    }

    /** The signed-in user's id; null while signed out. */
    @Override
    protected String getAdobeGUID()
    {
        return ARServicesAccount.getInstance().getUserID();
    }

    @Override
    protected String getAuthenticationStatus()
    {
        return ARServicesAccount.getInstance().isSignedIn() ? "Signed In" : "Signed Out";
    }

    @Override
    protected String getProductVersion()
    {
        return PVApp.getVersionName();
    }

    @Override
    protected String getBuildVariant()
    {
        return BuildConfig.FLAVOR;
    }

    @Override
    protected String getCurrentLocale()
    {
        return Locale.getDefault().toString();
    }

    @Override
    protected String getNetworkStatus()
    {
        // Connectivity is checked on every call, so each event reports the state at that moment.
        return BBNetworkUtils.isNetworkAvailable(PVApp.getAppContext()) ? "Online" : "Offline";
    }

    @Override
    protected String getSplitViewStatus()
    {
        return null;
    }

    @Override
    protected String getNightModeStatus()
    {
        // Masking uiMode keeps only the night bits; an undefined night setting also reports "Night
        // Mode Off".
        int nightMode = PVApp.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? "Night Mode On" : "Night Mode Off";
    }
}
