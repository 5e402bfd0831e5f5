/*
 * Uploads a local file to a Dropbox path in the background and reports the resulting entry through
 * the upload callbacks. With a revision it uses update mode, otherwise a plain upload, and both
 * use autorename. The returned metadata becomes mUploadedAssetEntry, which onPostExecute passes to
 * onSuccess. After a new upload the local file is copied into the cache at the uploaded entry's
 * cache path. After an update that kept its path, a cache entry records the new revision. Progress
 * reaches the callbacks only for modal tasks.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.buildingblocks.utils.BBDateUtils;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.adobe.libs.connectors.cache.CNCacheManager;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A utility class to upload a file asynchronously.
 */
class CNDropboxUploadAssetAsyncTask extends CNDropboxAsyncTask {
    /**
     * The revision the upload replaces; null means a new file rather than an update.
     */
    private final String mCurrentRev;
    private final String mSourcePath;
    private final CNAssetURI mAssetURI;

    private UploadUploader mUploadRequest;
    /**
     * Index 0 is passed as the current amount and index 1 as the total. On success, onPostExecute
     * reports total of total when the total is non-zero.
     */
    private final long[] mUploadProgress = new long[2];
    private final CNConnectorAccount.CNConnectorUploadAssetCallbacks mUploadAssetCallbacks;
    private final boolean mIsModal;
    /**
     * Built from the server's metadata after the upload; it stays null if the upload is aborted or
     * fails.
     */
    private CNAssetEntry mUploadedAssetEntry;

    /**
     * Create a new upload task.
     *
     * @param sourcePath          Source path.
     * @param uploadAssetCallbacks listener for upload progress callbacks
     * @param isModal             true if progress should be reported
     */
    CNDropboxUploadAssetAsyncTask(CNAssetURI destinationAssetURI, String sourcePath, String currentRev,
                                  CNConnectorAccount.CNConnectorUploadAssetCallbacks uploadAssetCallbacks, boolean isModal) {
        mSourcePath = sourcePath;
        mCurrentRev = currentRev;
        mAssetURI = destinationAssetURI;
        mUploadAssetCallbacks = uploadAssetCallbacks;
        mIsModal = isModal;
    }

    @Override
    protected CNError doInBackground(DbxClientV2... params) {
        super.doInBackground(params);
        CNError error = null;

        InputStream inputStream = null;
        try {
            final File localFile = new File(mSourcePath);
            inputStream = new FileInputStream(localFile);

            // Update mode overwrites only the file at that revision. With autorename, a conflict
            // makes the server store the upload under a new name instead of failing.
            if(mCurrentRev != null){
                mUploadRequest = mDbxClient.files().uploadBuilder(mAssetURI.getAssetID())
                        .withMode(WriteMode.update(mCurrentRev)).withAutorename(true).start();
            } else {
                mUploadRequest = mDbxClient.files().uploadBuilder(mAssetURI.getAssetID())
                        .withAutorename(true).start();
            }
            // A cancel that arrives after the request opens aborts it before the stream is sent,
            // leaving mUploadedAssetEntry null.
            if (isCancelled()) {
                mUploadRequest.abort();
            } else {
                final FileMetadata fileMetadata = mUploadRequest.uploadAndFinish(inputStream);
                // The parent path keeps its trailing slash: "/Docs/a.pdf" gives "/Docs/".
                String parentPath = fileMetadata.getPathDisplay().substring(0, fileMetadata.getPathDisplay().length() - fileMetadata.getName().length());
                mUploadedAssetEntry = new CNDropboxAssetEntry(mAssetURI.getUserID(),
                        fileMetadata.getName(), fileMetadata.getPathDisplay(),
                        parentPath, false, fileMetadata.getSize(),
                        CNDropboxUtils.getDateFormat().format(fileMetadata.getClientModified()), null,
                        fileMetadata.getRev(),false);
                // For a new upload, refresh the cached copy at the uploaded path with the local file
                if (mCurrentRev == null && !isCancelled()) {
                    final String movedFilePath = mUploadedAssetEntry.getCachedFilePath();
                    final File movedFile = new File(movedFilePath);
                    // A stale cached file at the target path has its cache entry removed before
                    // the local file is copied over it. If the local file no longer exists,
                    // nothing is copied.
                    if (localFile.exists()) {
                        if (movedFile.exists()) {
                            CNCacheManager cacheManager = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX).getCacheManager();
                            cacheManager.removeEntry(mUploadedAssetEntry.getAssetURI());
                        }

                        BBFileUtils.copyFileContents(localFile, movedFile);
                    }
                } else if (mCurrentRev != null && fileMetadata.getPathDisplay().equalsIgnoreCase(mAssetURI.getAssetID())) {
                    // The cached copy now stands at the uploaded revision, which the next update sends.
                    CNCacheManager cacheManager = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX).getCacheManager();
                    // Reached only when the returned path matches the requested one, ignoring
                    // case. An update that autorename stored under a new name therefore leaves the
                    // cache untouched.
                    cacheManager.addEntry(new CNDropboxCacheEntry(mAssetURI, new CNAssetURI(mAssetURI.getUserID(), parentPath),
                            fileMetadata.getServerModified().getTime(), BBDateUtils.getCurrentDateTime(), fileMetadata.getRev()));
                }
            }
        } catch (DbxException e) {
            error = CNDropboxUtils.getErrorForException(e);
            CNContext.logit("CNDropboxUploadAssetAsyncTask failed: " + e);
        } catch (FileNotFoundException e) {
            error = new CNError(CNError.ErrorType.SPECIAL, e);
        }catch (IOException e) {
            BBLogUtils.logException("CNDopboxUploadAssetAsyncTask : IO Exception",e);
            // Covers failures while streaming the upload or copying into the cache.
            error = new CNError(CNError.ErrorType.SPECIAL, e);
        } finally {
            // The stream is closed on every path, and a failure to close does not change the
            // result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore close exception.
                }
            }
        }

        return error;
    }

    public boolean isModal() {
        return mIsModal;
    }


    @Override
    protected void onProgressUpdate(Void... values) {
        // Non-modal tasks send no progress callbacks.
        if (isModal()) {
            if (mUploadAssetCallbacks != null) {
                mUploadAssetCallbacks.onProgressUpdate(mUploadProgress[0], mUploadProgress[1]);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(CNError error) {
        if (mUploadAssetCallbacks != null) {
            mUploadAssetCallbacks.onCancelled();
        }

        super.onCancelled(error);
    }


    @Override
    protected void onPostExecute(CNError result) {
        if (mUploadAssetCallbacks != null) {
            if (result == null) {
                // A zero total means no progress was recorded, so no final update is sent.
                if (isModal() && mUploadProgress[1] != 0) {
                    // Ensure 100% progress is reported.
                    mUploadAssetCallbacks.onProgressUpdate(mUploadProgress[1], mUploadProgress[1]);
                }
                mUploadAssetCallbacks.onSuccess(mUploadedAssetEntry);
            } else {
                mUploadAssetCallbacks.onFailure(result);
            }
        }

        super.onPostExecute(result);
    }

    @Override
    protected String getUserId() {
        // The user comes from the destination URI.
        return mAssetURI.getUserID();
    }
}
