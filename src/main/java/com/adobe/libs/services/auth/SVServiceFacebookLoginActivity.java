/*
 * Signs the user in through the Facebook SDK and exchanges the Facebook access token for an Adobe
 * social login, falling back to the parent's own sign-in UI when Facebook sign-in is disabled for
 * the client. showSignInUI logs out of any earlier Facebook session, registers a fresh callback
 * and starts the SDK login. On success the token goes to mAuthManager.socialLogin with
 * FACEBOOK_SIGN_IN_REQUEST_CODE. Cancel ends the activity with RESULT_CANCELED, and a missing
 * token or an SDK error ends it with RESULT_LOGIN_ERROR. onActivityResult sends the social login
 * and parent sign-in codes to the parent and hands every other code to the Facebook callback
 * manager.
 */
package com.adobe.libs.services.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeAuthSocialSessionLauncher;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeFacebookLoginParams;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * This is activity that lets you sign in using your Facebook account.
 * We use the SDK provided by the account provider for the sign in process.
 */

public class SVServiceFacebookLoginActivity extends SVServiceIMSLoginActivity
{
    /**
     * Set only when Facebook sign-in is enabled. While it is null, onActivityResult treats
     * results other than the social login and parent sign-in codes as cancelled.
     */
    private CallbackManager mFBCallbackManager;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The progress dialog is shown right after the parent has been created, so something is on
        // screen while sign-in is set up.
        showProgressDialog();
    }

    @Override
    protected void showSignInUI()
    {
        SVServicesAccount servicesAccount = SVServicesAccount.getInstance();
        // Whether Facebook sign-in is enabled for this client comes from SVServicesAccount; when
        // it is disabled the parent's sign-in UI is used and mFBCallbackManager stays null.
        boolean facebookLoginPreference = servicesAccount.getSocialSignInProviderStatus(AdobeSocialLoginParams.SocialProvider.FACEBOOK);

        if(!facebookLoginPreference)
        {
            SVUtils.logit("SVServiceFacebookLoginActivity - Facebook login is not Enabled for this client");
            super.showSignInUI();
        }
        else
        {
            // Logging out first clears any Facebook session already on the device, so the login
            // below starts without reusing an earlier token.
            LoginManager.getInstance().logOut();
            // A new callback manager is created on every call and replaces the previous one, and
            // the FacebookCallback is registered against it.
            mFBCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mFBCallbackManager,
                                                        new FacebookCallback<LoginResult>()
                                                        {
                                                            @Override
                                                            public void onSuccess(LoginResult loginResult)
                                                            {
                                                                // The token string is read from the access token
                                                                // carried by the login result; a null string is
                                                                // treated as a login error rather than passed on.
                                                                String facebookToken = loginResult.getAccessToken().getToken();

                                                                if (facebookToken != null)
                                                                {
                                                                    SVUtils.logit("SVServiceFacebookLoginActivity - Got the facebook token");

                                                                    AdobeFacebookLoginParams facebookParams = new AdobeFacebookLoginParams(facebookToken);
                                                                    // The request code must match the check in
                                                                    // onActivityResult, which routes that result to the
                                                                    // parent class.
                                                                    AdobeAuthSocialSessionLauncher sessionLauncher = new AdobeAuthSocialSessionLauncher.Builder().withActivity(SVServiceFacebookLoginActivity.this).withSocialLoginParams(facebookParams).withRequestCode(SVConstants.FACEBOOK_SIGN_IN_REQUEST_CODE).build();
                                                                    // The Adobe social login runs as its own activity,
                                                                    // and its result comes back to onActivityResult
                                                                    // under FACEBOOK_SIGN_IN_REQUEST_CODE.
                                                                    mAuthManager.socialLogin(sessionLauncher);
                                                                }
                                                                else
                                                                {
                                                                    SVUtils.logit("SVServiceFacebookLoginActivity - Facebook token could not be fetched");
                                                                    exitLoginActivity(RESULT_LOGIN_ERROR);
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancel()
                                                            {
                                                                SVUtils.logit("SVServiceFacebookLoginActivity - User cancelled the Facebook login");
                                                                // A user cancel in the Facebook flow ends with
                                                                // RESULT_CANCELED, which keeps it apart from the
                                                                // RESULT_LOGIN_ERROR used for failures.
                                                                exitLoginActivity(Activity.RESULT_CANCELED);
                                                            }

                                                            @Override
                                                            public void onError(FacebookException error)
                                                            {
                                                                SVUtils.logit("SVServiceFacebookLoginActivity - Exception occurred in Facebook login: " + error);
                                                                exitLoginActivity(RESULT_LOGIN_ERROR);
                                                            }
                                                        }
                                                       );
            // Only the public_profile and email read permissions are requested; the SDK's result
            // returns through onActivityResult and then to the callback registered above.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The social login and the parent sign-in go to the parent. Every other code
        // is treated as a Facebook result. A non-OK result is not passed to the Facebook SDK; it
        // cancels straight away.
        if (requestCode == SVConstants.FACEBOOK_SIGN_IN_REQUEST_CODE || requestCode == SVConstants.IMS_SIGN_IN_REQUEST_CODE)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            // For FB
            if(resultCode == Activity.RESULT_OK && mFBCallbackManager != null)
            {
                // Passing the result to the callback manager is what triggers the FacebookCallback
                // registered in showSignInUI: onSuccess, onCancel or onError.
                mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
            else
            {
                exitLoginActivity(Activity.RESULT_CANCELED);
            }
        }

    }
}
