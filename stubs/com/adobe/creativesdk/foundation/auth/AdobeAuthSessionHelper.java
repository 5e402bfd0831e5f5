// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the session helper that reports the sign-in state.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;

/**
 * Stand-in of the sign-in SDK: follows an activity's lifecycle and reports the session. From
 * onStart on it reports LoggedIn or LoggedOut whenever that differs from what it reported last;
 * the result of a started sign-in comes as LoggedIn, ContinuableEvent or LoginAttemptFailed.
 */
public class AdobeAuthSessionHelper
{
    public enum AdobeAuthStatus
    {
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed,
        AdobeAuthLoggedIn,
        AdobeAuthContinuableEvent
    }

    public interface IAdobeAuthStatusCallback
    {
        void call(AdobeAuthStatus status, AdobeAuthException e);
    }

    private final IAdobeAuthStatusCallback mCallback;
    private Boolean mReportedLoggedIn;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback)
    {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onStart()
    {
        boolean loggedIn = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().isAuthenticated();
        if (mReportedLoggedIn == null || mReportedLoggedIn != loggedIn)
        {
            mReportedLoggedIn = loggedIn;
            mCallback.call(loggedIn ? AdobeAuthStatus.AdobeAuthLoggedIn : AdobeAuthStatus.AdobeAuthLoggedOut, null);
        }
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AdobeUXAuthManagerRestricted manager = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted();
        if (!manager.takePendingLogin())
        {
            return;
        }
        mReportedLoggedIn = manager.isAuthenticated();
        if (mReportedLoggedIn)
        {
            mCallback.call(AdobeAuthStatus.AdobeAuthLoggedIn, null);
            return;
        }
        AdobeAuthErrorCode code = AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED;
        String description = "sign-in cancelled";
        if (resultCode != Activity.RESULT_CANCELED && data != null && data.hasExtra(AdobeAuthSignInActivity.EXTRA_ERROR_CODE))
        {
            code = AdobeAuthErrorCode.valueOf(data.getStringExtra(AdobeAuthSignInActivity.EXTRA_ERROR_CODE));
            description = data.getStringExtra(AdobeAuthSignInActivity.EXTRA_ERROR_DESCRIPTION);
        }
        boolean continuable = code == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_AGE_VERIFICATION
                || code == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UPDATED_TOU
                || code == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_EMAIL_VERIFICATION;
        mCallback.call(continuable ? AdobeAuthStatus.AdobeAuthContinuableEvent : AdobeAuthStatus.AdobeAuthLoginAttemptFailed,
                new AdobeAuthException(code, description));
    }
}
