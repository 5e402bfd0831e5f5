// Stand-in for Google Play's in-app billing (a billing service, not served): products and the purchase intent.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;


import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service (a host, not rebuilt here). It lists the
 * subscription products of its catalog with their prices, hands out a purchase intent for the
 * store's purchase screen, and that screen answers every purchase as unpaid.
 */
public class InAppBillingService
{
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * The store's subscription products: id and price.
     */
    private static final String[][] CATALOG = {
            { "com.adobe.reader.subscription.exportpdf", "$1.99" },
            { "com.adobe.reader.subscription.pdfpack", "$9.99" },
            { "com.adobe.reader.subscription.acrobatpro", "$14.99" } };

    private final String mPackageName;

    private InAppBillingService(Context context)
    {
        mPackageName = context.getPackageName();
    }

    public static InAppBillingService bind(Context context)
    {
        return new InAppBillingService(context);
    }

    public boolean isBillingSupported(String itemType)
    {
        return ITEM_TYPE_SUBS.equals(itemType);
    }

    /**
     * The catalog entries among the asked products, in the order asked.
     */
    public ArrayList<SkuDetails> getSkuDetails(String itemType, List<String> skus)
    {
        ArrayList<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : skus)
        {
            String price = isBillingSupported(itemType) ? getPrice(sku) : null;
            if (price != null)
            {
                details.add(new SkuDetails(sku, price));
            }
        }
        return details;
    }

    /**
     * The intent of the store's purchase screen for a product, null for one the store doesn't sell.
     */
    public Intent getBuyIntent(String sku, String itemType)
    {
        if (!isBillingSupported(itemType) || getPrice(sku) == null)
        {
            return null;
        }
        return new Intent(ACTION_PURCHASE).setPackage(mPackageName).putExtra(EXTRA_SKU, sku);
    }

    private static String getPrice(String sku)
    {
        for (String[] product : CATALOG)
        {
            if (product[0].equals(sku))
            {
                return product[1];
            }
        }
        return null;
    }
}
