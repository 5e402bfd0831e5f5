// Stand-in for Google Play's in-app billing (a billing service, not served): a product's details.
package com.android.vending.billing;

/**
 * Stand-in for Google Play billing's product details (a host, not rebuilt here): one product of
 * the store's catalog with its id and its price as the store shows it.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price)
    {
        mSku = sku;
        mPrice = price;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }
}
