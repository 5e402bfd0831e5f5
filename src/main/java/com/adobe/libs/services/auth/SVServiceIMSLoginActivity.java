/*
 * Drives an Adobe IMS sign-in through the Creative SDK session helper and returns the outcome to
 * the calling activity as a result code. Each lifecycle method forwards to the helper, which
 * reports status changes into one callback. That callback shows a progress view, opens the sign-in
 * UI once when logged out, finishes on failure, and opens continuable screens such as updated
 * terms of use. On login it starts the services account setup. Every exit goes through one method
 * that records analytics, clears the progress view, sets the account's signing-in flag and
 * finishes.
 */
package com.adobe.libs.services.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams;
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted;
import com.adobe.creativesdk.foundation.adobeinternal.auth.IAdobeSocialProviderCallback;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSAuthEvent;
import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.services.R;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.util.HashMap;

public class SVServiceIMSLoginActivity extends AppCompatActivity {
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a failed login from
     * a user cancel.
     */
    public static final int RESULT_LOGIN_ERROR = 2;

    protected AdobeAuthSessionHelper mAuthSessionHelper;
    protected AdobeUXAuthManagerRestricted mAuthManager = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted();
    private AdobeAuthSessionHelper.IAdobeAuthStatusCallback mAuthStatusCbk;
    private BBProgressView mProgressView;
    private BBProgressView.BackPressHandler mProgressBackHandler;
    private DCMAnalytics mAnalyticsHelper;
    /*
     Determines if the login UI was already shown. If it was, it is not shown again.
     */
    private boolean mSignInUIShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsHelper = SVContext.getAnalyticsHelper();
        getSupportActionBar().setTitle(R.string.IDS_BLUE_HERON_LABEL);
        mSignInUIShown = false;
        initProgressDialog();

        // The callback must exist before the helper is built, because the helper receives it in
        // its constructor.
        initCSDKAuthStatusCallback();
        mAuthSessionHelper = new AdobeAuthSessionHelper(mAuthStatusCbk);
        mAuthSessionHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        if(mAnalyticsHelper != null)
        {
            mAnalyticsHelper.collectLifecycleData(SVServiceIMSLoginActivity.this);
        }
        mAuthSessionHelper.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAuthSessionHelper.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress view is dismissed on every pause; the next status callback shows a new one.
        dismissProgressDialog();

        if(mAnalyticsHelper != null)
        {
            mAnalyticsHelper.pauseCollectingLifecycleData();
        }

        mAuthSessionHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAuthSessionHelper.onStop();
    }

    @Override
    public void onDestroy() {
        mAnalyticsHelper = null;
        super.onDestroy();
        mAuthSessionHelper.onDestroy();
    }

    /**
     * Back pressed while the progress view is up finishes the activity as RESULT_CANCELED. The
     * view itself is created later, on demand, by showProgressDialog.
     */
    protected void initProgressDialog() {
        mProgressBackHandler = new BBProgressView.BackPressHandler() {
            @Override
            public void handleBackPress() {
                exitLoginActivity(Activity.RESULT_CANCELED);
            }
        };
        mProgressView = null;
    }

    /**
     * At most one progress view exists, since a non-null mProgressView means one is showing and
     * nothing new is created. If the activity is finishing, any existing view is dismissed instead
     * of creating one.
     */
    protected void showProgressDialog() {
        if (mProgressView == null && !isFinishing()) {
            mProgressView = new BBProgressView(this, mProgressBackHandler);
            mProgressView.show();
        } else if (isFinishing()) {
            dismissProgressDialog();
        }
    }

    /**
     * Nulling the field lets showProgressDialog create a fresh view later.
     */
    protected void dismissProgressDialog() {
        if (mProgressView != null) {
            mProgressView.dismiss();
            mProgressView = null;
        }
    }

    private void initCSDKAuthStatusCallback() {
        mAuthStatusCbk = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
            @Override
            public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException e) {
                // Every status, including ones that fall to default, first puts up the progress
                // view.
                showProgressDialog();
                switch (status) {
                    case AdobeAuthLoggedOut:
                        // The flag makes a repeated logged-out status within this activity open
                        // the login screen only once.
                        if (!mSignInUIShown) {
                            showSignInUI();
                            mSignInUIShown = true;
                        }
                        break;
                    case AdobeAuthLoginAttemptFailed:
                        SVUtils.logit("AuthStatus callback- AdobeAuthLoginAttemptFailed " + e.getErrorCode());
                        // A user cancel exits as RESULT_CANCELED without an ETS error event. Any
                        // other code is reported to ETS with its description and exits with
                        // RESULT_LOGIN_ERROR.
                        if (e.getErrorCode() == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED) {
                            exitLoginActivity(Activity.RESULT_CANCELED);
                        } else {
                            AdobeAnalyticsETSAuthEvent etsAuthEvent = new AdobeAnalyticsETSAuthEvent("access_token");
                            etsAuthEvent.trackError(e.getErrorCode().toString(), e.getDescription());
                            etsAuthEvent.endAndTrackEvent();

                            exitLoginActivity(RESULT_LOGIN_ERROR);
                        }
                        break;
                    case AdobeAuthLoggedIn:
                        postAuthWork();
                        break;
                    case AdobeAuthContinuableEvent:
                        showContinuableUI(e.getErrorCode());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only age verification, updated terms of use and email verification are handed back to the
     * auth manager as continuable screens. Any other code ends the activity with
     * RESULT_LOGIN_ERROR.
     */
    private void showContinuableUI(AdobeAuthErrorCode errorCode) {
        if (errorCode == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_AGE_VERIFICATION ||
                errorCode == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UPDATED_TOU ||
                errorCode == AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_EMAIL_VERIFICATION) {
            AdobeAuthSessionLauncher contSessionLauncher = new AdobeAuthSessionLauncher.Builder()
                    .withActivity(this)
                    .withContinuableErrorCode(errorCode).build();
            mAuthManager.openContinuableAuthenticationEvent(contSessionLauncher);
        } else {
            exitLoginActivity(RESULT_LOGIN_ERROR);
        }
    }

    /**
     * Single exit path for every outcome. The account's signing-in flag ends up true only for
     * RESULT_OK. setResult runs before finish so the caller receives the code.
     */
    protected void exitLoginActivity(int resultCode) {
        trackLoginEvents(resultCode);

        dismissProgressDialog();
        // Mark whether the user finished sign-in or not.
        SVServicesAccount.getInstance().setUserSigningIn(resultCode == Activity.RESULT_OK);
        setResult(resultCode);
        finish();
    }

    /**
     * Tracks one success or failure action for FACEBOOK, GOOGLE or IMS; any other sign-in type
     * tracks nothing. Failures attach a susifailure entry from getErrorType, e.g. RESULT_CANCELED
     * (0) gives "login canceled". Other non-OK codes send an empty map.
     */
    public void trackLoginEvents(int resultcode) {
        SVConstants.SERVICE_AUTH_SIGNIN_TYPE authSignInType = SVServicesAccount.getInstance().getSignInType();

        HashMap<String, Object> contextData = new HashMap<>();
        if(resultcode == Activity.RESULT_CANCELED || resultcode == RESULT_LOGIN_ERROR) {
           contextData.put("adb.event.context.susifailure", getErrorType(resultcode));
        }

        if (authSignInType == SVConstants.SERVICE_AUTH_SIGNIN_TYPE.FACEBOOK) {

            if (resultcode == Activity.RESULT_OK) {
                SVServicesAccount.getInstance().trackAction("Facebook Sign-In Success",
                        "SUSI", "Sign-In", null);
            } else {
                SVServicesAccount.getInstance().trackAction("Facebook Sign-In Failure",
                        "SUSI", "Sign-In", contextData);
            }
        } else if (authSignInType == SVConstants.SERVICE_AUTH_SIGNIN_TYPE.GOOGLE) {

            if (resultcode == Activity.RESULT_OK) {
                SVServicesAccount.getInstance().trackAction("Google Sign-In Success",
                        "SUSI", "Sign-In", null);
            } else {
                SVServicesAccount.getInstance().trackAction("Google Sign-In Failure",
                        "SUSI", "Sign-In", contextData);
            }
        } else if (authSignInType == SVConstants.SERVICE_AUTH_SIGNIN_TYPE.IMS) {
            if (resultcode == Activity.RESULT_OK) {
                SVServicesAccount.getInstance().trackAction("Adobe Sign-In Success",
                        "SUSI", "Sign-In", null);
            } else {
                SVServicesAccount.getInstance().trackAction("Adobe Sign-In Failure",
                        "SUSI", "Sign-In", contextData);
            }
        }
    }

    /**
     * Returns null for any code other than RESULT_CANCELED or RESULT_LOGIN_ERROR.
     */
    private String getErrorType(int resultCode) {
        String errorType = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            errorType = "login canceled";
        } else if (resultCode == RESULT_LOGIN_ERROR) {
            errorType = "login error";
        }
        return errorType;
    }

    /**
     * A successful IMS login can still exit as RESULT_LOGIN_ERROR, because the boolean from the
     * account setup task decides between RESULT_OK and RESULT_LOGIN_ERROR.
     */
    protected void postAuthWork() {
        new SVInitiateServicesAccountAsyncTask(new SVInitiateServicesAccountAsyncTask.SVInitiateServicesAccountCallback() {
            @Override
            public void onCompleteProc(boolean success) {
                exitLoginActivity(success ? Activity.RESULT_OK : RESULT_LOGIN_ERROR);
            }
        }).taskExecute(true);
    }

    /**
     * Uses IMS_SIGN_IN_REQUEST_CODE. Results for it reach onActivityResult, which forwards them to
     * the session helper so the status callback runs again.
     */
    protected void showSignInUI() {
        AdobeAuthSessionLauncher authSessionLauncher = new AdobeAuthSessionLauncher.Builder()
                .withActivity(this)
                .withRequestCode(SVConstants.IMS_SIGN_IN_REQUEST_CODE)
                .build();
        mAuthManager.login(authSessionLauncher);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called; every result, whatever its request code, goes to the session
        // helper.
        mAuthSessionHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so no activity instance is needed: it asks the shared auth manager about the given
     * provider, and the answer arrives through socialProviderCallback.
     */
    public static void checkIfSocialSignInEnabled(AdobeSocialLoginParams.SocialProvider socialProvider, IAdobeSocialProviderCallback socialProviderCallback) {
        AdobeUXAuthManagerRestricted authManager = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted();
        authManager.getSocialProviders(socialProvider, socialProviderCallback);
    }
}
