package com.adobe.libs.services;

import android.content.Context;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.utils.SVConstants;

public class SVIMSSignInWebView extends SVServicesBaseWebView {

    /**
     * Constructor
     *
     * @param context              Context to be used to create this view
     * @param completionHandler    Completion handler of the web view
     * @param signInRequestedHandler     Handler to notify when sign in is requested
     * @param progressBackPress    Handler which receives back press event when progress bar is
     *                             shown.
     * @param dcmAnalyticsHelper   Analytics helper
     */
    public SVIMSSignInWebView(Context context, ServicesWebViewCompletionHandler completionHandler,
                              ServicesSignInRequestedHandler signInRequestedHandler,
                              BBProgressView.BackPressHandler progressBackPress, DCMAnalytics dcmAnalyticsHelper) {
        super(context, completionHandler, signInRequestedHandler, progressBackPress, SVConstants.SERVICES_VARIANTS.ADC_SUBSCRIPTION, dcmAnalyticsHelper);
    }

    /**
     * Dismisses the progress dialog first, so it does not outlive the cleared page.
     */
    @Override
    protected void clearWebView() {
        dismissProgressDialog();
        super.clearWebView();
    }

    @Override
    public String getWebViewTitle() {
        return getContext().getString(R.string.IDS_SIGN_IN_STR);
    }

    /**
     * This view has no marketing page, so the marketing URLs are null and only the social sign-in
     * schemes below are supplied.
     */
    @Override
    protected String getMarketingPageURL() {
        return null;
    }

    @Override
    protected String getMarketingPageGetStartedSignInURL() {
        return null;
    }

    @Override
    protected String getMarketingPageGetStartedSignUpURL() {
        return null;
    }

    @Override
    protected String getMarketingPageFacebookSignInURL() {
        return "readermobile://facebook";
    }

    @Override
    protected String getMarketingPageGoogleSignInURL() {
        return "readermobile://google";
    }

    /**
     * A user who is already signed in skips the page and gets success at once. Otherwise the
     * progress dialog stays up until onIMSPageLoaded dismisses it.
     */
    @Override
    public void showMarketingPage() {
        if (!SVServicesAccount.getInstance().isSignedIn()) {
            showProgressDialog();
            onGetStartedClicked();
            getSettings().setJavaScriptEnabled(true);
        } else {
            mSignInCompletionHandler.onSuccess();
        }
    }

    @Override
    protected void onIMSPageLoaded() {
        dismissProgressDialog();
    }
}
