/*
 * A WebView subclass takes a signed-out user from a marketing page through sign-in and reports the
 * outcome to its host. showMarketingPage installs a MarketingPageWebViewClient and loads the
 * subclass's URL. That client intercepts the sign-in, sign-up and social links and routes them to
 * onGetStartedClicked, onFBButtonClicked or onGoogleButtonClicked, which check the network, may
 * fetch base URIs first, and then give a login Intent to the host's
 * ServicesSignInRequestedHandler. The host passes the activity result back through
 * handleLoginResult, which leads either to onLoginSuccess or back to the marketing or error page.
 * The flags mAlreadyAttached, mShowingLoginActivity and mIsInSignedOutState tie this flow to
 * attach, detach and visibility changes.
 */
package com.adobe.libs.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeSocialLoginParams;
import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.auth.SVServiceIMSLoginActivity;
import com.adobe.libs.services.auth.SVServiceLoginFactory;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.auth.ServiceAuthHandlerInterface;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.inappbilling.SVInAppBillingUtils;
import com.adobe.libs.services.rfe.SVFetchUsersRFEPreferences;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVConstants.SERVICES_VARIANTS;
import com.adobe.libs.services.utils.SVConstants.SERVICE_AUTH_SIGNIN_TYPE;
import com.adobe.libs.services.utils.SVFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * this class handles the UI begin from the marketing page, sign in, sign up and using the credentials to get a
 * ADC URI. It takes a pair of ServicesWebViewCompletionHandler and ServicesSignInRequestedHandler handlers
 * as selectors to help it with the different behavior required across hosts of the webview.
 */

