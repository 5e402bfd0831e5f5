package com.adobe.libs.services.inappbilling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.services.R;
import com.adobe.libs.services.SVServicesBaseWebView;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFWebView;
import com.adobe.libs.services.utils.SVConstants;
import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's wrapper of Google Play billing: the subscription products of the services with their
 * store details, and the purchase of one of them for a SVCreatePDFWebView, which completes the
 * order once the store reports the purchase paid.
 */
public class SVInAppBillingUtils
{
    /**
     * Sent once, from the constructor, right after the SKU details have been loaded.
     */
    public static final String BROADCAST_SKU_LIST_POPULATED = "com.adobe.libs.services.inappbilling.SVInappBillingUtils.skuListPopulated";
    /**
     * Request code of the purchase screen; handleIabActivityResult ignores results that carry any
     * other code.
     */
    public static final int IAB_REQUEST_CODE = 10101;

    private static final String EXPORT_PDF_SKU = "com.adobe.reader.subscription.exportpdf";
    private static final String PDF_PACK_SKU = "com.adobe.reader.subscription.pdfpack";
    private static final String ACROBAT_PRO_SKU = "com.adobe.reader.subscription.acrobatpro";

    private static SVInAppBillingUtils sInstance;

    private final InAppBillingService mBillingService;
    /**
     * True only when the service bound and supports subscriptions; when it is false every purchase
     * goes straight to the failure page.
     */
    private final boolean mIsSetUp;
    /**
     * Stays null when billing is not set up.
     */
    private ArrayList<SkuDetails> mInAppItemsList;
    /**
     * The web view waiting on a purchase result; it is cleared as soon as that result is handled.
     */
    private SVCreatePDFWebView mPurchaseWebView;
    private String mPurchaseSKU;

    private SVInAppBillingUtils(Context context)
    {
        // Runs on the first getInstance call, with the application context from SVContext.
        mBillingService = InAppBillingService.bind(context);
        mIsSetUp = mBillingService != null && mBillingService.isBillingSupported(InAppBillingService.ITEM_TYPE_SUBS);
        if (mIsSetUp)
        {
            mInAppItemsList = mBillingService.getSkuDetails(InAppBillingService.ITEM_TYPE_SUBS, Arrays.asList(EXPORT_PDF_SKU, PDF_PACK_SKU, ACROBAT_PRO_SKU));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_SKU_LIST_POPULATED));
        }
    }

    public static synchronized SVInAppBillingUtils getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SVInAppBillingUtils(SVContext.getInstance().getAppContext());
        }
        return sInstance;
    }

    public boolean isSupportedAndSuccessfullySetUp()
    {
        return mIsSetUp;
    }

    public boolean deviceHasGooglePlayInstalled()
    {
        // Reports only whether binding gave a service.
        return mBillingService != null;
    }

    public ArrayList<SkuDetails> getInAppItemsList()
    {
        return mInAppItemsList;
    }

    public boolean isValidSubscriptionSKU(String sku)
    {
        // Only SKUs the store returned details for count; with no list, every SKU is invalid.
        if (mInAppItemsList != null)
        {
            for (SkuDetails details : mInAppItemsList)
            {
                if (details.getSku().equals(sku))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the fixed SKU constants, not the loaded list, so a SKU is mapped even without store
     * details; any other SKU gives null.
     */
    public SVConstants.SERVICE_TYPE convertSkuIdToServiceType(String sku)
    {
        if (EXPORT_PDF_SKU.equals(sku))
        {
            return SVConstants.SERVICE_TYPE.EXPORTPDF_SERVICE;
        }
        if (PDF_PACK_SKU.equals(sku))
        {
            return SVConstants.SERVICE_TYPE.CREATEPDF_SERVICE;
        }
        if (ACROBAT_PRO_SKU.equals(sku))
        {
            return SVConstants.SERVICE_TYPE.ACROBATPRO_SERVICE;
        }
        return null;
    }

    /**
     * Starts the store's purchase screen from the web view's activity; its answer comes back
     * through handleIabActivityResult.
     */
    public void initiateInAppPurchase(Context context, String sku, SVCreatePDFWebView webView)
    {
        // With billing not set up, or no intent from the store, the method falls through to the
        // failure page.
        Intent buyIntent = mIsSetUp ? mBillingService.getBuyIntent(sku, InAppBillingService.ITEM_TYPE_SUBS) : null;
        if (buyIntent != null)
        {
            try
            {
                // Both are kept before the screen starts, so that the result can be matched to
                // this web view and SKU.
                mPurchaseWebView = webView;
                mPurchaseSKU = sku;
                ((Activity) context).startActivityForResult(buyIntent, IAB_REQUEST_CODE);
                return;
            }
            catch (ActivityNotFoundException e)
            {
                BBLogUtils.logException("SVInAppBillingUtils: no purchase screen", e);
                mPurchaseWebView = null;
            }
        }
        // Reached on every path that did not start the purchase screen.
        onPurchaseFailed(webView);
    }

    public void handleIabActivityResult(int requestCode, int resultCode, Intent data)
    {
        SVCreatePDFWebView webView = mPurchaseWebView;
        if (requestCode != IAB_REQUEST_CODE || webView == null)
        {
            return;
        }
        // Cleared before completing or failing, so a repeated result for the same purchase is
        // ignored.
        mPurchaseWebView = null;
        if (resultCode == Activity.RESULT_OK && data != null && isPaidPurchase(data))
        {
            webView.completeOrder();
        }
        else
        {
            onPurchaseFailed(webView);
        }
    }

    private boolean isPaidPurchase(Intent data)
    {
        // The -1 default makes a missing response code a failure.
        if (data.getIntExtra(InAppBillingService.RESPONSE_CODE, -1) != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
        {
            return false;
        }
        try
        {
            JSONObject purchase = new JSONObject(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
            // The purchase must match the SKU that was started and must have purchaseState 0,
            // which Play billing uses for purchased; buying pdfpack while exportpdf was pending
            // gives false.
            return mPurchaseSKU.equals(purchase.getString("productId")) && purchase.getInt("purchaseState") == 0;
        }
        catch (JSONException | NullPointerException e)
        {
            // Missing or malformed purchase data ends here and counts as unpaid.
            return false;
        }
    }

    /**
     * Reports the failed purchase and shows it on the web view, whose retry returns to the offer.
     */
    private void onPurchaseFailed(final SVCreatePDFWebView webView)
    {
        webView.logOnFailure();
        String message = webView.getContext().getString(R.string.IDS_ERROR_VALIDATING_STORE_PURCHASE);
        message = message.replace("$SERVICE_ID$", webView.getWebViewTitle());
        // String.valueOf turns a null Adobe ID into the text null instead of throwing.
        message = message.replace("$ADOBE_ID$", String.valueOf(SVServicesAccount.getInstance().getUserAdobeID()));
        webView.showErrorScreen(message, new SVServicesBaseWebView.ErrorPageRetryHandler()
        {
            @Override
            public void execute()
            {
                // Retry only reloads the page and does not restart the purchase.
                webView.reloadWebView();
            }
        });
    }
}
