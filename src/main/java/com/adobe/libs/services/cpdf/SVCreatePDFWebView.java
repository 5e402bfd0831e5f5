/*
 * Runs the subscription purchase flow for a document-conversion service inside a web view. After
 * sign-in it either finishes at once, or loads a marketing page whose links carry the SKU to buy,
 * passes that SKU to the in-app billing helper, and after a successful order shows a wait page and
 * polls the server until the subscription appears. Purchases still waiting to be provisioned are
 * kept in a shared-preferences file as two parallel comma-separated strings, one of "userID
 * variantName" entries and one of millisecond timestamps, which the static methods prune and
 * query. Many paths end in the sign-in completion handler built in the constructor, which reports
 * success or failure to the caller's completion. While the view is attached, local broadcasts
 * reload the page when accounts change or when the SKU list becomes available.
 */
package com.adobe.libs.services.cpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.buildingblocks.dialogs.BBProgressView;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.buildingblocks.utils.BBThreadUtils;
import com.adobe.libs.buildingblocks.utils.BBUtils;
import com.adobe.libs.services.R;
import com.adobe.libs.services.SVServicesBaseWebView;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.config.SVConfig;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.inappbilling.SVInAppBillingUtils;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVFileUtils;
import com.adobe.libs.services.utils.SVUtils;
import com.android.vending.billing.SkuDetails;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SVCreatePDFWebView extends SVServicesBaseWebView
{
    /**
     * Delay between subscription-status polls after a completed order: 10,000 ms.
     */
    private static final int PURCHASE_SUBSCRIPTION_STATUS_FETCH_INTERVAL = 1000 * 10; // ms
    /**
     * Overall polling window, measured from completeOrder; once 120,000 ms have passed, the
     * handler stops polling and reports a fatal error.
     */
    private static final int PURCHASE_STATUS_UPDATE_TIMEOUT = 1000 * 120; // ms
    /**
     * Message code used both to post and to cancel delayed polls, so removeMessages in
     * onDetachedFromWindow and showErrorScreen drops any pending poll.
     */
    private static final int REFRESH_SUBSCRIPTION_STATUS_MESSAGE = 1;

    /**
     * Pending-provisioning entries at least this old (86,400,000 ms) are dropped by
     * updatePendingProvisioningList, so the processing page stops appearing a day after the
     * purchase.
     */
    private static final int PROVISIONING_WAITING_PERRIOD = 1000 * 60 * 60 * 24; // ms; 24 hours; in which the provisioning wait screen will show up

    /**
     * Name of the shared-preferences file that holds the pending-provisioning list;
     * checkIfProvisioningPending and updatePendingProvisioningList open it through the application
     * context.
     */
    public static final String CLOUD_SERVICES_PURCHASE_TIME_OUT_PREFERENCE = "com.adobe.libs.services.cpdf.timedoutpreferences";
    /**
     * Key of the comma-separated "userID variantName" entries; entry i matches entry i of the
     * timestamp string stored under PURCHASE_TIME_OUT_TIME.
     */
    private static final String PURCHASE_TIME_OUT_USER_IDS = "purchaseTimedOutUserIDs";
    private static final String PURCHASE_TIME_OUT_TIME = "purchaseTimedOutTime";
    /**
     * Get Started link prefix; shouldOverrideUrlLoading matches purchase links by this prefix and
     * reads their skuid query parameter.
     */
    private static final String CPDF_MARKETING_PAGE_GET_STARTED_URL = "readermobile://cpdfgetstarted";
    /**
     * Country codes, compared case-insensitively with the signed-in account's country, for which
     * purchase is refused with a dialog.
     */
    private static final String sBlockedCountriesForInAppPurchases[] = { "CN" };
    
    /**
     * Created by completeOrder and null until an order completes, which is why each removeMessages
     * call is guarded by a null check.
     */
    private Handler mUpdateSubscriptionStatusHandler;
    /**
     * Most recent error dialog; each new error dialog replaces the reference, and destroy
     * dismisses it if it is still showing.
     */
    private AlertDialog mErrorDialog;
    /**
     * Duplicate-subscription warning, kept so a second warning is not stacked on top of a visible
     * one.
     */
    private AlertDialog mWarningDialog;
    /**
     * SKU taken from the Get Started link before sign-in; when set and valid, onPageFinished
     * resumes the purchase for it, and the poll timeout clears it.
     */
    private String mSelectedSKU = null;
    /**
     * Guard that lets startPurchaseWorkflowIfSubscriptionInfoAvailable set up the marketing page
     * or its dialogs only once; showErrorScreen and account removal reset it so a retry can run
     * again.
     */
    private boolean mMarketingPageLoaded = false;
    /**
     * SKU list cached by getInAppSubscriptionList; it is refetched from the billing helper only
     * while it is still null.
     */
    private ArrayList<SkuDetails> mInAppSubscriptionsList = null;
    
    /**
     * Wraps the caller's completion in mSignInCompletionHandler, which decides after sign-in
     * whether to finish, buy or fall back. When isEntitlementCheckRequiredBeforeSubscription is
     * set, an existing entitlement for the variant's service type counts as success before
     * subscription availability is checked.
     */
    public SVCreatePDFWebView(Context context, final ServicesWebViewCompletionHandler completion,
            ServicesSignInRequestedHandler signInRequestedHandler, BBProgressView.BackPressHandler progressBackHandler,
            final SVConstants.SERVICES_VARIANTS serviceVariant, DCMAnalytics analyticsHelper, final boolean isEntitlementCheckRequiredBeforeSubscription)
    {
        super(context, completion, signInRequestedHandler, progressBackHandler, serviceVariant, analyticsHelper);
        
        this.setFilterTouchesWhenObscured(true); // Ignore touches while another window overlaps this view
        
        mSignInCompletionHandler = new ServicesWebViewCompletionHandler() {
            
            @Override
            public void onSuccess()
            {
                // Checks run in order: entitlement (only when the flag asks for it), then an
                // existing subscription for this variant. Only when neither holds does the
                // purchase workflow start.
                if (SVServicesAccount.getInstance().isSignedIn())
                {
                    if (isEntitlementCheckRequiredBeforeSubscription && SVServicesAccount.getInstance().isEntitledForService(serviceVariant.mServiceType))
                    {
                        completion.onSuccess();
                    }
                    else if (SVServicesAccount.getInstance().isSubscriptionAvailableForService(mServiceVariant))
                    {
                        completion.onSuccess();
                    }
                    else
                    {
                        startPurchaseWorkflow();
                    }
                }
                else
                {
                    showMarketingPage(); // user is not signed in, so let's show him the marketing page
                    assert false;
                }                
            }
            
            @Override
            public void onFailure( final String errorMessage,  final ServicesWebViewErrorType errorType)
            {
                // A failure raised on the JavaScript thread is re-posted to the UI thread through
                // the context, which this cast requires to be an Activity.
                if (BBThreadUtils.isJSThread())
                {
                    ((Activity) getContext()).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            completion.onFailure(errorMessage, errorType);            
                        }
                    });
                }
                else
                {
                    completion.onFailure(errorMessage, errorType);            
                }
            }
        };
        
    }

    /**
     * On account removal the page is reloaded and mMarketingPageLoaded is reset, so the purchase
     * workflow can show the marketing page again.
     */
    BroadcastReceiver broadcastReceiver_userAccountRemoved = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadWebView();
            mMarketingPageLoaded = false;
        }
    };

    /**
     * A newly added account only reloads the page; mMarketingPageLoaded keeps its value.
     */
    BroadcastReceiver broadcastReceiver_userAccountAdded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadWebView();
        }
    };
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Registered here and unregistered in onDetachedFromWindow, so both receivers fire only
        // while the view is attached.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver_userAccountRemoved, new IntentFilter("com.adobe.libs.services.auth.SVServicesAccount.userAccountRemoved"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver_userAccountAdded, new IntentFilter("com.adobe.libs.services.auth.SVInitiateServicesAccountAsyncTask.userAccountAdded"));     
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels any queued poll so the handler does not run its timeout or refresh logic after
        // detachment.
        if (mUpdateSubscriptionStatusHandler != null)
            mUpdateSubscriptionStatusHandler.removeMessages(REFRESH_SUBSCRIPTION_STATUS_MESSAGE);
        
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver_userAccountRemoved);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver_userAccountAdded);
        // The SKU receiver is registered only by getMarketingPageURL when no SKUs are known yet;
        // it is released here together with the account receivers.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver_skuListPopulated);
        
        super.onDetachedFromWindow();
    }
    
    /**
     * After this, sendSubscribeButtonClickedEvent and logOnFailure skip their analytics work,
     * because both test mAnalyticsHelper for null.
     */
    @Override
    public void onParentActivityFinished()
    {
        // Drop the reference to the analytics helper
        mAnalyticsHelper = null;
    }

    /**
     * For a signed-in user who cannot purchase this variant, returns true so that the caller
     * reaches its purchase-not-allowed dialog instead of the billing-unavailable one. Otherwise
     * returns true only when billing is set up and at least one SKU is known; a null or empty list
     * counts as not set up.
     */
    @Override
    protected boolean hasGooglePlaySetup()
    {
        boolean hasGooglePlaySetup = false;
        
        if (SVServicesAccount.getInstance().isSignedIn() && !SVServicesAccount.getInstance().canPurchaseService(mServiceVariant))
        {
            hasGooglePlaySetup = true;
        }
        else
        {
            hasGooglePlaySetup = SVInAppBillingUtils.getInstance().isSupportedAndSuccessfullySetUp();
            
            if (hasGooglePlaySetup)
            {
                ArrayList<SkuDetails> subscriptionItemList = getInAppSubscriptionList();
                
                if (subscriptionItemList == null || subscriptionItemList.size() <= 0)
                {
                    hasGooglePlaySetup = false;
                }
            }
        }
        
        return hasGooglePlaySetup;
    }
    
    /**
     * CREATE_PDF and PDF_PACK share one title; any variant not listed returns null.
     */
    @Override
    public String getWebViewTitle()
    {
        String webViewTitle = null ;                
        Context context = getContext();

        if (mServiceVariant == SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION || mServiceVariant == SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION)
        {
            webViewTitle = context.getString(R.string.IDS_PDF_PACK_SERVICE);
        }
        else if (mServiceVariant == SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)
        {
            webViewTitle = context.getString(R.string.IDS_EXPORT_PDF_SERVICE);
        }
        else if (mServiceVariant == SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION)
        {
            webViewTitle = context.getString(R.string.IDS_ACROBAT_PRO_SERVICE);
        }
        
        return webViewTitle;
    }
    
    /**
     * Picks the URL in three steps: the variant picks the page family, being signed in or able to
     * use shared login picks the app-pane page over the seamless one, and the environment picks
     * the production or stage string.
     */
    @Override
    protected String getMarketingPageURL()
    {
        String marketingPageURL = null;
        Context appContext = getContext(); 
        String environment = "Prod";

        // Based on whether we are running the app against non release API, we will choose the corresponding stage environment for marketing page
        if (SVConfig.isGoogleWalletTestingEnabledOrPreRC())
        {
            // In test or pre-release builds the environment becomes the master URI, so the stage
            // URLs are used unless that URI equals "Prod", ignoring case.
            environment = SVServicesAccount.getInstance().getMasterURI();
        } 
        
        boolean ssoLoginPossible = SVServicesAccount.getInstance().shouldPerformSharedLogin();
        boolean isSignedIn = SVServicesAccount.getInstance().isSignedIn();

        switch (mServiceVariant)
        {
        case EXPORT_PDF_SUBSCRIPTION:
            if (isSignedIn || ssoLoginPossible)
            {
                if (environment.equalsIgnoreCase("Prod"))
                    marketingPageURL = appContext.getString(R.string.IDS_EPDF_MARKETING_PAGE_APP_PANE_URL);
                else
                    marketingPageURL = appContext.getString(R.string.IDS_EPDF_MARKETING_PAGE_APP_PANE_STAGE_URL);
            }
            else
            {
                if (environment.equalsIgnoreCase("Prod"))
                    marketingPageURL = appContext.getString(R.string.IDS_EPDF_MARKETING_PAGE_APP_PANE_SEAMLESS_URL);
                else
                    marketingPageURL = appContext.getString(R.string.IDS_EPDF_MARKETING_PAGE_APP_PANE_SEAMLESS_STAGE_URL);
            }

            break;
        case CREATE_PDF_SUBSCRIPTION:
        case PDF_PACK_SUBSCRIPTION:
            if (isSignedIn || ssoLoginPossible)
            {
                if (environment.equalsIgnoreCase("Prod"))
                    marketingPageURL = appContext.getString(R.string.IDS_CPDF_MARKETING_PAGE_APP_PANE_URL);
                else
                    marketingPageURL = appContext.getString(R.string.IDS_CPDF_MARKETING_PAGE_APP_PANE_STAGE_URL);
            }
            else
            {
                if (environment.equalsIgnoreCase("Prod"))
                    marketingPageURL = appContext.getString(R.string.IDS_CPDF_MARKETING_PAGE_APP_PANE_SEAMLESS_URL);
                else
                    marketingPageURL = appContext.getString(R.string.IDS_CPDF_MARKETING_PAGE_APP_PANE_SEAMLESS_STAGE_URL);
            }
            
            break;
        case ACROBAT_PRO_SUBSCRIPTION:
            if(isSignedIn || ssoLoginPossible)
            {
                if (environment.equalsIgnoreCase("Prod"))
                {
                    marketingPageURL = appContext.getString(R.string.IDS_ACROBAT_PRO_MARKETING_PAGE_APP_PANE_URL);
                }
                else
                {
                    marketingPageURL = appContext.getString(R.string.IDS_ACROBAT_PRO_MARKETING_PAGE_APP_PANE_STAGE_URL);
                }
            }
            else
            {
                if(environment.equalsIgnoreCase("Prod"))
                {
                    marketingPageURL = appContext.getString(R.string.IDS_ACROBAT_PRO_MARKETING_PAGE_APP_PANE_SEAMLESS_URL);
                }
                else
                {
                    marketingPageURL = appContext.getString(R.string.IDS_ACROBAT_PRO_MARKETING_PAGE_APP_PANE_SEAMLESS_STAGE_URL);
                }
            }
            
            break;
        default:
            assert (false); // should not be called
            break;            
        }
        
        // When SKUs are known, appends the app version and one product parameter per SKU. For
        // example, base "page?x=1" with version V and one SKU s1 priced P becomes
        // "page?x=1&appVersion=V&product=s1+P".
        if (marketingPageURL != null)
        {
            if (SVInAppBillingUtils.getInstance().deviceHasGooglePlayInstalled())
            {
                ArrayList<SkuDetails> subscriptionItemList = getInAppSubscriptionList();
                
                if (subscriptionItemList != null && subscriptionItemList.size() > 0)
                {
                    // The separator depends on whether the base URL already has a query, so the
                    // added parameters extend it instead of starting a second one.
                    String params = marketingPageURL.contains("?") ? "&" : "?";
        
                    params += "appVersion=" + BBUtils.getVersionName(getContext());
        
                    for (SkuDetails skuDetails: subscriptionItemList)
                    {
                        String skuStr = "&product=" + skuDetails.getSku() + "+" + skuDetails.getPrice();
                        params += skuStr;                    
                    }
                    
                    marketingPageURL = marketingPageURL + params;
                    // The list is available, so the SKU-populated receiver is no longer needed.
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver_skuListPopulated);
                }
                else
                {
                    // No SKUs yet: waits for the billing helper's broadcast, whose receiver
                    // reloads the page so this URL can be built again with products.
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver_skuListPopulated, new IntentFilter("com.adobe.libs.services.inappbilling.SVInappBillingUtils.skuListPopulated"));
                }
            }                
        }
        
        SVUtils.logit("SVCreatePDFWebView: marketingPageURL " + marketingPageURL);
        return marketingPageURL;
    }
    
    /**
     * Also used by InAppPurchaseWebViewClient to recognise purchase links.
     */
    @Override
    protected String getMarketingPageGetStartedSignInURL()
    {
        return CPDF_MARKETING_PAGE_GET_STARTED_URL;
    }

    @Override
    protected String getMarketingPageGetStartedSignUpURL()
    {
        return null;
    }

    @Override
    protected String getMarketingPageFacebookSignInURL()
    {
        return "readermobile://facebook";
    }

    @Override
    protected String getMarketingPageGoogleSignInURL()
    {
        return "readermobile://google";
    }
    
    /**
     * Before sign-in, stores the skuid from the Get Started link in mSelectedSKU so the purchase
     * can resume when the marketing page next finishes loading. When already signed in, the
     * completion handler's checks run directly.
     */
    @Override
    protected void onGetStartedClickedListener()
    {
        if (!SVServicesAccount.getInstance().isSignedIn())
        {
            if (mGetStartedURL != null)
            {
                mSelectedSKU = Uri.parse(mGetStartedURL).getQueryParameter("skuid");
                // Falls back to the variant's service name when the link has no skuid.
                sendSubscribeButtonClickedEvent(mSelectedSKU == null ? getServiceType(mServiceVariant) : getServiceTypeFromSKU(mSelectedSKU));
            }
            
            super.onGetStartedClickedListener();
        }
        else
        {
            mSignInCompletionHandler.onSuccess();
        }
    }
    
    @Override
    protected void onLoginSuccessInternal()
    {
        // For C-PDF, all Login/Signup are handled as onSuccess callbacks                
        mSignInCompletionHandler.onSuccess();
    }

    /**
     * Dismisses any dialog still showing before the base class tears the view down.
     */
    @Override
    public void destroy()
    {
        if (mErrorDialog != null && mErrorDialog.isShowing())
        {
            mErrorDialog.dismiss();
        }
        
        if (mWarningDialog != null && mWarningDialog.isShowing())
        {
            mWarningDialog.dismiss();
        }
        
        super.destroy();
    }
    
    /**
     * A pending purchase shows the local processing page. Otherwise, once per load, it shows one
     * of three things: a billing-unavailable dialog (online), the network error page (offline), or
     * the marketing page with the purchase client, or a purchase-not-allowed dialog.
     */
    private void startPurchaseWorkflowIfSubscriptionInfoAvailable()
    {
        Context appContext = getContext();
        
        if (checkIfProvisioningPending(mServiceVariant))
        {
            // Clears the current page before the local processing HTML is loaded.
            clearWebView();
            
            // Show Provisioning waiting page 
            String errorHTML;
            
            try
            {
                int resID = getPurchaseProcessingPageResourceID();
                
                // Variants with no raw page (-1) fall back to the plain message string, where the
                // placeholder replacements below have nothing to replace.
                if(resID != -1)
                    errorHTML = SVFileUtils.readRawResourceInMemory(resID);
                else
                    errorHTML = appContext.getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE);                
            }
            catch (IOException e)
            {
                errorHTML = appContext.getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE);
            }
            
            // Fills the template placeholders with the processing message and the service title.
            errorHTML = errorHTML.replace("$MESSAGE_STRING$", appContext.getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE));
            errorHTML = errorHTML.replace("$SERVICE_ID$", getWebViewTitle());
            
            // The base URL points at the raw resources folder, so relative references in the HTML
            // resolve against it.
            loadDataWithBaseURL("file:///android_res/raw/", errorHTML, BBFileUtils.getMimeTypeForFile(".html"), "utf-8", "");            
        }
        else if (!mMarketingPageLoaded)
        {
            // Set before branching, so repeated calls do nothing until showErrorScreen or account
            // removal clears the flag.
            mMarketingPageLoaded = true;
            if (!hasGooglePlaySetup())
            {
                if (BBNetworkUtils.isNetworkAvailable(getContext()))
                {
                    String message = getResources().getString(R.string.IDS_GOOGLE_PLAY_PURCHASE_NOT_ALLOWED_DIALOG_MESSAGE);
                    
                    // OK cancels the dialog, and cancelling runs the progress back handler, so the
                    // screen is left either way.
                    mErrorDialog = new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.IDS_GOOGLE_PLAY_PURCHASE_NOT_ALLOWED_DIALOG_TITLE)).setMessage(message)
                            .setNegativeButton(getResources().getString(R.string.IDS_OK_STR), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                              }
                           }).setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    mLoadingProgressBackHandler.handleBackPress();
                                }
                            }).show();
                }
                else
                {
                    showNetworkErrorScreen();                    
                }
            }
            else
            {
                // Billing is ready and purchase is allowed: installs the client that intercepts
                // purchase links, enables JavaScript for the page, and loads the URL built with
                // the SKU list.
                if (SVServicesAccount.getInstance().canPurchaseService(mServiceVariant))
                {
                    setWebViewClient(new InAppPurchaseWebViewClient());

                    getSettings().setJavaScriptEnabled(true);
                    loadUrl(getMarketingPageURL());
                }
                else
                {
                    // Any exception while building or showing this dialog is printed and
                    // swallowed, leaving the view as it is.
                    try
                    {
                        mErrorDialog = new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.IDS_PURCHASE_NOT_ALLOWED_ERROR_TITLE))
                                .setMessage(getResources().getString(R.string.IDS_PURCHASE_NOT_ALLOWED_ERROR_MESSAGE)).setNegativeButton(getResources().getString(R.string.IDS_OK_STR), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        mLoadingProgressBackHandler.handleBackPress();
                                    }
                                }).show();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * A signed-in user without entitlement data gets it fetched first. A server result re-runs the
     * completion handler's checks, while a failed fetch continues into the workflow anyway.
     */
    private void startPurchaseWorkflow()
    {       
        if (SVServicesAccount.getInstance().isSignedIn() && !SVServicesAccount.getInstance().hasEntitlementInfoInKeySet())
        {
            // User has signed in but his entitlement information hasn't been fetched yet
            SVFetchUsersSubscriptionsAsyncTask asyncTask = new SVFetchUsersSubscriptionsAsyncTask(new SVFetchUsersSubscriptionsAsyncTask.FetchUsersSubscriptionStatusCompletionHandler()
            {
                @Override
                public void execute(boolean valueFetchedFromServer)
                {
                    // The fetch can finish after the view has gone; its result is ignored unless
                    // mAlreadyAttached is set.
                    if (mAlreadyAttached)
                    {
                        if (valueFetchedFromServer)
                        {
                            mSignInCompletionHandler.onSuccess();
                        }
                        else
                        {
                            startPurchaseWorkflowIfSubscriptionInfoAvailable();
                        }
                    }
                }
                
            });

            asyncTask.taskExecute(new Void[0]);
        }
        else
        {
            // User hasn't signed in or we have already fetched his entitlement information so are ready to proceed with the subscription flow
            startPurchaseWorkflowIfSubscriptionInfoAvailable();
        }
    }
    
    /**
     * Tablet and phone use different raw pages. Only PDF_PACK, ACROBAT_PRO and EXPORT_PDF have
     * one, so CREATE_PDF gets -1 and the caller falls back to a string.
     */
    private int getPurchaseProcessingPageResourceID()
    {
        int resID = -1;
        
        if (SVContext.isRunningOnTablet())
        {
            if (mServiceVariant == SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION || mServiceVariant == SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION)
            {
                resID = R.raw.cpdf_processing_purchase_app_pane;
            }
            else if (mServiceVariant == SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)
            {
                resID = R.raw.epdf_processing_purchase_app_pane;
            }
        }
        else 
        {
            if (mServiceVariant == SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION || mServiceVariant == SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION)
            {
                resID = R.raw.cpdf_processing_purchase;
            }
            else if (mServiceVariant == SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)
            {
                resID = R.raw.epdf_processing_purchase;
            }
        }
        
        return resID;
    }
    
    /**
     * Same device and variant mapping as the processing page, but for the wait page shown by
     * completeOrder.
     */
    private int getPurchaseProvisioningPageResourceID()
    {
        int resID = -1;
        
        if (SVContext.isRunningOnTablet())
        {
            if (mServiceVariant == SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION || mServiceVariant == SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION)
            {
                resID = R.raw.cpdf_wait_app_pane;
            }
            else if (mServiceVariant == SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)
            {
                resID = R.raw.epdf_wait_app_pane;
            }
        }
        else
        {
            if (mServiceVariant == SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION || mServiceVariant == SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION)
            {
                resID = R.raw.cpdf_wait;
            }
            else if (mServiceVariant == SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)
            {
                resID = R.raw.epdf_wait;
            }
        }
        
        return resID;
    }    
    
    /**
     * Only signed-in users are checked. The first matching code shows a dialog naming the service,
     * stops the loop and returns false; signed-out users and a null country code are allowed.
     */
    private boolean isInAppPurchaseAvailableInUsersCountry()
    {
        boolean isInAppPurchaseAvailable = true;
        
        if (SVServicesAccount.getInstance().isSignedIn())
        {
            String userCountryCode = SVServicesAccount.getInstance().getCountryCode();
    
            for (String countryCode : sBlockedCountriesForInAppPurchases)
            {
                if (countryCode.equalsIgnoreCase(userCountryCode))
                {
                    isInAppPurchaseAvailable = false;
                    
                    mErrorDialog = new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.IDS_GOOGLE_PLAY_PURCHASE_NOT_ALLOWED_DIALOG_TITLE))
                            .setMessage(getResources().getString(R.string.IDS_SERVICE_SUBSCRIPTION_UNAVAILABLE).replace("$SERVICE_NAME$", mServiceVariant.mDisplayName))
                            .setNegativeButton(getResources().getString(R.string.IDS_OK_STR), new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                  dialog.cancel();
                             }
                          }).setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                               @Override
                               public void onCancel(DialogInterface dialog)
                               {
                                   mLoadingProgressBackHandler.handleBackPress();
                               }
                           }).show();
                          break;
                }
            }
        }

        return isInAppPurchaseAvailable;
    }
    
    /**
     * Converts a SKU to the label used as serviceType in analytics. A SKU the helper cannot map
     * gives null, and service types not listed use their toString.
     */
    private String getServiceTypeFromSKU(String selectedSKU)
    {
        String service = null;
        
        SVConstants.SERVICE_TYPE serviceType = SVInAppBillingUtils.getInstance().convertSkuIdToServiceType(selectedSKU);
        if (serviceType != null)
        {
            if(serviceType == SVConstants.SERVICE_TYPE.EXPORTPDF_SERVICE)
            {
                service = "Export PDF";
            }
            else if(serviceType == SVConstants.SERVICE_TYPE.CREATEPDF_SERVICE)
            {
                service = "Create PDF";
            }
            else if(serviceType == SVConstants.SERVICE_TYPE.ACROBATPRO_SERVICE)
            {
                service = "Acrobat Pro";
            }
            else
            {
                service = serviceType.toString();
            }
        }
        
        return service;
    }
    
    private void sendSubscribeButtonClickedEvent(String service)
    {
        if (mAnalyticsHelper != null)
        {
            HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("serviceType", service);
        }
    }

    /**
     * Sends a report that trackInAppPurchaseReport extends with the service; for example, service
     * X produces the event "In-App Purchase Failure:Unknown:X".
     */
    public void logOnFailure()
    {
        String service = getServiceType(mServiceVariant);
    
        if (mAnalyticsHelper != null && service != null)
        {
            HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("serviceType", service);
            trackInAppPurchaseReport("In-App Purchase Failure" + ":" + "Unknown", contextData);
        }
    }
    
    // Subscription for the service was successful.
    // Records the pending provisioning, shows the wait page and polls the subscription status.
    public void completeOrder()
    {
        BBLogUtils.logFlow("completeOrder(): Purchase was successful");

        // Recorded first so that checkIfProvisioningPending shows the processing page if the user
        // comes back before provisioning finishes.
        addUserAdobeIDToTimedOutList();
        // Removes the purchase client so its hooks do not act on the local wait page.
        setWebViewClient(null);
        clearWebView();
        String html;

        try
        {
            int resID = getPurchaseProvisioningPageResourceID();

            if(resID != -1)
                html = SVFileUtils.readRawResourceInMemory(resID);
            else
                html = getContext().getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE);
        }
        catch (IOException e)
        {
            html = getContext().getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE);
        }

        html = html.replace("$PROCESSING_STRING$", getContext().getString(R.string.IDS_ERROR_STORE_PROCESSING_PURCHASE));
        html = html.replace("$SERVICE_ID$", getWebViewTitle());
            	
        loadDataWithBaseURL("file:///android_res/raw/", html, BBFileUtils.getMimeTypeForFile(".html"), "utf-8", "");
            	
        // Start of the polling window, captured by the handler below.
        final long startTime = System.currentTimeMillis();
            	
        // Each refresh message checks the elapsed time. Within 120 s it fetches again, and the
        // fetch re-posts a message 10 s later if the subscription is still missing. Once 120 s
        // have passed it clears mSelectedSKU and fails with a message naming the service and
        // account. For example, polls run at about 0, 10, 20 s and so on, plus fetch time.
        mUpdateSubscriptionStatusHandler = new Handler()
        {
        	public void handleMessage(Message msg)
        	{
        		switch (msg.what)
        		{
        		case REFRESH_SUBSCRIPTION_STATUS_MESSAGE:
        			{
        				long currentTime = System.currentTimeMillis();
        				
        				if (currentTime - startTime < PURCHASE_STATUS_UPDATE_TIMEOUT)
        				{
                            refreshServiceSubscriptionStatus();
        				}
        				else
        				{
                            mSelectedSKU = null;
                            
                            String errorMessage = getContext().getString(R.string.IDS_ERROR_VALIDATING_STORE_PURCHASE);
                            errorMessage = errorMessage.replace("$SERVICE_ID$", getWebViewTitle());
                            errorMessage = errorMessage.replace("$ADOBE_ID$", SVServicesAccount.getInstance().getUserAdobeID());
                            
                            setWebViewClient(null);
                            mSignInCompletionHandler.onFailure(errorMessage, ServicesWebViewErrorType.FATAL_ERROR);
        				}
        				
        				break;
        			}
        		}
        		super.handleMessage(msg);
        	}
        };
        
        // The first fetch runs immediately; later ones are driven by the handler.
        refreshServiceSubscriptionStatus();        
    }
    
    /**
     * When the subscription is found, prunes the now-provisioned entry from the pending list and
     * finishes through the completion handler; otherwise schedules the next poll. Relies on
     * completeOrder having created mUpdateSubscriptionStatusHandler.
     */
    private void refreshServiceSubscriptionStatus() 
    {
    	SVFetchUsersSubscriptionsAsyncTask asyncTask = new SVFetchUsersSubscriptionsAsyncTask(new SVFetchUsersSubscriptionsAsyncTask.FetchUsersSubscriptionStatusCompletionHandler()
    	{
            @Override
            public void execute(boolean valueFetchedFromServer)
            {
                if (SVServicesAccount.getInstance().isSubscriptionAvailableForService(mServiceVariant))
                {
                    updatePendingProvisioningList();
                    mSignInCompletionHandler.onSuccess();
                }
                else
                {
                    Message message = Message.obtain();
                    message.what = REFRESH_SUBSCRIPTION_STATUS_MESSAGE;
                    
                    mUpdateSubscriptionStatusHandler.sendMessageDelayed(message, PURCHASE_SUBSCRIPTION_STATUS_FETCH_INTERVAL);
                }
            }        		
    	});
    	
    	asyncTask.taskExecute(new Void[0]);
    }
        
    /**
     * Appends "userID variantName" and the current time to the two parallel strings, starting both
     * fresh if they are absent. For example, "u1 N1" and "100" become "u1 N1,u2 N2" and "100,200".
     */
    private void addUserAdobeIDToTimedOutList()
    {
        // Mode 0 is MODE_PRIVATE, so the file is visible only to this app.
        SharedPreferences preferences = getContext().getSharedPreferences(CLOUD_SERVICES_PURCHASE_TIME_OUT_PREFERENCE, 0);
        String userAdobeID = SVServicesAccount.getInstance().getUserAdobeID();
        
        String userIDs = preferences.getString(PURCHASE_TIME_OUT_USER_IDS, null);
        String registeredTime = preferences.getString(PURCHASE_TIME_OUT_TIME, null);
        
        if (userIDs == null)
        {
            userIDs = (userAdobeID + " " + mServiceVariant.mName);
            registeredTime = "" + System.currentTimeMillis();
        }
        else
        {
            userIDs += ("," + userAdobeID + " " + mServiceVariant.mName);
            registeredTime += ("," + System.currentTimeMillis());
        }
    
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PURCHASE_TIME_OUT_USER_IDS, userIDs);
        editor.putString(PURCHASE_TIME_OUT_TIME, registeredTime);
        editor.apply();
    }    
    
    /**
     * Prunes the list first, then checks whether the current user has an entry for a variant that
     * covers the requested one. EXPORT_PDF counts pending EXPORT_PDF, ACROBAT_PRO and PDF_PACK
     * entries; PDF_PACK counts PDF_PACK and ACROBAT_PRO; ACROBAT_PRO counts only itself. Any other
     * variant returns false.
     */
    public static boolean checkIfProvisioningPending(SVConstants.SERVICES_VARIANTS serviceVariant)
    {
        boolean isProvisioningPending = false;
        updatePendingProvisioningList();
        
        String userAdobeID = SVServicesAccount.getInstance().getUserAdobeID();

        // Without a user ID, nothing is reported as pending.
        if (userAdobeID != null)
        {
            SharedPreferences preferences = SVContext.getInstance().getAppContext().getSharedPreferences(CLOUD_SERVICES_PURCHASE_TIME_OUT_PREFERENCE, 0);
            String userIDs = preferences.getString(PURCHASE_TIME_OUT_USER_IDS, null);
            
            if (userIDs == null)
            {
                isProvisioningPending = false;
            }
            else
            {
                if (serviceVariant == SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION)
                {
                    if(userIDs.contains(userAdobeID + " " + SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION.mName) || 
                            userIDs.contains(userAdobeID + " " + SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION.mName) ||
                            userIDs.contains(userAdobeID + " " + SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION.mName))
                    {
                        isProvisioningPending = true;
                    }
                }
                else if (serviceVariant == SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION)
                {
                    if (userIDs.contains(userAdobeID + " " + SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION.mName) || 
                            userIDs.contains(userAdobeID + " " + SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION.mName))
                    {
                        isProvisioningPending = true;
                    }
                }
                else if (serviceVariant == SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION)
                {
                    if (userIDs.contains(userAdobeID + " " + SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION.mName))
                    {
                        isProvisioningPending = true;
                    }
                }
            }                
        }        
            
        return isProvisioningPending;
    }
    
    /**
     * Rewrites the list, keeping only entries younger than 24 hours that are not already
     * subscribed for the current user. Arrays of different lengths, or an empty result, clear the
     * whole file.
     */
    public static void updatePendingProvisioningList()
    {       
        String currentUserAdobeID = SVServicesAccount.getInstance().getUserAdobeID();
        
        SharedPreferences preferences = SVContext.getInstance().getAppContext().getSharedPreferences(CLOUD_SERVICES_PURCHASE_TIME_OUT_PREFERENCE, 0);
    
        SharedPreferences.Editor editor = preferences.edit();
        String userIDString = preferences.getString(PURCHASE_TIME_OUT_USER_IDS, null);
        String registeredTimeString = preferences.getString(PURCHASE_TIME_OUT_TIME, null);

        if (userIDString != null)
        {
            // Parallel arrays: index i of each describes one recorded purchase.
            String[] userIDs = userIDString.split(",");
            String[] time = registeredTimeString.split(",");
            
            if (userIDs.length != time.length)
            {
                // Sanity check to ignore bad data
                editor.clear();
            }
            else
            {
                userIDString = null;
                registeredTimeString = null;
    
                for (int i = 0; i < userIDs.length; i++)
                {
                    // entryInfo[0] is the user ID and entryInfo[1] the variant name, in the format
                    // written by addUserAdobeIDToTimedOutList.
                    String[] entryInfo = userIDs[i].split(" ");
                    boolean isValidEntry = true;
                    
                    // Subscription status is checked only for the current user's entries; other
                    // users' entries stay until they age out.
                    if (currentUserAdobeID != null && entryInfo[0].equals(currentUserAdobeID))
                    {
                        boolean justProvisioned = SVServicesAccount.getInstance().isSubscriptionAvailableForService(SVConstants.SERVICES_VARIANTS.getVariantFromName(entryInfo[1]));
                    
                        if (justProvisioned)
                        {
                            isValidEntry = false;
                        }
                    }
                    
                    if (isValidEntry)
                    {
                        // Age test: for example, stored time 1,000 and now 86,401,001 give
                        // 86,400,001 ms, which is not below the limit, so the entry is dropped.
                        isValidEntry = (System.currentTimeMillis() - Long.parseLong(time[i])) < PROVISIONING_WAITING_PERRIOD;
                    }
                    
                    if (isValidEntry)
                    {
                        if (userIDString == null)
                        {
                            userIDString = userIDs[i];
                            registeredTimeString = time[i];
                        }
                        else
                        {
                            userIDString += ("," + userIDs[i]);
                            registeredTimeString += ("," + time[i]);
                        }
                    }
                }
                
                if (userIDString == null)
                {
                    editor.clear();
                }
                else
                {
                    editor.putString(PURCHASE_TIME_OUT_USER_IDS, userIDString);
                    editor.putString(PURCHASE_TIME_OUT_TIME, registeredTimeString);
                }
            }
        }
        
        // Also persists a clear from either branch above; apply writes asynchronously.
        editor.apply();
    }
    
    /**
     * The retry restarts the whole purchase workflow, which can show the marketing page again
     * because showErrorScreen has reset mMarketingPageLoaded.
     */
    public void showNetworkErrorScreen()
    {
        showErrorScreen(getContext().getString(R.string.IDS_NETWORK_ERROR), new SVServicesBaseWebView.ErrorPageRetryHandler()
        {        
            @Override
            public void execute()
            {
                startPurchaseWorkflow();
            }        
        });
    }
    
    @Override
    public void showErrorScreen(String errorMessage, ErrorPageRetryHandler retryHandler)
    {
        // Resets the once-only guard and stops polling before the base class shows the error page.
        mMarketingPageLoaded = false;
        
        if (mUpdateSubscriptionStatusHandler != null)
        {
            mUpdateSubscriptionStatusHandler.removeMessages(REFRESH_SUBSCRIPTION_STATUS_MESSAGE);
        }
        
        super.showErrorScreen(errorMessage, retryHandler);
    }
    
    /**
     * Installed only when the marketing page is loaded for purchase. It turns load errors into the
     * network error page, shows progress for the marketing page, and turns Get Started links into
     * purchases.
     */
    private class InAppPurchaseWebViewClient extends WebViewClient
    {
        /**
         * Set by onReceivedError and not reset in this client; onPageFinished shows the network
         * error screen while it is set.
         */
        private boolean mReceivedError = false;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            BBLogUtils.logFlow("InAppPurchaseWebClient::onReceivedError with description " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            mReceivedError = true;
        }

        /**
         * With billing ready, strips the query from the marketing URL and shows progress for any
         * load starting with that base; without billing, only an exact case-insensitive match
         * shows progress. With billing ready, a marketing URL without "?" shows no progress.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            
            String marketingUrl = getMarketingPageURL();            
            
            if(SVInAppBillingUtils.getInstance().isSupportedAndSuccessfullySetUp() && marketingUrl != null && !marketingUrl.isEmpty())
            {
                int index = marketingUrl.indexOf("?");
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
                showProgressDialog();
            }
        }

        /**
         * A SKU kept from before sign-in starts the purchase once the page has loaded, provided
         * billing is set up and the SKU is a valid subscription. Progress is dismissed in every
         * case.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (mReceivedError)
            {
                showNetworkErrorScreen();
            }
            else if ((mSelectedSKU != null && mSelectedSKU.length() != 0) && SVInAppBillingUtils.getInstance().isSupportedAndSuccessfullySetUp() && SVInAppBillingUtils.getInstance().isValidSubscriptionSKU(mSelectedSKU))
            {
                subscribeButtonClicked(mSelectedSKU);
            }
            
            dismissProgressDialog();
        }

        /**
         * Get Started links with a valid skuid start the purchase, or show the network error page
         * when offline, and are consumed. Other https URLs load in the view, and any other scheme
         * ends the flow with a network-error failure. A null URL is consumed with no action.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean shouldOverride = true;
            
            if (url != null)
            {
                try
                {
                    String selectedSKU = Uri.parse(url).getQueryParameter("skuid");
                    
                    if (url.startsWith(getMarketingPageGetStartedSignInURL()) && SVInAppBillingUtils.getInstance().isSupportedAndSuccessfullySetUp() && selectedSKU != null && SVInAppBillingUtils.getInstance().isValidSubscriptionSKU(selectedSKU))
                    {                        
                        if (BBNetworkUtils.isNetworkAvailable(getContext()))
                        {
                            String service = getServiceTypeFromSKU(selectedSKU);

                            sendSubscribeButtonClickedEvent(service);
                            subscribeButtonClicked(selectedSKU);
                        }
                        else
                        {
                            showNetworkErrorScreen();
                        }
                    }
                    else
                    {
                        // java.net.URL throws MalformedURLException for a scheme it has no handler
                        // for, which leads to the network error page below.
                        URL urlObj = new URL(url);
                        String urlProtocol = urlObj.getProtocol();

                        if ((urlProtocol != null) && ("https".equals(urlProtocol)))
                        {
                            shouldOverride = false;
                        }
                        else
                        {
                            mSignInCompletionHandler.onFailure(getContext().getString(R.string.IDS_NETWORK_ERROR), ServicesWebViewErrorType.DEFAULT);
                        }
                    }
                }
                catch (MalformedURLException e)
                {
                    showNetworkErrorScreen();
                }                
            }

            BBLogUtils.logFlow("InAppPurchaseWebClient::shouldOverrideUrl returns:" + shouldOverride + " for url:" + url);
            
            return shouldOverride;
        }
        
        /**
         * The purchase goes ahead only when the country is allowed; the blocked case has already
         * shown its dialog.
         */
        private void subscribeButtonClicked(String selectedSKU)
        {
            if (isInAppPurchaseAvailableInUsersCountry())
            {
                showDuplicateSubscriptionWarningAndStartInAppPurchase(selectedSKU);
            }   
        }
        
        /**
         * If the account holds a subscription the billing account marks as needing cancellation
         * for this variant, asks for confirmation first. Continue starts the purchase, and Cancel
         * runs the back handler. Otherwise the purchase starts directly.
         */
        private void showDuplicateSubscriptionWarningAndStartInAppPurchase(final String selectedSKU)
        {
            SVConstants.SERVICES_VARIANTS subscriptionNeedingCancellation = SVServicesAccount.getInstance().getSubscriptionNeedingCancellation(mServiceVariant);
            
            if (subscriptionNeedingCancellation != null)
            {
                // Skip if the warning dialog is already visible
                if (mWarningDialog == null || !mWarningDialog.isShowing())
                {
                    String cancellableSubscription = subscriptionNeedingCancellation.mDisplayName;
                    // A fixed leading word and its space, if present, are removed to form the
                    // short name used for $SUBSCRIPTION_2_SHORT$.
                    String adobeStr = "Adobe ";
                    
                    if(cancellableSubscription.startsWith(adobeStr))
                        cancellableSubscription = cancellableSubscription.substring(adobeStr.length()) ;
                    
                    String message;
                    message = getResources().getString(R.string.IDS_DUPLICATE_SUBSCRIPTION_WARNING_PREFIX);
                    message = message.replace("$SUBSCRIPTION_1$", mServiceVariant.mDisplayName);
                    message = message.replace("$SUBSCRIPTION_2$", subscriptionNeedingCancellation.mDisplayName);
                    message = message.replace("$SUBSCRIPTION_2_SHORT$", cancellableSubscription);
                                
                    mWarningDialog = new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.IDS_CONTINUE_PURCHASE_STR))
                            .setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.IDS_CONTINUE_STR),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    SVInAppBillingUtils.getInstance().initiateInAppPurchase(getContext(), selectedSKU, SVCreatePDFWebView.this);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.IDS_CANCEL_STR), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                             }).setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                  public void onCancel(DialogInterface dialog)
                                  {
                                        mLoadingProgressBackHandler.handleBackPress();
                                  }
                             }).show();
                }
            }
            else
            {
                SVInAppBillingUtils.getInstance().initiateInAppPurchase(getContext(), selectedSKU, SVCreatePDFWebView.this);
            }
        }
    }
    
    /**
     * A null result leaves the cache empty, so the next call asks the helper again; a non-null
     * list, even an empty one, is kept.
     */
    private ArrayList<SkuDetails> getInAppSubscriptionList()
    {
        if (mInAppSubscriptionsList == null)
        {
            mInAppSubscriptionsList = SVInAppBillingUtils.getInstance().getInAppItemsList();
        }
        
        return mInAppSubscriptionsList;
    }    
  
    /**
     * One-shot: reloads once the SKU list is populated, then unregisters itself so later
     * broadcasts are ignored.
     */
    BroadcastReceiver mBroadcastReceiver_skuListPopulated = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadWebView();
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver_skuListPopulated);
        }
    };
    
    /**
     * The event name is the report and the serviceType joined with ":"; a missing serviceType only
     * logs an error. mAnalyticsHelper is dereferenced without a check, so callers must ensure it
     * is set.
     */
    public void trackInAppPurchaseReport(String report, HashMap<String, Object> contextData)
    {
        Object serviceTypeObj = contextData.get("serviceType");
    
        if (serviceTypeObj != null)
        {
            String serviceType = serviceTypeObj.toString();
            String analyticsAction = report;
            String analyticsEvent = analyticsAction + ":" + serviceType;
    
            if (contextData == null)
            {
                contextData = new HashMap<String, Object>();
            }
    
            mAnalyticsHelper.trackEvent(analyticsEvent, contextData);
        }
        else
        {
            BBLogUtils.logError("trackInAppPurchaseReport - null serviceType passed");
        }
    }
}
