package com.adobe.reader.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.libs.buildingblocks.config.BBConfig;
import com.adobe.libs.pdfviewer.PVApp;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.signature.SGContext;
import com.adobe.reader.R;
import com.adobe.reader.analytics.ARDCMAnalytics;
import com.adobe.reader.services.auth.ARESignIMSClientAuthHandler;
import com.adobe.reader.services.auth.ARServicesAccount;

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
        if (ARServicesAccount.getCloudServerSetting() != null)
        {
            // a cloud server on this machine is reached only in pre-RC mode
            BBConfig.enablePreRC();
        }
        ARDCMAnalytics.getInstance().initialize(this);
        SVContext.register(this, getString(R.string.services_api_client_id), ARDCMAnalytics.getInstance());
        ARServicesAccount.getInstance().initAuthEnvironment();
        ARESignIMSClientAuthHandler.register(this);
        SGContext.register(this, ARDCMAnalytics.getInstance(), getString(R.string.app_name), ARFileProvider.AUTHORITY);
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
