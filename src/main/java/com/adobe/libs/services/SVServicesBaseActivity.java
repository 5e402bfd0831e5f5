/*
 * Hosts one of several service web views inside a single frame layout, chosen by a variant stored
 * in the launching intent. The static getIntent packs the variant's ordinal and an entitlement
 * flag, and onCreate reads both back, builds the callback handlers and creates the matching web
 * view. Success sets RESULT_OK and finishes. Failure shows an error screen inside the web view.
 * Sign-in requests from the web view come back through onActivityResult, which gives the web view
 * the first chance to handle them. Analytics lifecycle collection follows onResume and onPause,
 * and onDestroy detaches and tears down the web view before clearing its references.
 */
package com.adobe.libs.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.services.blueheron.SVBlueHeronWebView;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFWebView;
import com.adobe.libs.services.inappbilling.SVInAppBillingUtils;
import com.adobe.libs.services.utils.SVConstants.SERVICES_VARIANTS;

/**
 * This is a base activity for hosting the Export PDF, Create PDF, PDF Pack, Acrobat Pro and Blue Heron services via webview
 */

public class SVServicesBaseActivity extends AppCompatActivity
{
    /**
     * The only web view this activity hosts; assigned in onCreate and set back to null in
     * onDestroy after its state is destroyed.
     */
    private SVServicesBaseWebView mWebView;
    private static final String IS_ENTITLEMENT_CHECK_REQUIRED_BEFORE_SUBSCRIPTION_CHECK = "is_entitlement_check_required_bofore_subscription_check";
    private DCMAnalytics mAnalyticsHelper = null;

    private static final String SERVICE_VARIANT_STR = "service_variant";

