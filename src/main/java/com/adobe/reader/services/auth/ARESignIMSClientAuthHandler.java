package com.adobe.reader.services.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.esignservices.ESContext;
import com.adobe.libs.esignservices.ESServicesAccount;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.reader.R;

/**
 * The eSign services' view of the sign-in (IMS) account: the app's client id at the sign-in
 * service, the signed-in user's access token, and the environment that the account works in.
 */
public class ARESignIMSClientAuthHandler implements ESContext.IMSClientAuthInterface
{
    /**
     * Registers the eSign services with this handler; when the user signs out, the eSign account
     * (tokens of that user) goes too.
     */
    public static void register(Context application)
    {
        ESContext.register(application, application.getString(R.string.esign_api_client_id), new ARESignIMSClientAuthHandler());
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ESServicesAccount.getInstance().removeAccount();
            }
        }, new IntentFilter(SVServicesAccount.BROADCAST_USER_ACCOUNT_REMOVED));
    }

    @Override
    public String getIMSCLientID()
    {
        return ARServicesAccount.getInstance().getActiveClientID();
    }

    @Override
    public String getIMSAccessToken()
    {
        return ARServicesAccount.getInstance().getAccessToken();
    }

    @Override
    public ESServicesAccount.ES_ENIVRONMENT getCloudEnvironment()
    {
        return ARServicesAccount.getInstance().isStageServer() ? ESServicesAccount.ES_ENIVRONMENT.STAGE : ESServicesAccount.ES_ENIVRONMENT.PROD;
    }
}
