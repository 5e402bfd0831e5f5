package com.adobe.libs.connectors.dropbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.libs.connectors.CNConnectorClientHandler;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.dropbox.core.android.DbxOfficialAppConnector;

/**
 * Receives the install referrer of an install that the Dropbox app started for an open-with. The
 * referrer's utm_content holds the open-with intent, which is started at the host app's launcher.
 */
public class CNDropboxOpenWithIntentReceiver extends BroadcastReceiver
{
    private static final String REFERRER_EXTRA = "referrer";
    private static final String UTM_CONTENT = "utm_content";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String utmContent = getUtmContent(intent.getStringExtra(REFERRER_EXTRA));
        if (utmContent == null)
        {
            return;
        }
        CNConnectorClientHandler clientHandler = CNConnectorManager.getInstance().getConnectorClientHandler();
        try
        {
            Intent openWithIntent = DbxOfficialAppConnector.generateOpenWithIntentFromUtmContent(utmContent);
            openWithIntent.setClassName(context, clientHandler.getClientLauncherActivityName());
            openWithIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openWithIntent);
        }
        catch (Exception e)
        {
            CNContext.logit("CNDropboxOpenWithIntentReceiver: no open-with intent in the referrer " + e);
            clientHandler.showOpenWithGenericErrorMessage();
        }
    }

    /**
     * The utm_content value of the referrer's parameters; a '+' in it stays a '+' (Base64).
     */
    private static String getUtmContent(String referrer)
    {
        if (referrer != null)
        {
            for (String parameter : referrer.split("&"))
            {
                if (parameter.startsWith(UTM_CONTENT + "="))
                {
                    return Uri.decode(parameter.substring(UTM_CONTENT.length() + 1));
                }
            }
        }
        return null;
    }
}
