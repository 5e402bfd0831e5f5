/*
 * Signs the user in through the Google sign-in picker and exchanges the returned ID token for an
 * Adobe social login, using the parent's sign-in UI instead when Google sign-in is disabled for
 * the client. onCreate obtains the shared client from SVGoogleLoginController bound to this
 * activity, and showSignInUI signs out any earlier Google account before launching the picker
 * under RC_SIGN_IN. handleGoogleSignInResult passes the ID token to mAuthManager.socialLogin under
 * GOOGLE_SIGN_IN_REQUEST_CODE, and an OK result on that code is handed to mAuthSessionHelper. A
 * cancelled picker ends the activity with RESULT_CANCELED, and a missing token or any other
 * failure ends it with RESULT_LOGIN_ERROR.
 */
package com.adobe.libs.services.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeAuthSocialSessionLauncher;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeGoogleLoginParams;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * This is activity that lets you sign in using your Google account.
 * We use the SDK provided by the account provider for the sign in process.
 */

public class SVServiceGoogleLoginActivity extends SVServiceIMSLoginActivity implements GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "SVServiceGoogleLoginActivity";
    /**
     * Set in onCreate from the shared controller; showSignInUI builds the picker intent from it,
     * so it must already be set by then.
     */
    private GoogleApiClient mGoogleApiClient = null;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showProgressDialog();
        // The shared client is built for, and auto-managed by, this activity.
        mGoogleApiClient = SVGoogleLoginController.getSharedInstance().createGoogleApiClient(this);
    }

    @Override
    protected void showSignInUI()
    {
        SVServicesAccount servicesAccount = SVServicesAccount.getInstance();
        boolean googleLoginPreference = servicesAccount.getSocialSignInProviderStatus(AdobeSocialLoginParams.SocialProvider.GOOGLE);

        if(!googleLoginPreference)
        {
            SVUtils.logit(TAG + " Google login is not Enabled for this client");
            super.showSignInUI();
        }
        else
        {
            // When the client is not connected, the sign-out only happens later in the connect
            // callback, and the picker intent is requested here without waiting for it.
            SVGoogleLoginController.getSharedInstance().signOutGoogleAccount();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            // The request code must match the first branch of onActivityResult.
            startActivityForResult(signInIntent, SVConstants.RC_SIGN_IN);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        SVUtils.logit(TAG + " An unresolvable error has occurred and Google APIs will not be available");
        // Ends the login with RESULT_LOGIN_ERROR whenever the connection-failure callback is
        // delivered to this activity.
        exitLoginActivity(RESULT_LOGIN_ERROR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RC_SIGN_IN carries the Google picker result. GOOGLE_SIGN_IN_REQUEST_CODE carries the Adobe
        // social login started in handleGoogleSignInResult, and any non-OK result on it cancels.
        // IMS_SIGN_IN_REQUEST_CODE carries the parent sign-in, which the parent handles. Any other
        // code cancels.
        if (requestCode == SVConstants.RC_SIGN_IN)
        {
            // The resultCode is not checked on this path; a cancelled picker is detected from the
            // result's status code in handleGoogleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
        else if (requestCode == SVConstants.IMS_SIGN_IN_REQUEST_CODE)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == SVConstants.GOOGLE_SIGN_IN_REQUEST_CODE)
        {
            // Result of the Adobe social login
            if(resultCode == Activity.RESULT_OK)
            {
                // Only an OK result is handed to the inherited session helper, which completes the
                // Adobe social login.
                mAuthSessionHelper.onActivityResult(requestCode, resultCode, data);
            }
            else
            {
                exitLoginActivity(Activity.RESULT_CANCELED);
            }
        }
        else
        {
            exitLoginActivity(Activity.RESULT_CANCELED);
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result)
    {
        if (result.isSuccess())
        {
            GoogleSignInAccount acct = result.getSignInAccount();
            // The ID token is present only because the controller's sign-in options asked for one
            // with requestIdToken; without it this would be null and the login would fail.
            String idToken = acct.getIdToken();
            if(idToken != null)
            {
                SVUtils.logit(TAG + " Received the Google token");
                AdobeGoogleLoginParams googleParams = new AdobeGoogleLoginParams(idToken);
                AdobeAuthSocialSessionLauncher sessionLauncher = new AdobeAuthSocialSessionLauncher.Builder().withActivity(this).withSocialLoginParams(googleParams).withRequestCode(SVConstants.GOOGLE_SIGN_IN_REQUEST_CODE).build();
                mAuthManager.socialLogin(sessionLauncher);
            }
            else
            {
                SVUtils.logit(TAG + " Google auth token null");
                exitLoginActivity(RESULT_LOGIN_ERROR);
            }
        }
        else if(result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
        {
            exitLoginActivity(Activity.RESULT_CANCELED);
        }
		else
        {
			SVUtils.logit(TAG + " Google auth failed " + result.getStatus());
            exitLoginActivity(RESULT_LOGIN_ERROR);
		}
    }
}
