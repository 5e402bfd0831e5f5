/*
 * Web view that fills in the Blue Heron specifics for the shared services web view: its title, a
 * bundled marketing page, and the custom-scheme URLs that stand for the page's sign-in, sign-up,
 * Facebook and Google actions. The base class decides how these values are used.
 */
package com.adobe.libs.services.blueheron;

import android.content.Context;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.services.R;
import com.adobe.libs.services.SVServicesBaseWebView;
import com.adobe.libs.services.utils.SVConstants;

/**
 * @exclude
 */
public class SVBlueHeronWebView extends SVServicesBaseWebView
{
    /**
     * Points at an HTML file shipped in the app's raw resources, not at a remote page.
     */
    private static final String BH_MARKETING_PAGE_URLPATH = "file:///android_res/raw/adc_readermobile_getstarted.html";
    public static final String BH_MARKETING_PAGE_GET_STARTED_SIGN_IN_URL = "readermobile://bhgetstarted";
    public static final String BH_MARKETING_PAGE_GET_STARTED_SIGN_UP_URL = "readermobile://bhsignup";
    public static final String BH_MARKETING_PAGE_GET_STARTED_FB_URL = "readermobile://facebook";
    public static final String BH_MARKETING_PAGE_GET_STARTED_GOOGLE_URL = "readermobile://google";

    public SVBlueHeronWebView(Context context, ServicesWebViewCompletionHandler completion, ServicesSignInRequestedHandler signInRequestedHandler, BBProgressView.BackPressHandler progressBackHandler, DCMAnalytics analyticsHelper)
    {
        // Fixes the services variant to ADC_SUBSCRIPTION for this view; the other arguments are
        // passed through as given.
        super(context, completion, signInRequestedHandler, progressBackHandler, SVConstants.SERVICES_VARIANTS.ADC_SUBSCRIPTION, analyticsHelper);
    }

    @Override
    public String getWebViewTitle()
    {
        // Reads the title from string resources, so it follows the device locale.
        return getContext().getString(R.string.IDS_BLUE_HERON_LABEL);
    }

    @Override
    protected String getMarketingPageURL()
    {
        return BH_MARKETING_PAGE_URLPATH;
    }

    @Override
    protected String getMarketingPageGetStartedSignInURL()
    {
        return BH_MARKETING_PAGE_GET_STARTED_SIGN_IN_URL;
    }

    @Override
    protected String getMarketingPageGetStartedSignUpURL()
    {
        return BH_MARKETING_PAGE_GET_STARTED_SIGN_UP_URL;
    }

    @Override
    protected String getMarketingPageFacebookSignInURL()
    {
        return BH_MARKETING_PAGE_GET_STARTED_FB_URL;
    }

    @Override
    protected String getMarketingPageGoogleSignInURL()
    {
        return BH_MARKETING_PAGE_GET_STARTED_GOOGLE_URL;
    }
}
