/*
 * Holds one process-wide eSign account: access and refresh tokens, API access point and
 * access-token expiry, cached in fields and backed by persistent storage. Tokens are persisted
 * through ESTokensCryptor, while the access point and expiry go into a private SharedPreferences
 * file reached through ESContext. ESContext must therefore be registered before any call that
 * touches storage, or ESContext.getInstance throws. addAccount writes both memory and storage,
 * removeAccount clears both, and the getters refill a null or zero field from storage on first
 * use. Client IDs and secrets are chosen per environment from fixed constants.
 */
package com.adobe.libs.esignservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.libs.esignservices.utils.ESTokensCryptor;

import java.util.Date;

/**
 * Holds the eSign services account: tokens, API access point and token expiry time.
 */
public class ESServicesAccount
{

	// note : tokens are stored through ESTokensCryptor
    // Access-point and tokens expiry time are put in the shared preferences

    // constants for shared preferences
    private static final String ESIGN_API_ACCESS_POINT = "esign_api_access_point";
    /**
     * Expiry is stored in seconds since the epoch, matching the comparison in isAccessTokenValid.
     */
    private static final String ACCESS_TOKEN_EXPIRATION_TIME_KEY = "esign_access_token_expiry_time_KEY";
    
    // shared preferences name for esign api token and access point info
    private static final String ES_CLOUD_PREFERENCES = "com.adobe.libs.esignservices.ESServicesAccount.cloud";

    private static final String ESIGN_CLIENT_ID_TEST = "YOUR_ESIGN_CLIENT_ID_TEST";
    private static final String ESIGN_CLIENT_SECRET_TEST = "YOUR_ESIGN_CLIENT_SECRET_TEST";

    private static final String ESIGN_CLIENT_ID_PREVIEW = "YOUR_ESIGN_CLIENT_ID_PREVIEW";
    private static final String ESIGN_CLIENT_SECRET_PREVIEW = "YOUR_ESIGN_CLIENT_SECRET_PREVIEW";

    private static final String ESIGN_CLIENT_ID_DEMO = "";
    private static final String ESIGN_CLIENT_SECRET_DEMO = "";

    private static final String ESIGN_CLIENT_ID_STAGE = "YOUR_ESIGN_CLIENT_ID_STAGE";
    private static final String ESIGN_CLIENT_SECRET_STAGE = "YOUR_ESIGN_CLIENT_SECRET_STAGE";

    private static final String ESIGN_CLIENT_ID_PROD = "YOUR_ESIGN_CLIENT_ID_PROD";
    private static final String ESIGN_CLIENT_SECRET_PROD = "YOUR_ESIGN_CLIENT_SECRET_PROD";

    /**
     * Environment selector for the client ID and secret lookups; the IMS handler in ESContext also
     * returns it from getCloudEnvironment.
     */
    public enum ES_ENIVRONMENT
    {
        TEST, PREVIEW, DEMO, STAGE, PROD
    }

    private String mAccessToken;
    private String mRefreshToken;
    private String mAPIAccessPoint;
    /**
     * 0 doubles as "not loaded yet", which makes getAccessTokenExpiryTime read preferences.
     */
    private long mTokenExpirationTime;


    // singleton instance
    private static ESServicesAccount sESServicesAccount = null;


    /**
     * Lazy, synchronized creation gives one shared instance; its fields are read and written
     * without further locking.
     */
    public static synchronized ESServicesAccount getInstance()
    {
        if (sESServicesAccount == null)
        {
            sESServicesAccount = new ESServicesAccount();
        }
        return sESServicesAccount;
    }

    private ESServicesAccount()
    {
    }

    /**
     *  store all the tokens info and access point info
     * 
     * @param accessToken
     * @param refreshToken
     * @param apiAccessPoint
     * @param tokenExpirytime
     */
    public void addAccount(final String accessToken, final String refreshToken, final String apiAccessPoint, final long tokenExpirytime)
    {
        // A null token leaves the cached one untouched, yet both arguments, null or not, are still
        // passed to ESTokensCryptor.
        if (accessToken != null)
        {
            mAccessToken = accessToken;
        }
        if (refreshToken != null)
        {
            mRefreshToken = refreshToken;
        }
        // Access point and expiry are overwritten unconditionally, even with null or 0.
        mAPIAccessPoint = apiAccessPoint;
        mTokenExpirationTime = tokenExpirytime;

        ESTokensCryptor.encryptAndStoreTokens(accessToken, refreshToken);


        SharedPreferences preferences = getESCloudPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(ACCESS_TOKEN_EXPIRATION_TIME_KEY, tokenExpirytime);
        editor.putString(ESIGN_API_ACCESS_POINT, apiAccessPoint);
        // apply writes to disk asynchronously; the cached fields already hold the new values, so
        // getters in this process see them at once.
        editor.apply();
    }

	
	/**
	 * Removes the stored account info for this session
	 *
	 */
	public void removeAccount()
	{
        // Memory is cleared before storage; with expiry back at 0, the next token check rereads
        // preferences, which no longer hold the key after this edit.
        mAccessToken = null;
        mRefreshToken = null;
		mAPIAccessPoint = null;
        mTokenExpirationTime = 0L;

        // remove all the info from the store
        ESTokensCryptor.removeTokens();
        SharedPreferences preferences = getESCloudPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(ACCESS_TOKEN_EXPIRATION_TIME_KEY);
        editor.remove(ESIGN_API_ACCESS_POINT);
        editor.apply();
	}

