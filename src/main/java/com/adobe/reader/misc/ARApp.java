package com.adobe.reader.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.pdfviewer.PVApp;
import com.adobe.libs.signature.SGContext;
import com.adobe.reader.R;
import com.adobe.reader.analytics.ARDCMAnalytics;

import java.io.File;

/**
 * The application: sets up each library on start.
 */
public class ARApp extends PVApp
{
    private static final String APP_PREFERENCES = "com.adobe.reader.preferences";
    private static final String POLICY_UPDATE_SHOWN_PREFERENCE = "policyUpdateShown";

    @Override
    public void onCreateRAW()
    {
        super.onCreateRAW();
        ARDCMAnalytics.getInstance().initialize(this);
        SGContext.register(this, ARDCMAnalytics.getInstance(), getString(R.string.app_name), ARFileProvider.AUTHORITY);
        CNContext.register(this, new ARConnectorClientHandler(this));
    }

    @Override
    protected String getDefaultCacheDir()
    {
        return new File(getFilesDir(), "cache").getAbsolutePath();
    }

    public static boolean getPolicyUpdateShownPreference()
    {
        return getAppPreferences().getBoolean(POLICY_UPDATE_SHOWN_PREFERENCE, false);
    }

    public static void setPolicyUpdateShownPreference(boolean shown)
    {
        getAppPreferences().edit().putBoolean(POLICY_UPDATE_SHOWN_PREFERENCE, shown).apply();
    }

    private static SharedPreferences getAppPreferences()
    {
        return getAppContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }
}