public abstract class SVServicesBaseWebView extends WebView
        implements SVPopulateBaseURIsAsyncTask.PopulateBaseURIsInterface, ServiceAuthHandlerInterface
{
    /**
     * Category that goes with a failure message passed to
     * ServicesWebViewCompletionHandler.onFailure.
     */
    public enum ServicesWebViewErrorType
    {
        PURCHASE_NOT_ALLOWED,
        FATAL_ERROR,
        DEFAULT
    }

    /**
     * This will be called when after successful sign in or when user comes back to an existing
     * sign in session
     */
    public interface ServicesWebViewCompletionHandler
    {
        /**
         * Called from onLoginSuccessInternal, and from onVisibilityChanged each time the view
         * becomes visible while signed in.
         */
        void onSuccess();

        void onFailure(String msg, ServicesWebViewErrorType type);
    }

    public interface ServicesSignInRequestedHandler
    {
        /**
         * The request code is SERVICES_LOGIN_REQ_CODE, SERVICES_FB_REQ_CODE or
         * SERVICES_GOOGLE_REQ_CODE, or 0 from triggerSocialLogin's default branch. The first three
         * are the values handleLoginResult recognises when the host passes the result back.
         */
        void signIn(Intent loginIntent, final int requestCode);
    }

    /**
     * Invoked when the user taps retry on the error page
     */
    public interface ErrorPageRetryHandler
    {
        /**
         * Run by retry() when the error page navigates to ADC_ERROR_PAGE_RETRY_URL.
         */
        void execute();
    }

    /**
     * Client for the marketing page: it shows progress when that page starts loading, reveals the
     * social sign-in controls when it finishes, swaps in the error page if the load failed, and
     * turns auth links into native login flows.
     */
    protected class MarketingPageWebViewClient extends WebViewClient
    {
        /**
         * URL this client was created for; onPageStarted compares it with started URLs to decide
         * whether to show the progress dialog.
         */
        private final String mMarketingPageUrl;

        MarketingPageWebViewClient(final String mpURL)
        {
            mMarketingPageUrl = mpURL;
        }

        /**
         * Set by onReceivedError and never cleared on this client. showMarketingPage installs a
         * new client each time, so every marketing page load starts with it false.
         */
        private boolean mReceivedError = false;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mReceivedError = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            String marketingUrl = mMarketingPageUrl;
            if (SVInAppBillingUtils.getInstance().isSupportedAndSuccessfullySetUp() && marketingUrl != null && !marketingUrl.isEmpty())
            {
                int index = marketingUrl.indexOf('?');
                if (index > 0)
                {
                    marketingUrl = marketingUrl.substring(0, index);
                    if (url.startsWith(marketingUrl))
                    {
                        showProgressDialog();
                    }
                }
            }
            else if (url.equalsIgnoreCase(marketingUrl))
            {
                // Without billing set up, the started URL must match the marketing URL exactly,
                // ignoring case; a null marketing URL never matches.
                showProgressDialog();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The provider flags are read again on every page finish, so a change takes effect on
            // the next load.
            boolean isFacebookSignInEnabled = SVServicesAccount.getInstance().getSocialSignInProviderStatus(AdobeSocialLoginParams.SocialProvider.FACEBOOK);
            boolean isGoogleSignInEnabled = SVServicesAccount.getInstance().getSocialSignInProviderStatus(AdobeSocialLoginParams.SocialProvider.GOOGLE);

            // The page's "sign in with" text and social buttons carry a "hide" class, and these
            // scripts remove it only for providers that are enabled. Tablets running the Export
            // PDF or PDF Pack variants use the element ids ending in "-table".
            if(isFacebookSignInEnabled || isGoogleSignInEnabled) {
                if (SVContext.isRunningOnTablet() && (mServiceVariant == SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION ||
                                                      mServiceVariant == SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION)) {
                    SVServicesBaseWebView.this.loadUrl("javascript:(function() {document.getElementById(\"text-sign-in-with-table\").classList.remove(\"hide\"); })()");
                    if(isFacebookSignInEnabled) {
                        SVServicesBaseWebView.this.loadUrl("javascript:(function() {document.getElementById(\"button-social-facebook-sign-in-table\").classList.remove(\"hide\"); })()");
                    }
                    if(isGoogleSignInEnabled) {
                        SVServicesBaseWebView.this.loadUrl("javascript:(function() {document.getElementById(\"button-social-google-sign-in-table\").classList.remove(\"hide\"); })()");
                    }
                } else {
                    SVServicesBaseWebView.this.loadUrl("javascript:(function() {document.getElementById(\"text-sign-in-with\").classList.remove(\"hide\"); })()");
                    if(isFacebookSignInEnabled) {
                        SVServicesBaseWebView.this.loadUrl("javascript:(function() {document.getElementById(\"button-social-facebook-sign-in\").classList.remove(\"hide\"); })()");
                    }
                    if(isGoogleSignInEnabled) {
                        SVServicesBaseWebView.this.loadUrl("javascript:(function() {document.getElementById(\"button-social-google-sign-in\").classList.remove(\"hide\"); })()");
                    }
                }
            }

            // The base class is notified first; then mReceivedError decides whether the page just
            // finished is replaced by the error screen.
            super.onPageFinished(view, url);

            if (mReceivedError)
            {
                // The page failed to load, so show the network error page instead
                showErrorScreen(getContext().getString(R.string.IDS_NETWORK_ERROR), new ErrorPageRetryHandler()
                {
                    @Override
                    public void execute()
                    {
                        // Retrying goes through showMarketingPage, which installs a fresh client
                        // whose error flag is false.
                        showMarketingPage();
                    }
                });
            }
            // Runs on both paths, and when nothing is showing it returns without doing anything.
            dismissProgressDialog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            String marketingPageGetStartedSignInURL = getMarketingPageGetStartedSignInURL();
            String marketingPageGetStartedSignUpUrl = getMarketingPageGetStartedSignUpURL();
            String marketingPageFBURL = getMarketingPageFacebookSignInURL();
            String marketingPageGoogleURL = getMarketingPageGoogleSignInURL();

            boolean shouldOverride = false;
            SERVICE_AUTH_SIGNIN_TYPE authSignInType = SERVICE_AUTH_SIGNIN_TYPE.UNKNOWN;

            // A null prefix is skipped; if all four are null, no URL is intercepted.
            if (((url != null && marketingPageGetStartedSignInURL != null) && url.startsWith(marketingPageGetStartedSignInURL)) ||
                    ((marketingPageGetStartedSignUpUrl != null) && url.startsWith(marketingPageGetStartedSignUpUrl)) ||
                    ((marketingPageFBURL != null) && url.startsWith(marketingPageFBURL)) ||
                    ((marketingPageGoogleURL != null) && url.startsWith(marketingPageGoogleURL)))
            {
                // Reset first so only a sign-up link leaves it true; showIMSAuthenticationPage
                // reads it later to choose IMS_SIGNUP over IMS.
                mTriggerSignUp = false;
                if (url.startsWith("readermobile://bhgetstarted"))
                {
                    authSignInType = SERVICE_AUTH_SIGNIN_TYPE.IMS;
                    SVServicesAccount.getInstance().trackAction("Adobe Sign-In Button Tapped", "SUSI", "Sign-In", null);
                }
                else if (url.startsWith("readermobile://bhsignup"))
                {
                    mTriggerSignUp = true;
                    authSignInType = SERVICE_AUTH_SIGNIN_TYPE.IMS_SIGNUP;
                    SVServicesAccount.getInstance().trackAction("Adobe Sign-Up Button Tapped", "SUSI", "Sign-Up", null);
                }
                else if (url.startsWith("readermobile://facebook"))
                {
                    SVServicesAccount.getInstance().trackAction("Facebook Sign-In Button Tapped", "SUSI", "Sign-In", null);
                    authSignInType = SERVICE_AUTH_SIGNIN_TYPE.FACEBOOK;
                }
                else if (url.startsWith("readermobile://google"))
                {
                    SVServicesAccount.getInstance().trackAction("Google Sign-In Button Tapped", "SUSI", "Sign-In", null);
                    authSignInType = SERVICE_AUTH_SIGNIN_TYPE.GOOGLE;
                }

                // Records on the shared account which sign-in path the user chose, before the
                // login flow starts.
                SVServicesAccount.getInstance().setSignInType(authSignInType);

                switch (authSignInType) {
                    case FACEBOOK:
                        onFBButtonClicked();
                        break;
                    case GOOGLE:
                        onGoogleButtonClicked();
                        break;
                    case IMS:
                    case IMS_SIGNUP:
                    case UNKNOWN:
                    default:
                        onGetStartedClicked();
                        break;
                }

                // Keeps the intercepted URL in a protected field that subclasses can read.
                mGetStartedURL = url;

                shouldOverride = true;

            }

            BBLogUtils.logFlow("setWebViewClient::shouldOverrideUrl returns:" + shouldOverride + " for url: " + url);

            return shouldOverride;
        }
    }

    /**
     * Starts true. onVisibilityChanged reloads the marketing page only when this flips from
     * signed-in back to signed-out.
     */
    private boolean mIsInSignedOutState = true;

    /**
     * Guards the one-time marketing page load on first attach. It also gates showErrorScreen,
     * showIMSAuthenticationPage and the base URI callbacks so they do nothing while detached.
     */
    protected boolean mAlreadyAttached = false;

    protected ServicesWebViewCompletionHandler mSignInCompletionHandler;
    protected ServicesSignInRequestedHandler mSignInRequestHandler;
    protected BBProgressView.BackPressHandler mLoadingProgressBackHandler;

    protected SVConstants.SERVICES_VARIANTS mServiceVariant;

    protected String mGetStartedURL;

    private boolean mTriggerSignUp = false;

    /**
     * When set before the first attach, onAttachedToWindow skips loading the marketing page.
     */
    private boolean mShowErrorScreen = false;

    /**
     * Stops a second login activity from being started while one is pending. It is cleared by the
     * result and error handlers, by onLoginSuccess and by showMarketingPage.
     */
    private boolean mShowingLoginActivity = false;

    /**
     * Replaced on each showErrorScreen call; it is null when the error page was shown without a
     * retry option.
     */
    private ErrorPageRetryHandler mRetryHandler;
    /**
     * Base URL passed with the error HTML, so relative references in the page resolve against the
     * app's raw resources.
     */
    protected static final String ADC_ERROR_PAGE_BASE_URL = "file:///android_res/raw/";
    /**
     * Link the error page navigates to for retry; the error screen's client intercepts it.
     */
    private static final String ADC_ERROR_PAGE_RETRY_URL = "readermobile://retry";
    /**
     * Non-null exactly while a progress dialog created here is showing.
     */
    private BBProgressView mProgressView;
    protected DCMAnalytics mAnalyticsHelper;

    /**
     * Kept so destroy can dismiss the Google Play alert if it is still open.
     */
    private AlertDialog mErrorAlertDialog = null;

    protected abstract String getMarketingPageURL();

    /**
     * These prefixes are matched with startsWith in shouldOverrideUrlLoading; returning null
     * switches that link off.
     */
    protected abstract String getMarketingPageGetStartedSignInURL();
    protected abstract String getMarketingPageGetStartedSignUpURL();
    protected abstract String getMarketingPageFacebookSignInURL();
    protected abstract String getMarketingPageGoogleSignInURL();
    public abstract String getWebViewTitle();

    /**
     * Action of the local broadcast sent after the RFE preferences fetch succeeds.
     */
    public static final String BROADCAST_ACTION_ON_FETCH_RFE_PREF_SUCCESS = "com.adobe.libs.services.SVServicesBaseWebView.fetchRfePrefSuccess";

    /**
     * The base constructor for this webview
     *
     * @param context                 Context of the calling Activity
     * @param completion              The completion handler to be called after a successful sign in
     * @param signInHandler           The callback to be called in setting the appropriate result code based on login
     *                                status on the host activity
     * @param progressBackHandler     The callback to be called when back is preseed on the progress dialog
     * @param serviceVariant          variant based on which url will be decided
     * @param analyticsHelper         analytics instance which was initalized with scoping string
     */
    public SVServicesBaseWebView(final Context context,
                                 final ServicesWebViewCompletionHandler completion,
                                 final ServicesSignInRequestedHandler signInHandler,
                                 final BBProgressView.BackPressHandler progressBackHandler,
                                 SVConstants.SERVICES_VARIANTS serviceVariant,
                                 DCMAnalytics analyticsHelper)
    {
        // Only stores the collaborators; no page is loaded until the view is attached.
        super(context);

        mSignInRequestHandler = signInHandler;
        mSignInCompletionHandler = completion;
        mLoadingProgressBackHandler = progressBackHandler;
        mAnalyticsHelper = analyticsHelper;
        mServiceVariant = serviceVariant;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Loads the marketing page on the first attach unless an error screen was requested.
        // Detaching resets the flag, so the next attach loads the page again.
        if (!mAlreadyAttached)
        {
            mAlreadyAttached = true;

            if (!mShowErrorScreen)
                showMarketingPage();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cleared first so callbacks that arrive while detached, such as base URI results or error
        // screens, do nothing.
        mAlreadyAttached = false;
        dismissProgressDialog();
        // Removing the client stops callbacks from loads still in flight from touching the
        // progress dialog or the flow.
        setWebViewClient(null);

        // While signed out, the marketing page and its cache are cleared on detach; a signed-in
        // session keeps them.
        if (!SVServicesAccount.getInstance().isSignedIn())
        {
            clearWebView();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Replaces the completion handler with a no-op one and dismisses any open alert before destroying the WebView
     */
    @Override
    public void destroy()
    {
        // Swaps in a no-op handler so any success or failure report after destroy reaches no one.
        mSignInCompletionHandler = new ServicesWebViewCompletionHandler()
        {
            @Override
            public void onSuccess()
            {

            }

            @Override
            public void onFailure(String msg, ServicesWebViewErrorType type)
            {

            }
        };

        // Dismissed here so the dialog does not outlive the WebView.
        if (mErrorAlertDialog != null && mErrorAlertDialog.isShowing())
        {
            mErrorAlertDialog.dismiss();
        }

        super.destroy();
    }

    /**
     * this is being used to track changes when the ADC WebViews is supposed to switch from marketingpage to
     * hubpage and vice versa.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // Each time the view becomes visible, a signed-in user is reported as a success. A
        // signed-out user gets the marketing page reloaded only if the view was last seen signed
        // in.
        if (visibility == VISIBLE)
        {
            if (SVServicesAccount.getInstance().isSignedIn())
            {
                mIsInSignedOutState = false;
                mSignInCompletionHandler.onSuccess();
            }
            else
            {
                if (!mIsInSignedOutState)
                {
                    showMarketingPage();
                }

                mIsInSignedOutState = true;
            }
        }
    }

    /**
     * Takes effect only if called before the first attach, because only onAttachedToWindow reads
     * it.
     */
    public void setShowErrorScreen(boolean showErrorScreen)
    {
        mShowErrorScreen = showErrorScreen;
    }

    /**
     * Destroys the internal WebView state, this is to be done only when recreating the WebView
     */
    public void destroyInternalState()
    {
        // Delegates to destroy, which also neutralises the completion handler.
        destroy();
    }

    public void onParentActivityFinished()
    {

    }

    /**
     * This function clears all the WebVIews cache and associated resources
     */
    protected void clearWebView()
    {
        // Loading about:blank before clearHistory keeps the previous page from staying reachable;
        // clearCache(true) also removes the disk cache files.
        loadUrl("about:blank");
        clearHistory();
        clearCache(true);
    }

    /**
     * Shown when Google Play is not set up but the network is available. Sign In starts the normal
     * get-started flow. Cancel calls dialog.cancel(), which runs the same cancel listener as a
     * back press and forwards to the progress back handler.
     */
    private void showGooglePlayAlert() {

        String action;

        // For example, the EXPORT_PDF_SUBSCRIPTION variant gives "Export PDF tapped - Purchase not
        // available".
        action = getServiceType(mServiceVariant) + " tapped - Purchase not available";
        mAnalyticsHelper.trackEvent(action);

        String msg = this.getResources().getString(R.string.IDS_GOOGLE_PLAY_ALREADY_SUBSCRIBED_DIALOG_MESSAGE);

        // Stored so destroy can dismiss it.
        mErrorAlertDialog = new AlertDialog.Builder(getContext())
                .setTitle(this.getResources().getString(R.string.IDS_GOOGLE_PLAY_ALREADY_SUBSCRIBED_DIALOG_TITLE))
                .setMessage(msg)
                .setPositiveButton(this.getResources().getString(R.string.IDS_SIGN_IN_STR), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onGetStartedClicked();
                    }
                })
                .setNegativeButton(this.getResources().getString(R.string.IDS_CANCEL_STR), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mLoadingProgressBackHandler.handleBackPress();
                    }
                })
                .show();
    }

    public void showMarketingPage()
    {
        // Reset so a later get-started tap can launch login again.
        mShowingLoginActivity = false;
        if (!SVServicesAccount.getInstance().isSignedIn())
        {
            // A subclass that reports Google Play as not set up never sees the marketing page. It
            // gets the purchase alert when online, or the network error page with a retry that
            // re-runs this method when offline.
            if (!hasGooglePlaySetup()) {
                if (BBNetworkUtils.isNetworkAvailable(getContext())) {
                    showGooglePlayAlert();
                } else {
                    showErrorScreen(getContext().getString(R.string.IDS_NETWORK_ERROR), new ErrorPageRetryHandler() {
                        @Override
                        public void execute() {
                            showMarketingPage();
                        }
                    });
                }
                return;
            }
            final String mpURL = getMarketingPageURL();
            // A new client per call gives each load a fresh error flag and the current marketing
            // URL.
            setWebViewClient(new MarketingPageWebViewClient(mpURL));
            loadMarketingPage(mpURL);
            // JavaScript must be enabled for the scripts that onPageFinished injects to reveal the
            // social buttons.
            getSettings().setJavaScriptEnabled(true);
        }
        else
        {
            // Already signed in, so the marketing page is skipped and the host is told of success
            // directly.
            onLoginSuccessInternal();
        }
    }

    /**
     * This is to load marketting page based on variant
     *
     * @param marketingPageURL that needs to be loaded
     */
    protected void loadMarketingPage(final String marketingPageURL)
    {
        // Hook so subclasses can change how the marketing URL is loaded.
        loadUrl(marketingPageURL);
    }

    /**
     * Subclasses can override this to report whether Google Play is set up
     */
    protected boolean hasGooglePlaySetup() { return true; }

    /**
     * Hanldes the result of IMS auth activity based on result
     */
    public boolean handleLoginResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true only for the three login request codes, so the host can route other results
        // elsewhere.
        boolean handled = false;

        // this can be the requestCode from IMS login or FB/Google Login Page
        if (requestCode == SVConstants.SERVICES_LOGIN_REQ_CODE ||
            requestCode == SVConstants.SERVICES_FB_REQ_CODE ||
            requestCode == SVConstants.SERVICES_GOOGLE_REQ_CODE)
        {
            handled = true;

            mShowingLoginActivity = false;
            // Success needs both RESULT_OK and a signed-in account; RESULT_OK without a session
            // falls through to the marketing page.
            if (resultCode == Activity.RESULT_OK && SVServicesAccount.getInstance().isSignedIn())
            {
                onLoginSuccess();
            }
            else if (resultCode == SVServiceIMSLoginActivity.RESULT_LOGIN_ERROR)
            {
                // An IMS login error shows the error page with no retry, while a social login
                // error shows a toast and returns to the marketing page.
                if(requestCode == SVConstants.SERVICES_LOGIN_REQ_CODE) {
                    onLoginFailure();
                }
                else
                {
                    Context appContext = SVContext.getInstance().getAppContext();
                    Toast.makeText(appContext, R.string.IDS_CLOUD_TRANSFER_ERROR_WITH_TITLE, SVConstants.TOAST_MSG_DISPLAY_TIME_IN_MS).show();
                    showMarketingPage();
                }
            }
            else
            {
                // Otherwise go back to the marketing page.
                showMarketingPage();
            }


        }

        return handled;
    }

    /**
     * No retry handler is given, so the error page's retry text is replaced with an empty string.
     */
    public void onLoginFailure()
    {
        mShowingLoginActivity = false;
        Context appContext = SVContext.getInstance().getAppContext();
        showErrorScreen(appContext.getString(R.string.IDS_CLOUD_TRANSFER_ERROR_WITH_TITLE), null);
    }

    /**
     * Public entry into the same path as the get-started link, including the network check and the
     * base URI fetch.
     */
    public void initiateSignIn()
    {
        onGetStartedClicked();
    }

    /**
     * The call-back for getting the current activity from getContext for ServiceAuthHandlerInterface
     */
    @Override
    public Activity getActivity() {
        // The view must be created with an Activity context, otherwise this cast throws
        // ClassCastException; showProgressDialog makes the same cast.
        return (Activity) getContext();
    }

    /**
     * Called once sign-in has succeeded
     */
    @Override
    public void onLoginSuccess()
    {
        // Runs analytics, starts the RFE preferences fetch, then reports success to the host.
        mShowingLoginActivity = false;
        String serviceType = getServiceType(mServiceVariant);
        // Tracking happens only when an analytics helper was supplied and the variant maps to a
        // service name.
        if (mAnalyticsHelper != null && serviceType != null)
        {
            trackMarketingPageAction("Service Marketing Page Login Success", serviceType, null);
        }

        // Fetch RFE only after login is successful
        SVFetchUsersRFEPreferences rfeTask = new SVFetchUsersRFEPreferences(
                new SVFetchUsersRFEPreferences.SVFetchUsersRFEPrefsHandler() {
                    @Override
                    public void success() {
                        if (SVServicesAccount.getInstance().isMobileLinkOn()) {
                            SVServicesAccount.getInstance().trackAction("Enabled at Sign-In", "Mobile Link", null, null);
                        }
                        // Notify listeners that the RFE preferences were fetched
                        Intent intent = new Intent(BROADCAST_ACTION_ON_FETCH_RFE_PREF_SUCCESS);
                        // Sent through LocalBroadcastManager, so only receivers registered with it
                        // in this process get the action.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                });
        // onLoginSuccessInternal runs right after the task is started and does not wait for its
        // success callback; listeners learn of the fetch from the broadcast.
        rfeTask.taskExecute();

        onLoginSuccessInternal();
    }

    @Override
    public void onLoginCancel()
    {
    }

    @Override
    public void onLoginError()
    {
        // Same handling as onLoginFailure: an error page with no retry option.
        mShowingLoginActivity = false;
        Context appContext = SVContext.getInstance().getAppContext();
        showErrorScreen(appContext.getString(R.string.IDS_CLOUD_TRANSFER_ERROR_WITH_TITLE), null);
    }

    /**
     * Internal handler for login success, notifies the completion handler
     */
    protected void onLoginSuccessInternal()
    {
        // Call back with success.
        mSignInCompletionHandler.onSuccess();
    }

    /**
     * this method is called when we encounter sign up url. this is to track which source is used to sign up to particular service
     */
    protected void logSignUpAnalyticsForService(final URL urlObj)
    {
        // Takes the last path component; for example, the path "/a/b/create_account" gives
        // "create_account". The sign-up event is tracked only for that exact value.
        String urlLastPathComponent = null;
        final String relativePath = urlObj.getPath();
        if (relativePath != null)
        {
            urlLastPathComponent = relativePath.substring(relativePath.lastIndexOf(File.separator) + 1);
        }

        if ("create_account".equals(urlLastPathComponent))
        {
            String serviceType = getServiceType(mServiceVariant);
            if (mAnalyticsHelper != null && serviceType != null)
            {
                trackMarketingPageAction("Service Marketing Page Sign Up Tapped", serviceType, null);
            }
        }
    }

    /**
     * Handles the event of when the in a marketting page get  started button is clicked
     */
    protected void onGetStartedClicked()
    {
        // The network check comes first, and its retry re-runs this whole method. If the base URIs
        // are missing, the async task reports to onPopulateBaseURIsSuccess or
        // onPopuplateBaseURIsFailure; otherwise the flow continues at once.
        final boolean networkError = loadErrorPageIfNetworkNotAvailable(new ErrorPageRetryHandler()
        {
            @Override
            public void execute()
            {
                onGetStartedClicked();
            }
        });

        if (!networkError)
        {
            if (!SVBlueHeronAPI.getInstance().isBaseURIPopulated())
            {
                // first make async request to get the base URIs
                new SVPopulateBaseURIsAsyncTask(this).taskExecute();
            }
            else
            {
                onGetStartedClickedListener();
            }
        }
    }

    protected void onGetStartedClickedListener()
    {

        // Signed out leads to the IMS login; the signed-in branch only asserts.
        if (!SVServicesAccount.getInstance().isSignedIn())
        {
            showIMSAuthenticationPage();
        }
        else
        {
            assert (false);
        }
    }

    /**
     * This method gets called when Facebook button is clicked
     */
    protected void onFBButtonClicked()
    {
        // Same offline handling as onGetStartedClicked, with a retry that re-runs the Facebook
        // flow.
        final boolean networkError = loadErrorPageIfNetworkNotAvailable(new ErrorPageRetryHandler()
        {
            @Override
            public void execute()
            {
                onFBButtonClicked();
            }
        });

        if (!networkError)
        {
            triggerSocialLogin(SERVICE_AUTH_SIGNIN_TYPE.FACEBOOK);
        }
    }

    protected void onGoogleButtonClicked()
    {
        // Same offline handling, with a retry that re-runs the Google flow.
        final boolean networkError = loadErrorPageIfNetworkNotAvailable(new ErrorPageRetryHandler()
        {
            @Override
            public void execute()
            {
                onGoogleButtonClicked();
            }
        });

        if (!networkError)
        {
            triggerSocialLogin(SERVICE_AUTH_SIGNIN_TYPE.GOOGLE);
        }
    }

    /**
     * This method gets called whenever any social login button is clicked
     */
    private void triggerSocialLogin(SERVICE_AUTH_SIGNIN_TYPE signinType)
    {
        // Does nothing when already signed in. The request code matches what handleLoginResult
        // expects for each provider, and any other type leaves it 0.
        if (!SVServicesAccount.getInstance().isSignedIn())
        {
            Intent loginIntent = SVServiceLoginFactory.getLoginIntent(getActivity(), signinType);
            int reqCode = 0;

            switch (signinType) {
                case FACEBOOK:
                    reqCode = SVConstants.SERVICES_FB_REQ_CODE;
                    break;
                case GOOGLE:
                    reqCode = SVConstants.SERVICES_GOOGLE_REQ_CODE;
                    break;
                default:
                    break;
            }

            // Launch the social login intent
            mSignInRequestHandler.signIn(loginIntent, reqCode);
        }
    }

    /**
     * A generic utility function for loading adc error page if the network is not available
     *
     * @param retryHandler called when the user taps retry
     * @return true if the error page was loaded
     */
    protected boolean loadErrorPageIfNetworkNotAvailable(final ErrorPageRetryHandler retryHandler)
    {
        // Returns true whenever the network is down, even if showErrorScreen drew nothing because
        // the view is detached.
        boolean errorPageLoaded = false;

        if (!BBNetworkUtils.isNetworkAvailable(getContext()))
        {
            showErrorScreen(getContext().getString(R.string.IDS_NETWORK_ERROR), retryHandler);
            errorPageLoaded = true;
        }
        return errorPageLoaded;
    }

    private void showIMSAuthenticationPage()
    {
        final boolean networkError = loadErrorPageIfNetworkNotAvailable(new ErrorPageRetryHandler()
        {
            @Override
            public void execute()
            {
                showIMSAuthenticationPage();
            }
        });

        if (!networkError && mAlreadyAttached && !mShowingLoginActivity) // only start login from an attached
        // WebView, and only once at a time
        {
            // Set before launching and cleared by the result, error and success handlers, so
            // repeated taps start only one login activity.
            mShowingLoginActivity = true;
            SERVICE_AUTH_SIGNIN_TYPE signInType = SERVICE_AUTH_SIGNIN_TYPE.IMS;
            // mTriggerSignUp comes from the last link intercepted in shouldOverrideUrlLoading.
            if (mTriggerSignUp)
            {
                signInType = SERVICE_AUTH_SIGNIN_TYPE.IMS_SIGNUP;
            }
            Intent logIn = SVServiceLoginFactory.getLoginIntent(getContext(),signInType);
            mSignInRequestHandler.signIn(logIn, SVConstants.SERVICES_LOGIN_REQ_CODE);
        }
    }


    /**
     * Override this if some state should be reset when IMS is loaded
     */
    protected void onIMSPageLoaded()
    {

    }

    /**
     * Does nothing while detached. Otherwise it clears the WebView, installs a client that catches
     * the retry link, and loads the raw HTML template with its placeholders filled in.
     */
    public void showErrorScreen(String errorMessage, final ErrorPageRetryHandler retryHandler)
    {
        if (mAlreadyAttached)
        {
            clearWebView();
            setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    boolean shouldOverride = false;

                    if (url.equals(ADC_ERROR_PAGE_RETRY_URL))
                    {
                        retry();
                        shouldOverride = true;
                    }

                    BBLogUtils.logFlow("showErrorScreen::setWebViewClient::shouldOverrideUrl returns:" + shouldOverride);

                    return shouldOverride;
                }
            });

            getSettings().setJavaScriptEnabled(true);
            String errorHTML = null;
            try
            {
                // If the raw resource cannot be read, the plain network error string becomes the
                // page; it has no placeholders, so the replacements below change nothing.
                errorHTML = SVFileUtils.readRawResourceInMemory(R.raw.adc_errorpage);
            }
            catch (IOException e)
            {
                errorHTML = getContext().getString(R.string.IDS_NETWORK_ERROR);
            }

            // With a null retryHandler, "$RETRY_STRING$" becomes "", so the page offers no retry
            // text.
            errorHTML = errorHTML.replace("$ERROR_STRING$", errorMessage);
            String retryString = retryHandler != null ? getContext().getString(R.string.IDS_CLOUD_TAP_TO_RETRY_STR) : "";
            errorHTML = errorHTML.replace("$RETRY_STRING$", retryString);

            // Stored so retry() can run it when the retry link is tapped.
            mRetryHandler = retryHandler;

            // The last argument is the history URL, given as an empty string.
            loadDataWithBaseURL(ADC_ERROR_PAGE_BASE_URL, errorHTML, BBFileUtils.getMimeTypeForFile(".html"), "utf-8", "");
            dismissProgressDialog();
        }
    }

    /**
     * Can be overriden by the parent class to modify set of instructions needed when the page is reloaded
     */
    public void reloadWebView()
    {
        // Default reload re-runs the marketing page flow, which skips to success if already signed
        // in.
        showMarketingPage();
    }

    public void retry()
    {
        mRetryHandler.execute();
    }

    /**
     * Called when fetching the base URIs fails
     */
    @Override
    public void onPopuplateBaseURIsFailure()
    {
        // Shown only while attached; the retry restarts the full get-started flow, including the
        // network check.
        if (mAlreadyAttached)
        {
            showErrorScreen(getContext().getString(R.string.IDS_NETWORK_ERROR), new ErrorPageRetryHandler()
            {
                @Override
                public void execute()
                {
                    onGetStartedClicked();
                }
            });
        }
    }

    @Override
    public void onPopulateBaseURIsSuccess()
    {
        // Continues the interrupted get-started flow only if the view is still attached.
        if (mAlreadyAttached)
        {
            onGetStartedClickedListener();
        }
    }

    /**
     * This will initialise the Progress dialog if not already done
     */
    protected void showProgressDialog()
    {
        // Keeps at most one dialog. If the activity is finishing, no dialog is created and any
        // existing one is dismissed instead.
        final boolean isActivityFinishing = ((Activity) getContext()).isFinishing();
        if (mProgressView == null && !isActivityFinishing)
        {
            mProgressView = new BBProgressView(getContext(), mLoadingProgressBackHandler);
            mProgressView.show();
        }
        else if (isActivityFinishing)
        {
            dismissProgressDialog();
        }
    }

    /**
     * Dismiss and release the reference to progress dialog
     */
    protected void dismissProgressDialog()
    {
        if (mProgressView != null)
        {
            mProgressView.dismiss();
            // Cleared so the next showProgressDialog can create a new dialog.
            mProgressView = null;
        }
    }

    public DCMAnalytics getAnalyticsHandler() {
        return mAnalyticsHelper;
    }

    public void trackMarketingPageAction(final String action, final String serviceType, HashMap<String, Object> contextData)
    {
        // A missing map is replaced by a new one; a map passed in gets the marketing page key
        // added to it.
        if (contextData == null)
        {
            contextData = new HashMap<String, Object>();
        }

        // For example, "Service Marketing Page Login Success" with "Export PDF" gives "Service
        // Marketing Page Login Success:Export PDF".
        final String analyticsEvent = action + ":" + serviceType;

        contextData.put("adb.event.eventInfo.marketingPageAction", analyticsEvent);
        mAnalyticsHelper.trackEvent(analyticsEvent, contextData);
    }

    public String getServiceType(SVConstants.SERVICES_VARIANTS serviceVariant)
    {
        String service = null;

        // Maps the current variant to a service name; variants not listed give null, which the
        // tracking callers check for before sending events.
        switch (mServiceVariant)
        {
            case PDF_PACK_SUBSCRIPTION:
                service = "Create PDF";
                break;

            case ACROBAT_PRO_SUBSCRIPTION:
                service = "Acrobat Pro";
                break;

            case EXPORT_PDF_SUBSCRIPTION:
                service = "Export PDF";
                break;

            case ADC_SUBSCRIPTION:
                service = "Document Cloud";
                break;
            default:
                break;
        }

        return service;
    }
}
