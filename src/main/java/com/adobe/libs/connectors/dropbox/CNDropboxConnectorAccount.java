/*
 * Wraps one user's Dropbox account around a DbxClientV2 built from the access token, which every
 * operation shares. The constructor loads the account profile: in a background task when it runs
 * on the main thread, and directly on any other thread. Upload, update, list, download and share
 * each start a background task and keep it in a field so the matching cancel method can reach it.
 * Update, download and cached-path lookups get revisions and local paths from the Dropbox cache
 * manager. Unlinking revokes the token in the background, cancels pending tasks and then runs the
 * base-class unlink.
 */
package com.adobe.libs.connectors.dropbox;

import android.os.Looper;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBThreadUtils;
import com.adobe.libs.connectors.CNAbstractConnectorAccount;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConfig;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.adobe.libs.connectors.cache.CNCacheManager;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FileSharingInfo;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.FullTeam;

import java.io.File;

/**
 * Connector account object maps an actual cloud account like a user's Dropbox/Box account.
 * One or more such accounts can be associated with a particular cloud provider.
 */

public class CNDropboxConnectorAccount extends CNAbstractConnectorAccount {

    /**
     * Shared by every task and synchronous call; it stays null when the constructor receives no
     * access token.
     */
    private DbxClientV2 mDbxCLient;
    /**
     * Each task field holds only the most recently started task of its kind, so starting a new one
     * replaces the reference without cancelling the earlier task.
     */
    private CNDropboxUploadAssetAsyncTask mUploadAssetTask;
    private CNDropboxUploadAssetAsyncTask mUpdateAssetTask;
    private CNDropboxShareAssetAsyncTask mShareLinkAssetTask;
    private CNDropboxDownloadAssetAsyncTask mDownloadAssetTask;
    private CNDropboxListAssetAsyncTask mFetchAssetListTask;

    private static final int FILE_LIMIT_FOR_METADATA_API = 1;