    /**
     * Stores the variant as its ordinal, so onCreate can only decode it while the enum's constant
     * order is unchanged between the writer and the reader.
     */
    public static Intent getIntent(Context context, SERVICES_VARIANTS serviceVariantEnum, boolean entitlementCheckRequiredBeforeSubscription)
    {
        Intent serviceHubIntent = new Intent(context, SVServicesBaseActivity.class);
        serviceHubIntent.putExtra(SERVICE_VARIANT_STR, serviceVariantEnum.ordinal());
        serviceHubIntent.putExtra(IS_ENTITLEMENT_CHECK_REQUIRED_BEFORE_SUBSCRIPTION_CHECK, entitlementCheckRequiredBeforeSubscription);
        return serviceHubIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(!SVContext.isRunningOnTablet())
        {
            // On phones we lock to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.cloud_login_popup_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // With no variant extra, the default is ADC_SUBSCRIPTION, which leads to the
        // SVBlueHeronWebView branch below.
        int serviceVariantInt = getIntent().getIntExtra(SERVICE_VARIANT_STR, SERVICES_VARIANTS.ADC_SUBSCRIPTION.ordinal());

        // Defaults to true when the extra is absent; only the SVCreatePDFWebView variants receive
        // this flag.
        final boolean checkEntitledBeforeSubscribed = getIntent().getBooleanExtra(IS_ENTITLEMENT_CHECK_REQUIRED_BEFORE_SUBSCRIPTION_CHECK, true);

        // The ordinal is turned back into the constant by indexing values(), so a number outside
        // the enum's range would throw here.
        SERVICES_VARIANTS serviceVariant = SERVICES_VARIANTS.values()[serviceVariantInt];

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.cloudLoginLayout);

        // The success handler returns the launching intent itself as result data, so the caller
        // gets back the same extras it sent.
        SVServicesBaseWebView.ServicesWebViewCompletionHandler successFailureHandler = new SVServicesBaseWebView.ServicesWebViewCompletionHandler(){
            @Override
            public void onSuccess()
            {
                SVServicesBaseActivity.this.setResult(RESULT_OK, SVServicesBaseActivity.this.getIntent());
                SVServicesBaseActivity.this.finish();
            }

            @Override
            public void onFailure(String errorMessage, SVServicesBaseWebView.ServicesWebViewErrorType errorType)
            {
                // The handler is created before mWebView is assigned below, so the failure path
                // checks for a web view before asking it to show the error.
                if (null != mWebView)
                {
                    mWebView.showErrorScreen(errorMessage, null);
                }
                else
                {
                    BBLogUtils.logError("ALERT!!! ARServicesLoginActivity onFailure.");
                }
            }
        };

        // Fetched once per instance and shared with the web view and the lifecycle calls; it may
        // still be null if SVContext returns none.
        if(mAnalyticsHelper == null)
        {
            mAnalyticsHelper = SVContext.getAnalyticsHelper();
        }

        // Finishing without setResult leaves the caller with Android's default RESULT_CANCELED.
        BBProgressView.BackPressHandler servicesProgressBackHandler = new BBProgressView.BackPressHandler()
        {
            @Override
            public void handleBackPress()
            {
                SVServicesBaseActivity.this.finish();
            }
        };

        // The web view supplies both the login intent and its request code; the result returns
        // through onActivityResult, where handleLoginResult sees it first.
        SVServicesBaseWebView.ServicesSignInRequestedHandler signInRequestedHandler = new SVServicesBaseWebView.ServicesSignInRequestedHandler()
        {
            @Override
            public void signIn(Intent loginController, int requestCode)
            {
                SVServicesBaseActivity.this.startActivityForResult(loginController, requestCode);
            }
        };

        // Four variants share SVCreatePDFWebView and differ only in the variant passed through and
        // the title; ADC_SUBSCRIPTION uses SVBlueHeronWebView with no back-press handler and no
        // entitlement flag.
        switch(serviceVariant)
        {
            case EXPORT_PDF_SUBSCRIPTION:
                mWebView = new SVCreatePDFWebView(SVServicesBaseActivity.this, successFailureHandler, signInRequestedHandler, servicesProgressBackHandler, SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION, mAnalyticsHelper, checkEntitledBeforeSubscribed);
                getSupportActionBar().setTitle(R.string.IDS_EXPORT_PDF_SERVICE);
                break;

            case CREATE_PDF_SUBSCRIPTION:
                mWebView = new SVCreatePDFWebView(SVServicesBaseActivity.this, successFailureHandler, signInRequestedHandler, servicesProgressBackHandler, SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION, mAnalyticsHelper, checkEntitledBeforeSubscribed);
                getSupportActionBar().setTitle(R.string.IDS_PDF_PACK_SERVICE);
                break;

            case PDF_PACK_SUBSCRIPTION:
                mWebView = new SVCreatePDFWebView(SVServicesBaseActivity.this, successFailureHandler, signInRequestedHandler, servicesProgressBackHandler, SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION, mAnalyticsHelper, checkEntitledBeforeSubscribed);
                getSupportActionBar().setTitle(R.string.IDS_PDF_PACK_SERVICE);
                break;

            case ACROBAT_PRO_SUBSCRIPTION:
                mWebView = new SVCreatePDFWebView(SVServicesBaseActivity.this, successFailureHandler, signInRequestedHandler, servicesProgressBackHandler, SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION, mAnalyticsHelper, checkEntitledBeforeSubscribed);
                getSupportActionBar().setTitle(R.string.IDS_ACROBAT_PRO_SERVICE);
                break;

            case ADC_SUBSCRIPTION:
                mWebView = new SVBlueHeronWebView(SVServicesBaseActivity.this, successFailureHandler, signInRequestedHandler, null, mAnalyticsHelper);
                getSupportActionBar().setTitle(R.string.IDS_BLUE_HERON_LABEL);
                break;
        }
        // Runs after the switch, so the view must have been assigned by one of the cases above.
        frameLayout.addView(mWebView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Guarded because onDestroy clears the helper and SVContext may not provide one.
        if(mAnalyticsHelper != null)
        {
            mAnalyticsHelper.collectLifecycleData(this);
        }
    }

    /**
     * called when the activity is paused
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(mAnalyticsHelper != null)
        {
            mAnalyticsHelper.pauseCollectingLifecycleData();
        }
    }

    /**
     * The order matters: the web view is told its parent is finishing, removed from the layout
     * only if it is still a child, then has its internal state destroyed, and only after that is
     * the field cleared.
     */
    @Override
    public void onDestroy()
    {
        if (null != mWebView)
        {
            mWebView.onParentActivityFinished();
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.cloudLoginLayout);
            if(null != frameLayout)
            {
                if (frameLayout.indexOfChild(mWebView) >= 0)
                {
                    frameLayout.removeView(mWebView);
                }
            }
            mWebView.destroyInternalState();
            mWebView = null;
        }
        mAnalyticsHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The web view gets the first chance at every result, including the sign-in requests it
        // started; only results it declines are matched against the billing request code, and
        // anything else is dropped.
        if(!mWebView.handleLoginResult(requestCode,resultCode, data))
        {
            switch(requestCode)
            {
                // In-app billing request
                case 10101:
                    SVInAppBillingUtils.getInstance().handleIabActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
