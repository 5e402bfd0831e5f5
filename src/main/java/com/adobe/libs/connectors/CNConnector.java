/*
 * Contract every connector implements: account linking and lookup, open-with file transfer, asset
 * refresh and delete, and access to a cache manager, with results delivered through the nested
 * callback interfaces. The constants give the prefix for preference file names, the key that holds
 * linked user IDs, and the action and extra keys used in account linked and unlinked broadcasts.
 */
package com.adobe.libs.connectors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.libs.connectors.cache.CNCacheManager;

import java.util.ArrayList;
import java.util.List;

public interface
CNConnector
{
    /**
     * Only a prefix; CNAbstractConnector appends the connector type name to get one file per type.
     */
    String CONNECTOR_PREFERENCES = "com.adobe.libs.connectors.prefs";
    String LINKED_USERS_KEY = "LinkedUsersKey";

    /**
     * Extra that carries the account ID string in linked and unlinked broadcasts.
     */
    String CONNECTOR_ACCOUNT_ID = "ConnectorAccountID";

    /**
     * Extra that carries the connector type as an int enum ordinal, the way CNAbstractConnector
     * sends it.
     */
    String CONNECTOR_TYPE_ID = "ConnectorTypeID";

    String BROADCAST_CONNECTOR_ACCOUNT_LINKED = "com.adobe.libs.connectors.connectorLinked";
    String BROADCAST_CONNECTOR_ACCOUNT_UNLINKED = "com.adobe.libs.connectors.connectorUnlinked";

    /**
     * Callbacks for validateAuthentication; success carries a token string and failure a CNError.
     */
    interface
    ValidateAuthenticationCallback
    {
        void onPreExecute();
        void onSuccess(String token);
        void onFailure(CNError error);
        void onCompletion();
    }

    interface
    UnlinkUserCallback
    {
        void onSuccess();
        void onFailure();
    }

    /**
     * Progress is reported as an int, and success carries the path of the resulting local file.
     */
    interface
    OpenWithIntentCallback
    {
        void onProgressUpdate(int progress);
        void onSuccess(String outFilePath);
        void onFailure();
        void onCancelled();
    }

    /**
     * showProgress and hideProgress let the implementation drive a progress display around the
     * save.
     */
    interface
    OpenWithSaveCallback
    {
        void showProgress();
        void hideProgress();
        void onSuccess();
        void onFailure();
    }

    interface CNConnectorDeleteAssetsCallback
    {
        /**
         * Reports the requested URIs together with a single overall success flag.
         */
        void onCompletion(List<CNAssetURI> assetsURI, boolean isSuccessful);
    }

    interface CNConnectorRefreshAssetsCallbacks
    {
        /**
         * Delivers the refreshed entries and, separately, the URIs of assets no longer found.
         */
        void onCompletion(ArrayList<CNAssetEntry> assetEntryArrayList, ArrayList<CNAssetURI> deletedAssets);
    }
    /***********************************
     *
     * Authentication and user management
     *
     ***********************************/

    void linkAccount(Activity activity, String source);
    void validateAuthentication(ValidateAuthenticationCallback callback);
    boolean isConnectorLinked();
    /**
     * In CNAbstractConnector the uid is the account ID used as the map key.
     */
    void unlinkAccount(String uid, UnlinkUserCallback callback);
    CNConnectorAccount getConnectorAccount(String accountID);
    ArrayList<CNConnectorAccount> getLinkedAccounts();
    boolean isUserAlreadyLinked(String accountID);

    /***********************************
     *
     * Advanced Operations
     *
     ***********************************/

    // Save a file from public shared directory identified by filePath to connector identified by uri
    void saveFileToOpenWithURI(Context context, String filePath, Uri uri, OpenWithSaveCallback callback);

    // Resolve the file behind an open-with intent; the result is reported through the callback
    void processOpenWithIntent(Intent intent, long size, Context context, OpenWithIntentCallback callback);

    /***********************************
     *
     * Refresh and Delete
     *
     ***********************************/

    void refreshAssets(ArrayList<CNAssetURI> assetsURI, CNConnectorRefreshAssetsCallbacks callbacks);
    void deleteAssets(List<CNAssetURI> assetsURI, CNConnectorDeleteAssetsCallback callback);
    void cancelOpenWithDownload();
    void cancelDeleteAssets();

    /***********************************
     *
     * Miscellaneous
     *
     ***********************************/

    void onReceiveInstallReferrerBroadcast(Context context, Intent intent);

    /**
     * CNAbstractConnector uses the type to name preference files and to tag unlink broadcasts;
     * CNAssetEntry uses it to look up its connector.
     */
    CNConnectorManager.ConnectorType getType();

    /***********************************
     *
     * Cache Manager Stuff
     *
     ***********************************/

    CNCacheManager getCacheManager();
}