    public CNDropboxConnectorAccount(DbxRequestConfig dropboxRequestConfig, String userID, String accessToken) {
        super(userID, accessToken);

        // A client is only built, and the profile only fetched, when a token is available.
        if ((mAccessToken != null) && (mDbxCLient == null)) {
            mDbxCLient = new DbxClientV2(dropboxRequestConfig, mAccessToken);
            // Android forbids network calls on the main thread, so there the profile is fetched in
            // a background task; on other threads it is fetched directly so the fields are filled
            // when the constructor returns.
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                new CNDropboxFetchAccountInfoAyncTask().taskExecute(mDbxCLient);
            } else {
                fetchAccountInfo();
            }
        }
    }

    public void unlinkAccount() {
        new CNDropboxSignoutAsyncTask().taskExecute(mDbxCLient);
    }

    public CNConnectorManager.ConnectorType getType() {
        return CNConnectorManager.ConnectorType.DROPBOX;
    }

    /**
     * Blocking network call that fills the display name, email and, only for team accounts, the
     * team name, then persists them; on DbxException it only logs, leaving the fields and
     * preferences as they were.
     */
    protected void fetchAccountInfo() {
        try {
            FullAccount dbAccount = mDbxCLient.users().getCurrentAccount();
            CNContext.logit("Dropbox Account name: " + dbAccount.getName());

            mDisplayName = dbAccount.getName().getDisplayName();
            mEmailID = dbAccount.getEmail();
            FullTeam teamInfo = dbAccount.getTeam();
            if (teamInfo != null) {
                mTeamName = teamInfo.getName();
            }

            updateAccountInfoInPreferences();
        } catch (DbxException de) {
            CNContext.logit("Exception in getting account name: " + de.getMessage());
        }
    }

    public void uploadAsset(CNAssetURI folderAssetURI, String sourcePath,
                            CNConnectorAccount.CNConnectorUploadAssetCallbacks uploadAssetCallbacks) {
        // No revision is passed here, unlike updateAsset, and the task is always modal.
        mUploadAssetTask = new CNDropboxUploadAssetAsyncTask(folderAssetURI, sourcePath, null,
                uploadAssetCallbacks, true);
        mUploadAssetTask.taskExecute(mDbxCLient);
    }

    public void cancelUploadAsset() {
        if (mUploadAssetTask != null) {
            mUploadAssetTask.cancel(true);
            mUploadAssetTask = null;
        }
    }

    /**
     * Re-uploads a cached file using the revision recorded for it when it was downloaded.
     */
    public void updateAsset(CNAssetURI fileAssetURI, CNConnectorAccount.CNConnectorUploadAssetCallbacks updateAssetCallbacks, boolean isModal) {

        CNDropboxCacheManager dropboxCacheManager =
                (CNDropboxCacheManager) CNConnectorManager.getInstance().
                        getConnector(this.getType()).getCacheManager();

        String revisionID = dropboxCacheManager.getRevision(fileAssetURI);
        String sourcePath = dropboxCacheManager.getCachePathForFile(fileAssetURI);
        // Without a cached revision nothing runs and no callback fires, except that PRE_RC_ONLY
        // builds throw so the bad call is noticed.
        if (revisionID != null) {
            mUpdateAssetTask = new CNDropboxUploadAssetAsyncTask(fileAssetURI, sourcePath,
                    revisionID, updateAssetCallbacks, isModal);
            mUpdateAssetTask.taskExecute(mDbxCLient);
        } else {
            if (CNConfig.PRE_RC_ONLY) {
                throw new NullPointerException("CNDropboxConnectorAccount : updateAsset method should not be called with null revision ID. " +
                        " AssetID : " + fileAssetURI.getAssetID() + " UserID : " + fileAssetURI.getUserID());
            }
        }
    }

    public void cancelUpdateAsset() {
        // Non-modal updates are never cancelled here and their reference is kept, so sign-out
        // leaves them running.
        if (mUpdateAssetTask != null && mUpdateAssetTask.isModal()) {
            mUpdateAssetTask.cancel(true);
            mUpdateAssetTask = null;
        }
    }

    public void fetchAssetList(CNAssetURI assetURI, CNConnectorAccount.CNConnectorFetchAssetListCallbacks connectorFileListInterface) {
        mFetchAssetListTask = new CNDropboxListAssetAsyncTask(assetURI, connectorFileListInterface);
        mFetchAssetListTask.taskExecute(mDbxCLient);
    }

    public String getCachedAssetPath(CNAssetURI assetURI) {
        String cachedFilePath = null;
        CNCacheManager dropboxCacheManager =
                CNConnectorManager.getInstance().getConnector(this.getType()).getCacheManager();

        // Returns a path only when the cache has an entry and the file is still on disk; an entry
        // whose file was deleted gives null.
        if (dropboxCacheManager.isEntryPresent(assetURI)) {
            String cachePath = dropboxCacheManager.getCachePathForFile(assetURI);
            File localCacheFile = new File(cachePath);
            if (localCacheFile.exists()) {
                cachedFilePath = cachePath;
            }
        }

        return cachedFilePath;
    }

    public void cancelFetchAssetList() {
        if (mFetchAssetListTask != null) {
            mFetchAssetListTask.cancel(true);
            mFetchAssetListTask = null;
        }
    }

    public void downloadAsset(CNAssetURI assetURI, CNConnectorAccount.CNConnectorDownloadAssetCallbacks downloadAssetCallbacks) {
        CNDropboxCacheManager dropboxCacheManager =
                (CNDropboxCacheManager) CNConnectorManager.getInstance().
                        getConnector(this.getType()).getCacheManager();

        // The file is written into the asset's cache directory under the file name taken from the
        // asset ID; the download task adds the cache entry only after it succeeds.
        File dropboxCacheDir = dropboxCacheManager.getCacheDirForFile(assetURI);
        File dropboxCacheFile = new File(dropboxCacheDir, BBFileUtils.getFileNameFromPath(assetURI.getAssetID()));
        String cachedFilePath = dropboxCacheFile.getAbsolutePath();

        mDownloadAssetTask = new CNDropboxDownloadAssetAsyncTask(mUserID, assetURI, cachedFilePath, downloadAssetCallbacks);
        mDownloadAssetTask.taskExecute(mDbxCLient);
    }

    public void cancelDownloadAsset() {
        if (mDownloadAssetTask != null) {
            mDownloadAssetTask.cancel(true);
            mDownloadAssetTask = null;
        }
    }

    public void shareLink(CNAssetURI assetURI, CNConnectorAccount.CNShareAssetListener shareAssetListener) {
        mShareLinkAssetTask = new CNDropboxShareAssetAsyncTask(assetURI, shareAssetListener);
        mShareLinkAssetTask.taskExecute(mDbxCLient);
    }

    public void cancelShareLink() {
        if (mShareLinkAssetTask != null) {
            mShareLinkAssetTask.cancel(true);
            mShareLinkAssetTask = null;
        }
    }

    /**
     * Synchronous network call, so it must run off the main thread, and the ID must name a file
     * because the result is cast to FileMetadata.
     */
    public CNAssetEntry fetchMetadataForFile(CNAssetURI assetURI) throws DbxException {
        FileMetadata dropboxEntry = (FileMetadata) mDbxCLient.files().getMetadata(assetURI.getAssetID());

        // Strips the name from the end of the display path and keeps the trailing slash, e.g.
        // "/Docs/a.pdf" with name "a.pdf" gives "/Docs/".
        String parentPath = dropboxEntry.getPathDisplay().substring(0,
                dropboxEntry.getPathDisplay().length() - dropboxEntry.getName().length());

        FileSharingInfo sharingInfo = dropboxEntry.getSharingInfo();
        // Files with no sharing info count as writable.
        boolean readOnly = sharingInfo != null && sharingInfo.getReadOnly();

        CNDropboxAssetEntry dropboxAssetEntry = new CNDropboxAssetEntry(assetURI.getUserID(),
                dropboxEntry.getName(), dropboxEntry.getPathDisplay(), parentPath, false,
                dropboxEntry.getSize(), CNDropboxUtils.getDateFormat().format(dropboxEntry.getServerModified()), null,
                dropboxEntry.getRev(), readOnly);
        return dropboxAssetEntry;
    }

    public void deleteAsset(CNAssetURI assetURI) throws Exception {
        // We cannot call synchronous API on the main thread
        if (!BBThreadUtils.isUIThread()) {
            mDbxCLient.files().delete(assetURI.getAssetID());
        }
    }

    public boolean isBusinessAccount() {
        // The team name is set only when the profile includes a team.
        return getTeamName() != null;
    }

    /**
     * Revokes the token in the background; a revocation error is converted but does not stop the
     * unlink in onPostExecute.
     */
    private class CNDropboxSignoutAsyncTask extends CNDropboxAsyncTask {

        @Override
        protected CNError doInBackground(DbxClientV2... params) {
            super.doInBackground(params);
            CNError error = null;
            if (mDbxCLient != null) {
                try {
                    mDbxCLient.auth().tokenRevoke();
                } catch (DbxException e) {
                    error = CNDropboxUtils.getErrorForException(e);
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(CNError error) {
            super.onPostExecute(error);
            // Pending tasks are cancelled before the base unlink so none keeps using the revoked
            // client.
            cancelShareLink();
            cancelUpdateAsset();
            cancelDownloadAsset();
            cancelFetchAssetList();
            cancelUploadAsset();
            CNDropboxConnectorAccount.super.unlinkAccount();
        }
    }

    /**
     * Runs fetchAccountInfo off the main thread and always returns null, because failures are only
     * logged.
     */
    private class CNDropboxFetchAccountInfoAyncTask extends CNDropboxAsyncTask {

        @Override
        protected CNError doInBackground(DbxClientV2... params) {
            super.doInBackground(params);
            fetchAccountInfo();
            return null;
        }
    }
}
