// Stand-in for the maker's sign-in SDK (a sign-in service, not served): its auth manager.
package com.adobe.creativesdk.foundation.adobeinternal.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's sign-in SDK (a sign-in service, not served): the auth manager. login
 * and socialLogin start the stand-in sign-in screen (AdobeAuthSignInActivity), which asks the
 * identity service at the "reader.cloud.server" setting for an access token; the session (access
 * token, device token, user profile) is kept in the app's preferences until logout.
 */
public class AdobeUXAuthManagerRestricted
{
    /** System property: base URL of the identity service, e.g. http://127.0.0.1:PORT/. */
    public static final String IMS_SERVER_SETTING = "reader.cloud.server";

    private static final String SESSION_PREFERENCES = "com.adobe.creativesdk.foundation.auth.session";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String DEVICE_TOKEN_KEY = "device_token";
    private static final String PROFILE_KEY = "profile";

    private static AdobeUXAuthManagerRestricted sSharedManager;
    private static final String DEFAULT_ACCOUNT_TYPE = "com.adobe.creativesdk.foundation.auth.adobeID";
    private static String sAccessGroupAccountType;

    private String mDeviceID;
    private boolean mLoginPending;

    public static synchronized AdobeUXAuthManagerRestricted getSharedAuthManagerRestricted()
    {
        if (sSharedManager == null)
        {
            sSharedManager = new AdobeUXAuthManagerRestricted();
        }
        return sSharedManager;
    }

    public static void setAccessGroupAccountType(String accountType)
    {
        sAccessGroupAccountType = accountType;
    }

    public void ignoreCCeScope()
    {
    }

    /** The identity service of this stand-in takes the device id; it grants every scope. */
    public void setAdditionalAuthenticationParameters(String json, String deviceID, String deviceModel, String unused, String[] scopes)
    {
        mDeviceID = deviceID;
    }

    /** The environment is the identity service at the setting, whichever is named. */
    public void setAuthenticationEnvironment(AdobeAuthIMSEnvironment environment)
    {
    }

    public void login(AdobeAuthSessionLauncher launcher)
    {
        startSignIn(launcher, null, null);
    }

    public void socialLogin(AdobeAuthSocialSessionLauncher launcher)
    {
        startSignIn(launcher, launcher.getSocialLoginParams(), null);
    }

    public void openContinuableAuthenticationEvent(AdobeAuthSessionLauncher launcher)
    {
        startSignIn(launcher, null, launcher.getContinuableErrorCode() != null ? launcher.getContinuableErrorCode().name() : null);
    }

    private void startSignIn(AdobeAuthSessionLauncher launcher, AdobeSocialLoginParams socialParams, String continuedStep)
    {
        Intent intent = new Intent(launcher.getActivity(), AdobeAuthSignInActivity.class);
        intent.putExtra(AdobeAuthSignInActivity.EXTRA_DEVICE_ID, mDeviceID);
        if (socialParams != null)
        {
            intent.putExtra(AdobeAuthSignInActivity.EXTRA_PROVIDER, socialParams.getProvider().name());
            intent.putExtra(AdobeAuthSignInActivity.EXTRA_PROVIDER_TOKEN, socialParams.getToken());
        }
        intent.putExtra(AdobeAuthSignInActivity.EXTRA_CONTINUED_STEP, continuedStep);
        mLoginPending = true;
        launcher.getActivity().startActivityForResult(intent, launcher.getRequestCode());
    }

    /** Whether a started sign-in awaits its result; cleared by the call. */
    public boolean takePendingLogin()
    {
        boolean pending = mLoginPending;
        mLoginPending = false;
        return pending;
    }

    public void getSocialProviders(AdobeSocialLoginParams.SocialProvider provider, IAdobeSocialProviderCallback callback)
    {
        callback.onSuccess(isSocialLoginEnabled(provider));
    }

    /** The identity service of this stand-in accepts both providers. */
    public boolean isSocialLoginEnabled(AdobeSocialLoginParams.SocialProvider provider)
    {
        return true;
    }

    private SharedPreferences getSession()
    {
        Context context = AdobeCSDKFoundation.getApplicationContext();
        return context != null ? context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE) : null;
    }

    /** Keeps the identity service's answer: access_token, device_token and profile. */
    public void storeSession(JSONObject reply) throws JSONException
    {
        getSession().edit().putString(ACCESS_TOKEN_KEY, reply.getString("access_token"))
                .putString(DEVICE_TOKEN_KEY, reply.getString("device_token"))
                .putString(PROFILE_KEY, reply.getJSONObject("profile").toString()).apply();
    }

    public String getAccessToken()
    {
        SharedPreferences session = getSession();
        return session != null ? session.getString(ACCESS_TOKEN_KEY, null) : null;
    }

    public String getDeviceToken()
    {
        SharedPreferences session = getSession();
        return session != null ? session.getString(DEVICE_TOKEN_KEY, null) : null;
    }

    public boolean isAuthenticated()
    {
        return getAccessToken() != null;
    }

    public AdobeAuthUserProfile getUserProfile()
    {
        SharedPreferences session = getSession();
        String profile = session != null ? session.getString(PROFILE_KEY, null) : null;
        try
        {
            return profile != null ? new AdobeAuthUserProfile(new JSONObject(profile)) : null;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /** The device's account of the signed-in user; null while signed out. */
    public Account getAccountFromAccountManager()
    {
        AdobeAuthUserProfile profile = isAuthenticated() ? getUserProfile() : null;
        return profile != null ? new Account(profile.getEmail(), sAccessGroupAccountType != null ? sAccessGroupAccountType : DEFAULT_ACCOUNT_TYPE) : null;
    }

    /** The session's token stays valid until the service refuses it, so this keeps it. */
    public boolean reAuthenticate()
    {
        return isAuthenticated();
    }

    public void logout()
    {
        SharedPreferences session = getSession();
        if (session != null)
        {
            session.edit().clear().apply();
        }
    }
}
