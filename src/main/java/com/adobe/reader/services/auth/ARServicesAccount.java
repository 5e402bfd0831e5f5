package com.adobe.reader.services.auth;

import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.reader.R;
import com.adobe.reader.misc.ARApp;

import org.json.JSONObject;

/**
 * The app's services account: its client registration at the sign-in service and which cloud
 * servers it talks to.
 */
public class ARServicesAccount extends SVServicesAccount
{
    /**
     * System property naming the base URL of a cloud server on this machine (e.g.
     * http://127.0.0.1:PORT/); when set, the account uses it instead of the production servers.
     */
    public static final String CLOUD_SERVER_SETTING = "reader.cloud.server";

    private static ARServicesAccount sInstance;

    public static synchronized ARServicesAccount getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ARServicesAccount();
        }
        return sInstance;
    }

    private ARServicesAccount()
    {
        super();
    }

    /** The cloud server of the setting, or null for the production servers. */
    public static String getCloudServerSetting()
    {
        return System.getProperty(CLOUD_SERVER_SETTING);
    }

    @Override
    protected String getClientID()
    {
        return ARApp.getAppContext().getString(R.string.services_client_id);
    }

    @Override
    protected String getClientSecret()
    {
        return ARApp.getAppContext().getString(R.string.services_client_secret);
    }

    @Override
    public String getFacebookAppId()
    {
        return ARApp.getAppContext().getString(R.string.facebook_app_id);
    }

    @Override
    public String getGoogleAndroidClientId()
    {
        return ARApp.getAppContext().getString(R.string.google_server_client_id);
    }

    @Override
    public String getMasterURI()
    {
        return SVConstants.MASTER_URI_KEY_PROD;
    }

    @Override
    public String getCustomURI()
    {
        String server = getCloudServerSetting();
        return server != null ? server + "api" : null;
    }

    @Override
    public boolean quickTokenExpirationOn()
    {
        return false;
    }

    /** No state codes are sent with a social sign-in. */
    @Override
    public JSONObject getAnalyticsStateCodeForSocialSigninInJSON()
    {
        return new JSONObject();
    }
}