	/**
	 * Returns access point for this session
	 *
	 * @return access point
	 */
	public String getAPIAccessPoint()
    {
		// Preferences are read only while the cache is null; a missing key keeps returning null
		// and causes a fresh read on every call.
		if (mAPIAccessPoint == null)
		{
		    SharedPreferences preferences = getESCloudPreferences();
		    mAPIAccessPoint = preferences.getString(ESIGN_API_ACCESS_POINT, null);
		}

		return mAPIAccessPoint;
	}
	
	/**
	 * Returns access token for this session
	 *
	 * @return access token
	 */
	public String getAccessToken()
    {
	    String accessToken = null;

        // An expired token yields null even when one is still stored; the stored token is loaded
        // only while the expiry lies in the future.
        if (isAccessTokenValid())
        {

            if (mAccessToken == null)
            {
                mAccessToken = ESTokensCryptor.getAccessToken();
            }
            accessToken = mAccessToken;
        }

        return accessToken;
	}
	
	/**
	 * Returns refresh token for this session
	 *
	 * @return refresh token
	 */
	public String getRefreshToken()
    {
	    // Unlike the access token, the refresh token is returned regardless of expiry.
	    if (mRefreshToken == null)
        {
           mRefreshToken = ESTokensCryptor.getRefreshToken();
        }
        return mRefreshToken;
	}

    private boolean isAccessTokenValid()
    {
        // Integer division truncates milliseconds to whole seconds. Example: with expiry 1000, a
        // current time of 999.9 s truncates to 999 and counts as valid; at 1000 it does not, since
        // the test is strictly greater.
        final long currrentTimeInSec = new Date().getTime()/1000;

        return getAccessTokenExpiryTime() > currrentTimeInSec;
    }

    private long getAccessTokenExpiryTime()
    {
        // If preferences also lack the key, the field stays 0, the token counts as expired, and
        // preferences are reread on every call.
        if (mTokenExpirationTime == 0)
        {
            SharedPreferences preferences = getESCloudPreferences();
            mTokenExpirationTime = preferences.getLong(ACCESS_TOKEN_EXPIRATION_TIME_KEY,  0L);
        }
        return mTokenExpirationTime;
    }

    public String getActiveClientID(final ES_ENIVRONMENT environment) {

        String clientID = null;
        // Switching on a null environment throws NullPointerException.
        switch(environment)
        {
            case TEST:

                clientID = ESIGN_CLIENT_ID_TEST;
                break;
            case PREVIEW:

                clientID = ESIGN_CLIENT_ID_PREVIEW;
                break;
            case DEMO:

                clientID = ESIGN_CLIENT_ID_DEMO;
                break;
            case STAGE:

                clientID = ESIGN_CLIENT_ID_STAGE;
                break;
            case PROD:

                clientID = ESIGN_CLIENT_ID_PROD;
                break;
        }
        return clientID;
    }

    public String getActiveClientSecret(final  ES_ENIVRONMENT environment) {

        String clientSecret = null;
        // Uses the same environment cases as getActiveClientID, so the ID and secret for one
        // environment stay paired.
        switch(environment)
        {
            case TEST:

                clientSecret = ESIGN_CLIENT_SECRET_TEST;
                break;
            case PREVIEW:

                clientSecret = ESIGN_CLIENT_SECRET_PREVIEW;
                break;
            case DEMO:

                clientSecret = ESIGN_CLIENT_SECRET_DEMO;
                break;
            case STAGE:

                clientSecret = ESIGN_CLIENT_SECRET_STAGE;
                break;
            case PROD:

                clientSecret = ESIGN_CLIENT_SECRET_PROD;
                break;
        }
        return clientSecret;
    }

    public SharedPreferences getESCloudPreferences()
    {
        // Goes through ESContext.getInstance, which throws RuntimeException when register has not
        // been called; MODE_PRIVATE limits the file to this app.
        return ESContext.getInstance().getAppContext().getSharedPreferences(ES_CLOUD_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static ESContext.IMSClientAuthInterface getIMSClientAuthInterface()
    {
        return ESContext.getInstance().getIMSClientAuthInterface();
    }
}
