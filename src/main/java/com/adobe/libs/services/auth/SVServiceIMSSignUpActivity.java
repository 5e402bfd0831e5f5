package com.adobe.libs.services.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.libs.services.utils.SVConstants;

/**
 * Sign-up for a new account ID: the IMS sign-in flow, whose sign-in screen creates the account of
 * an address it does not know, started with the sign-up request code.
 */
public class SVServiceIMSSignUpActivity extends SVServiceIMSLoginActivity
{
    @Override
    protected void showSignInUI()
    {
        AdobeAuthSessionLauncher authSessionLauncher = new AdobeAuthSessionLauncher.Builder()
                .withActivity(this)
                .withRequestCode(SVConstants.IMS_SIGN_UP_REQUEST_CODE)
                .build();
        mAuthManager.login(authSessionLauncher);
    }
}
