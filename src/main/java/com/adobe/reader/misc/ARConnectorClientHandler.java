/*
 * Answers the connectors library's questions for this app: the activity to launch, the client key
 * pair, the cache location, and whether connectors and accounts are enabled. It also shows the
 * library's messages as long toasts. Every connector type and every account is reported as
 * enabled, and every type uses the internal cache location. ARApp creates one instance with the
 * application and registers it through CNContext.
 */
package com.adobe.reader.misc;

import android.content.Context;
import android.widget.Toast;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.connectors.CNClientKeyPair;
import com.adobe.libs.connectors.CNConnectorAccountClientHandler;
import com.adobe.libs.connectors.CNConnectorClientHandler;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;

/**
 * The app's side of the connectors library: the Dropbox app key, the cache location, which
 * connectors and accounts are enabled, and the messages the library asks the app to show.
 */
public class ARConnectorClientHandler implements CNConnectorClientHandler
{
    /**
     * A placeholder: the app's real Dropbox key is not part of this tree. The manifest's
     * AuthActivity scheme is db-<this key>.
     */
    public static final String DROPBOX_APP_KEY = "placeholderkey";
    /**
     * Paired with DROPBOX_APP_KEY in the key pair that every account client returns.
     */
    private static final String DROPBOX_APP_SECRET = "placeholdersecret";

    /**
     * Used only for toasts. ARApp passes the application here, so no activity is held.
     */
    private final Context mContext;

    public ARConnectorClientHandler(Context context)
    {
        mContext = context;
    }

    @Override
    public String getClientLauncherActivityName()
    {
        // Returns the fully qualified class name.
        return ARLauncherActivity.class.getName();
    }

    @Override
    public void onConnectorDisabled(CNConnectorManager.ConnectorType connectorType)
    {
        BBLogUtils.logFlow("Connector disabled: " + connectorType);
    }

    @Override
    public void showUnlinkConnectorMessage()
    {
        Toast.makeText(mContext, R.string.dropbox_unlinked_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showOpenWithGenericErrorMessage()
    {
        Toast.makeText(mContext, R.string.dropbox_open_with_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public CNConnectorAccountClientHandler getConnectorAccountClient(CNConnectorManager.ConnectorType connectorType)
    {
        // A new handler is built on each call and connectorType is ignored, so every connector
        // gets the same key pair.
        return new CNConnectorAccountClientHandler()
        {
            @Override
            public CNClientKeyPair getClientKeyPair()
            {
                return new CNClientKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
            }

            @Override
            public boolean isConnectorAccountEnabled(String userId)
            {
                // Every account is enabled, whatever userId is.
                return true;
            }
        };
    }

    @Override
    public void onConnectorCreated(CNConnectorManager.ConnectorType connectorType)
    {
        BBLogUtils.logFlow("Connector created: " + connectorType);
    }

    @Override
    public BBServicesUtils.CacheLocationValue getCacheLocation(CNConnectorManager.ConnectorType connectorType)
    {
        // Every connector type gets the internal cache location.
        return BBServicesUtils.CacheLocationValue.CACHE_LOCATION_INTERNAL_VALUE;
    }

    @Override
    public boolean isConnectorEnabled(CNConnectorManager.ConnectorType connectorType)
    {
        return true;
    }
}
