/*
 * Connects the app to Dropbox accounts by starting the Dropbox OAuth flow, then checking the
 * returned token on a background task, recording the linked account and announcing the link with a
 * local broadcast. It downloads files passed in by a Dropbox open-with intent into the cache and
 * records each file's revision and modification date. It also saves edited files back through a
 * content URI and starts refresh and delete tasks for asset lists. Each account built here gets
 * its own request configuration, which can send all API traffic to the server named by a system
 * property. The open-with download and delete tasks are kept in fields so that they can be
 * cancelled.
 */
package com.adobe.libs.connectors.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.adobe.libs.buildingblocks.utils.BBDateUtils;
import com.adobe.libs.buildingblocks.utils.BBDownloadFileAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBSaveFileAsyncTask;
import com.adobe.libs.connectors.CNAbstractConnector;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConfig;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorAccountClientHandler;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.adobe.libs.connectors.cache.CNCacheManager;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CNDropboxConnector extends CNAbstractConnector {
    /**
     * Holds the latest open-with download; processOpenWithIntent cancels it before replacing it,
     * so the field only tracks the newest download.
     */
    private BBDownloadFileAsyncTask mOpenWithDownloadTask;
    /**
     * Latest delete task, kept so cancelDeleteAssets can reach it; a second deleteAssets call
     * overwrites it without cancelling the first.
     */
    private CNDropboxDeleteAssetsAsyncTask mDeleteAssetsAsyncTask = null;

    public CNDropboxConnector(CNConnectorAccountClientHandler connectorAccountClientHandler) {
        super(connectorAccountClientHandler);

        loadAccountsData();
    }

    //Called to link a user account
    public void linkAccount(Activity activity, String desiredUserID)
    {
        // With a null activity nothing starts and no callback of any kind is made.
        if (activity != null) {
            String[] alreadyAuthd = null;
            // The keys of mAccounts are passed as the already-authenticated user list, so two
            // linked accounts give a two-element array; with none linked the argument stays null.
            if (mAccounts != null && !mAccounts.isEmpty()) {
                alreadyAuthd = new String[mAccounts.size()];
                mAccounts.keySet().toArray(alreadyAuthd);
            }

            // The token from this flow is read later by validateAuthentication through
            // Auth.getOAuth2Token, so that call has to follow the return from this flow.
            Auth.startOAuth2Authentication(activity, mConnectorAccountClientHandler.getClientKeyPair().getClientKey(),
                    desiredUserID,
                    alreadyAuthd, null);
        }
    }

    //Called to validate the account
    public void validateAuthentication( CNConnector.ValidateAuthenticationCallback validateAuthenticationCallback) {
        // Validation runs on a background task, so the result reaches the callback when the task
        // completes, not when this method returns.
        CNValidateAuthenticationAsyncTask connectorLinkTask = new CNValidateAuthenticationAsyncTask(validateAuthenticationCallback);
        connectorLinkTask.taskExecute();
    }

    public CNConnectorManager.ConnectorType getType() {
        return CNConnectorManager.ConnectorType.DROPBOX;
    }

    public void onReceiveInstallReferrerBroadcast(Context context, Intent intent) {
        CNDropboxOpenWithIntentReceiver dropboxOpenWithIntentReceiver = new CNDropboxOpenWithIntentReceiver();
        dropboxOpenWithIntentReceiver.onReceive(context, intent);
    }

    private DbxRequestConfig buildRequestConfig() {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("Name/Version");
        // The setting sends every Dropbox API request to another server, such as a local stand-in.
        String server = System.getProperty(DROPBOX_SERVER_PROPERTY);
        if (server != null) {
            builder.withHttpRequestor(new ServerRequestor(server));
        }
        // Without the property, the config keeps the SDK's standard requestor.
        DbxRequestConfig config = builder.build();

        return config;
    }

    /**
     * Setting (system property): base URL, e.g. http://127.0.0.1:8080, that takes the place of the
     * Dropbox API hosts.
     */
    public static final String DROPBOX_SERVER_PROPERTY = "com.adobe.libs.connectors.dropbox.server";

    /**
     * Sends the requests of the standard requestor to the set server instead of the Dropbox hosts.
     */
    private static class ServerRequestor extends HttpRequestor {
        private final String mServer;

        ServerRequestor(String server) {
            mServer = server;
        }

        private String toServer(String url) {
            return url.replaceFirst("^https://[^/]+", mServer);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // Each override rewrites the URL and then delegates to the standard requestor, so only
            // the target of the request differs from a normal call.
            return StandardHttpRequestor.INSTANCE.doGet(toServer(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(toServer(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(toServer(url), headers);
        }
    }

    protected CNConnectorAccount createConnectorAccount(String accountID, String accessToken) {
        // The request config is built for each account, so the server property is read when an
        // account is created; changing it later affects only accounts created afterwards.
        CNDropboxConnectorAccount account = new CNDropboxConnectorAccount(buildRequestConfig(), accountID, accessToken);
        return account;
    }

    public void processOpenWithIntent( final Intent intent, final long fileSize, final Context context, final CNConnector.OpenWithIntentCallback openWithIntentCallback ) {
        // Both extras must be present; if either is missing, the method returns without starting a
        // download or calling any callback.
        final String userID = intent.getStringExtra("com.dropbox.android.intent.extra.DROPBOX_UID");
        final String remotePath = intent.getStringExtra("com.dropbox.android.intent.extra.DROPBOX_PATH");

        // The session ID and read-only extras are read only for logging, and only when
        // CNConfig.PRE_RC_ONLY is set.
        if (CNConfig.PRE_RC_ONLY) {
            String sessionID = intent.getStringExtra("com.dropbox.android.intent.extra.SESSION_ID");
            boolean isReadOnly = intent.getBooleanExtra("com.dropbox.android.intent.extra.READ_ONLY", false);

            CNContext.logit("processOpenWithIntent userID: " + userID + ", remotePath: " + remotePath + ", sessionID: " + sessionID + ", readOnly: " + isReadOnly);
        }

        if(userID != null && remotePath != null) {
            // The download goes into the cache directory for this user and path, so the same
            // remote file always maps to the same local directory.
            File fileDir = getCacheManager().getCacheDirForFile(new CNAssetURI(userID, remotePath));
            String localPath = fileDir.getAbsolutePath();

            // Any earlier download is cancelled before the field is replaced.
            cancelOpenWithDownload();

            mOpenWithDownloadTask = new BBDownloadFileAsyncTask(context, intent, new BBDownloadFileAsyncTask.BBAfterDownloadFileHandler() {
                public void onSuccess(String localPath) {
                    if (openWithIntentCallback != null) {
                        openWithIntentCallback.onSuccess(localPath);
                    }
                }

                // The error status is dropped; the callback learns only that the download failed.
                public void onFailure(int nErrorStatus) {
                    if (openWithIntentCallback != null) {
                        openWithIntentCallback.onFailure();
                    }
                }
            }, new BBDownloadFileAsyncTask.BBDownloadFileProgressHandler() {
                public void updateProgress(String bytesRead)
                {
                    // Progress arrives as a decimal string of bytes read; a non-numeric string
                    // throws NumberFormatException here.
                    long progressVal = Long.parseLong(bytesRead);
                    // Integer percent of the known size: 500 bytes of a 2000-byte file gives
                    // 100*500/2000 = 25. An unknown or zero size reports 0 instead of dividing by
                    // zero.
                    int progressPercentage = (int)((fileSize > 0) ? (100 * progressVal / fileSize) : 0);
                    if (openWithIntentCallback != null) {
                        openWithIntentCallback.onProgressUpdate(progressPercentage);
                    }
                }

                // Show and hide events are ignored, so the callback receives only percentage
                // updates and the final result.
                public void showProgress(String filenameString, long fileSize)
                {
                }

                public void hideProgress()
                {
                }
            }, localPath)
            {
                @Override
                protected String doInBackground(Void... params) {
                    // The base task downloads the file first, and the cache bookkeeping below then
                    // runs on the same background thread.
                    String localPath = super.doInBackground(params);

                    // A null path or a missing file means there is nothing to cache, so the result
                    // is passed through as is.
                    if (localPath == null) {
                        return localPath;
                    }

                    File file = new File(localPath);
                    if (file == null || !file.exists()) {
                        return localPath;
                    }

                    // The revision and date come from the provider behind mFileURI, queried
                    // through mContentResolver; without a resolver, the file is returned with no
                    // cache entry.
                    if (mContentResolver != null) {
                        Cursor cursor = null;

                        try {
                            // Try to get the file rev from the cursor
                            cursor = mContentResolver.query(mFileURI, new String[] { "local_rev",
                                                                                     "last_modified" }, null, null, null);
                            if (cursor != null)
                            {
                                cursor.moveToFirst();

                                // getColumnIndexOrThrow throws if the provider lacks either
                                // column; the catch below then logs it, and the download still
                                // succeeds without a cache entry.
                                int fileRevIndex = cursor.getColumnIndexOrThrow("local_rev");
                                int modifiedDateIndex = cursor.getColumnIndexOrThrow("last_modified");

                                String fileRevString = cursor.getString(fileRevIndex);
                                String fileModifiedDateString = cursor.getString(modifiedDateIndex);

                                CNContext.logit("processOpenWithIntent - fileRev: " + fileRevString + " modifiedDate: " + fileModifiedDateString);



                                // The entry keys the file by user and remote path, links its
                                // parent folder, and stores the server modified date as epoch
                                // time, the current time and the revision string.
                                getCacheManager().addEntry(new CNDropboxCacheEntry(
                                        new CNAssetURI(userID, remotePath),
                                        new CNAssetURI(userID, CNDropboxUtils.getParentFolderFromRemotePath(remotePath)),
                                        CNDropboxUtils.convertServerDateToEpoch(fileModifiedDateString),
                                        BBDateUtils.getCurrentDateTime(),
                                        fileRevString)
                                );
                            }
                        }
                        catch (Exception e) {
                            BBLogUtils.logException("getFileSizeAndNameFromContentUri() failed with exception ", e);
                        }
                        finally {
                            // Closing in finally releases the cursor even when reading columns or
                            // adding the entry throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // The local path is returned whether or not the cache entry was added, so an
                    // exception inside the caching block does not turn a completed download into a
                    // failure.
                    return localPath;
                }
            };

            mOpenWithDownloadTask.taskExecute();
        }
    }

    public void cancelOpenWithDownload() {
        // Does nothing if no open-with download has been started.
        if (mOpenWithDownloadTask != null) {
            mOpenWithDownloadTask.cancel();
        }
    }

    public void saveFileToOpenWithURI(Context context, String filePath, Uri openWithUri, final CNConnector.OpenWithSaveCallback openWithSaveCallback) {
        // Hands filePath and openWithUri to a save task and forwards its events to the optional
        // callback; each forward checks for a null callback first.
        BBSaveFileAsyncTask saveFileAsyncTask = new BBSaveFileAsyncTask( context, filePath, openWithUri, new BBSaveFileAsyncTask.BBAfterSaveFileHandler() {
            @Override
            public void onSuccess() {
                if (openWithSaveCallback != null) {
                    openWithSaveCallback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (openWithSaveCallback != null) {
                    openWithSaveCallback.onFailure();
                }
            }
        }, new BBSaveFileAsyncTask.BBSaveFileProgressHandler() {
            @Override
            public void updateProgress(String percentage) {
            }

            @Override
            public void showProgress() {
                if (openWithSaveCallback != null) {
                    openWithSaveCallback.showProgress();
                }
            }

            @Override
            public void hideProgress() {
                if (openWithSaveCallback != null) {
                    openWithSaveCallback.hideProgress();
                }
            }
        });

        saveFileAsyncTask.taskExecute();
    }

    public void refreshAssets(ArrayList<CNAssetURI> assetList, CNConnector.CNConnectorRefreshAssetsCallbacks refreshAssetsHandler) {
        // An empty list starts no task and fires no callback; a null list throws here.
        if (!assetList.isEmpty()) {
            CNDropboxRefreshAssetsAsyncTask refreshParentFolderEntitiesAsyncTask = new CNDropboxRefreshAssetsAsyncTask( assetList, refreshAssetsHandler);
            refreshParentFolderEntitiesAsyncTask.taskExecute();
        }
    }

    public void deleteAssets(List<CNAssetURI> assetList, CNConnector.CNConnectorDeleteAssetsCallback deleteAssetsHandler) {
        // The new task replaces the field, so cancelDeleteAssets reaches only the most recent
        // request.
        mDeleteAssetsAsyncTask = new CNDropboxDeleteAssetsAsyncTask(assetList, deleteAssetsHandler);
        mDeleteAssetsAsyncTask.taskExecute();
    }

    public void cancelDeleteAssets() {
        if (mDeleteAssetsAsyncTask != null) {
            mDeleteAssetsAsyncTask.cancel(true);
        }
    }

    protected CNCacheManager createCacheManager() {
        // Supplies the Dropbox-specific cache manager to the base connector.
        return new CNDropboxCacheManager();
    }

    /**
     * Completes a link by reading the token and user ID left by the Dropbox auth flow, rejecting a
     * user who is already linked, then building and checking an account and storing it. The
     * outcome is reported in onPostExecute.
     */
    private class CNValidateAuthenticationAsyncTask extends CNDropboxAsyncTask {
        private CNConnector.ValidateAuthenticationCallback mValidateAuthenticationCallback;
        /**
         * Set only when an account was added; onPostExecute treats a null value as failure even
         * when there is no error.
         */
        private String mLinkedUserID;

        CNValidateAuthenticationAsyncTask(CNConnector.ValidateAuthenticationCallback validateAuthenticationCallback) {
            mValidateAuthenticationCallback = validateAuthenticationCallback;
        }

        protected CNError doInBackground(DbxClientV2... params) {
            super.doInBackground(params);

            CNError status = null;

            // An empty or missing token leaves both status and mLinkedUserID null, which
            // onPostExecute reports as a failure with a null error.
            final String accessToken = Auth.getOAuth2Token();
            if (!TextUtils.isEmpty(accessToken))
            {
                final String userID = Auth.getUid();
                if (userID != null) {
                    // A user ID that is already linked yields ACCOUNT_ALREADY_LINK_ERROR instead
                    // of a duplicate account.
                    if (isUserAlreadyLinked(userID)) {
                        status = new CNError(CNError.ErrorType.SPECIAL, CNError.ACCOUNT_ALREADY_LINK_ERROR);
                    } else
                    {
                        CNContext.logit("Dropbox access token received");

                        CNConnectorAccount connectorAccount = createConnectorAccount(userID, accessToken);
                        if (connectorAccount != null) {
                            // An invalid account is unlinked at once so it is not kept, and
                            // INVALID_ACCOUNT_ERROR is returned.
                            if (connectorAccount.isValid()) {
                                addToLinkedAccountsList(userID, connectorAccount);

                                mLinkedUserID = userID;
                            }
                            else {
                                status = new CNError(CNError.ErrorType.SPECIAL, CNError.INVALID_ACCOUNT_ERROR);

                                connectorAccount.unlinkAccount();
                            }
                        }
                        else {
                            // A null account produces no error object, yet the null user ID still
                            // makes onPostExecute report failure.
                            mLinkedUserID = null;
                        }
                    }
                }
            }

            return status;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            if (mValidateAuthenticationCallback != null) {
                // The callback's pre-execute hook runs after the base one and before any
                // background work.
                mValidateAuthenticationCallback.onPreExecute();
            }
        }

        protected void onPostExecute(CNError cnError) {
            // Success requires both no error and a recorded user ID.
            if (cnError == null && mLinkedUserID != null)
            {
                CNContext.logit("Dropbox Connector account linked successfully");

                // Other components learn of the link through this local broadcast, which carries
                // the account ID and the connector type as its ordinal, so receivers must map that
                // integer back through ConnectorType.
                Intent intent = new Intent("com.adobe.libs.connectors.connectorLinked");
                intent.putExtra("ConnectorAccountID", mLinkedUserID);
                intent.putExtra("ConnectorTypeID", getType().ordinal());
                LocalBroadcastManager.getInstance(CNContext.getInstance().getAppContext()).sendBroadcast(intent);

                if (mValidateAuthenticationCallback != null) {
                    mValidateAuthenticationCallback.onSuccess(mLinkedUserID);
                }
            }
            else {
                CNContext.logit("Dropbox Connector account linking failed");
                if (mValidateAuthenticationCallback != null) {
                    mValidateAuthenticationCallback.onFailure(cnError);
                }
            }

            // The base handler runs last, after the callback, and passes any non-null error to the
            // shared Dropbox error handler with a null user ID, because getUserId is not
            // overridden here.
            super.onPostExecute(cnError);
        }
    }

}
