// Stand-in for Google Play's purchase screen (a billing service, not served): it answers every purchase unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's purchase screen (a host, not rebuilt here), started by the purchase
 * intent of InAppBillingService: it answers every purchase as unpaid, RESULT_CANCELED with
 * BILLING_RESPONSE_RESULT_USER_CANCELED.
 */
public class PurchaseActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED));
        finish();
    }
}
