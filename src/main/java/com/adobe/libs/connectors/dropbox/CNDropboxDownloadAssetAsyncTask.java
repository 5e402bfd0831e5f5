/*
 * Downloads one Dropbox file into a given local path on a background thread and reports to the
 * download callbacks. doInBackground streams the content into the file and keeps the returned
 * metadata. onPostExecute then either deletes the file and reports failure, or records a cache
 * entry with the revision and modification time and reports success. Cancelling deletes the file
 * and notifies the callbacks.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.buildingblocks.utils.BBDateUtils;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CNDropboxDownloadAssetAsyncTask extends CNDropboxAsyncTask {

    private String mUserID;
    private CNAssetURI mAssestURI;
    private String mAssetDownloadPath;
    private CNConnectorAccount.CNConnectorDownloadAssetCallbacks mDownloadAssetCallbacks;
    private FileMetadata mDownloadDropboxFileEntry;
    /**
     * Two values that are passed to the callbacks' progress updates; on success, element 1 is
     * reported as both values when it is non-zero.
     */
    private long mDownloadProgress[] = new long[2];

    public CNDropboxDownloadAssetAsyncTask(String userID, CNAssetURI assestURI, String downloadPath,
                                           CNConnectorAccount.CNConnectorDownloadAssetCallbacks downloadAssetCallbacks) {
        super();
        mUserID = userID;
        mAssestURI = assestURI;
        mAssetDownloadPath = downloadPath;
        mDownloadAssetCallbacks = downloadAssetCallbacks;
    }

    @Override
    protected void onPreExecute() {
        // The caller is notified before the base class's own pre-execute work.
        if (mDownloadAssetCallbacks != null) {
            mDownloadAssetCallbacks.onPreExecute();
        }
        super.onPreExecute();
    }

    protected CNError doInBackground(DbxClientV2... params) {
        super.doInBackground(params);
        CNError error = null;
        FileOutputStream outputStream = null;
        try {
            // The output file is opened before the request, so an unwritable path fails with
            // FileNotFoundException (SPECIAL error) before any network call; that catch must stay
            // ahead of IOException, its superclass.
            outputStream = new FileOutputStream(mAssetDownloadPath);
            DbxDownloader<FileMetadata> download = mDbxClient.files().download(mAssestURI.getAssetID());
            if (download != null) {
                mDownloadDropboxFileEntry = download.download(outputStream);
            }
        } catch (DbxException exception) {
            error = CNDropboxUtils.getErrorForException(exception);
        } catch (FileNotFoundException exception) {
            error = new CNError(CNError.ErrorType.SPECIAL, exception);
        } catch (IOException exception) {
            CNContext.logit("CNDropboxDownloadFileAsyncTask : Exception in closing input stream " + exception);
            error = new CNError(CNError.ErrorType.SPECIAL, exception);
        } finally {
            // The stream is flushed and closed on every path; a failure here is only logged and
            // never replaces the returned error.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException exception) {
                    CNContext.logit("CNDropboxDownloadFileAsyncTask : Exception in closing outputStream " + exception);
                }
            }
        }
        return error;
    }

    protected void onProgressUpdate(Void... progress) {
        if (mDownloadAssetCallbacks != null) {
            mDownloadAssetCallbacks.onProgressUpdate(mDownloadProgress[0], mDownloadProgress[1]);
        }
        super.onProgressUpdate(progress);
    }

    protected void onCancelled(CNError result) {
        // The file is deleted even if only partly written, so no incomplete file stays at the
        // cache path.
        if (mAssetDownloadPath != null) {
            File assetDownloadFile = new File(mAssetDownloadPath);
            assetDownloadFile.delete();
        }
        if (mDownloadAssetCallbacks != null) {
            mDownloadAssetCallbacks.onCancelled(mUserID, mAssestURI);
        }
        super.onCancelled(result);
    }

    @Override
    protected String getUserId() {
        return mUserID;
    }

    @Override
    protected void onPostExecute(CNError error) {
        if (mDownloadAssetCallbacks != null) {
            if (error != null) {
                // A failed download may leave a partial file, which is removed so
                // getCachedAssetPath never returns it.
                if (mAssetDownloadPath != null) {
                    File file = new File(mAssetDownloadPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                mDownloadAssetCallbacks.onFailure(error);
            } else {
                // We add the download file to the Cache only if download succeeds
                CNDropboxCacheManager dropboxCacheManager = (CNDropboxCacheManager) CNConnectorManager.getInstance().
                        getConnector(CNConnectorManager.ConnectorType.DROPBOX).getCacheManager();
                // Both URIs use the server's display path, not the requested asset ID; the
                // modification time is formatted with the Dropbox date format and then converted
                // to epoch for the entry.
                dropboxCacheManager.addEntry(new CNDropboxCacheEntry(new CNAssetURI(mUserID, mDownloadDropboxFileEntry.getPathDisplay()),
                        new CNAssetURI(mUserID, mDownloadDropboxFileEntry.getPathDisplay()),
                        CNDropboxUtils.convertServerDateToEpoch(CNDropboxUtils.getDateFormat().format(mDownloadDropboxFileEntry.getServerModified())),
                        BBDateUtils.getCurrentDateTime(), mDownloadDropboxFileEntry.getRev()));
                if (mDownloadAssetCallbacks != null) {
                    // A final full-progress update is sent only when a total size is known.
                    if (mDownloadProgress[1] != 0) {
                        mDownloadAssetCallbacks.onProgressUpdate(mDownloadProgress[1], mDownloadProgress[1]);
                    }
                    mDownloadAssetCallbacks.onSuccess(mAssetDownloadPath);
                }
            }
        }
        super.onPostExecute(error);
    }
}
