/*
 * Maps a sign-in type to an intent for the activity that runs that flow. It also remembers the
 * last requested type in a static field for later lookup.
 */
package com.adobe.libs.services.auth;

import android.content.Context;
import android.content.Intent;

import com.adobe.libs.services.utils.SVConstants;

public class SVServiceLoginFactory
{
    /**
     * Static and shared by all callers, set only by getLoginIntent, and null until its first call.
     */
    private static SVConstants.SERVICE_AUTH_SIGNIN_TYPE mAuth;

    /**
     * Any type other than FACEBOOK, GOOGLE or IMS_SIGNUP, IMS included, falls back to the IMS
     * login activity. A null auth is stored, then throws at the switch.
     */
    public static Intent getLoginIntent(Context currContext, SVConstants.SERVICE_AUTH_SIGNIN_TYPE auth)
    {
        mAuth = auth;

        Intent loginIntent;

        switch (auth)
        {
            case FACEBOOK:
                loginIntent = new Intent(currContext, SVServiceFacebookLoginActivity.class);
                break;
            case GOOGLE:
                loginIntent = new Intent(currContext, SVServiceGoogleLoginActivity.class);
                break;
            case IMS_SIGNUP:
                loginIntent = new Intent(currContext, SVServiceIMSSignUpActivity.class);
                break;
            default:
                loginIntent = new Intent(currContext, SVServiceIMSLoginActivity.class);
                break;
        }

        return loginIntent;
    }

    public static Intent getDefaultIntent(Context currContext)
    {
        return new Intent(currContext, SVServiceIMSLoginActivity.class);
    }

    public static SVConstants.SERVICE_AUTH_SIGNIN_TYPE getCurrentAuthType()
    {
        return mAuth;
    }
}
