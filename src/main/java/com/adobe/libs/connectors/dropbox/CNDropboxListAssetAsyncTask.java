/*
 * Lists one Dropbox folder in the background and feeds the entries to the fetch-list callbacks as
 * a growing, sorted list. Cached folder content is published first: from onPreExecute when the
 * callback's onPreExecute returns false, otherwise at the start of doInBackground. The server is
 * then paged through with listFolder and listFolderContinue, and each page is converted, appended
 * and resorted. Every published list is a copy of mCurrentCNAssetEntryList, which the cache read,
 * the paging loop and the saves all share. onPostExecute always calls onFinish, and calls
 * onFailure only when there is an error and no cached entries were shown.
 */
package com.adobe.libs.connectors.dropbox;

import android.text.TextUtils;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FileSharingInfo;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List assets from dropbox server
 */

public class CNDropboxListAssetAsyncTask extends BBAsyncTask<DbxClientV2, List<CNAssetEntry>, CNError> {

    private CNAssetURI mAssetURI;
    private final CNConnectorAccount.CNConnectorFetchAssetListCallbacks mConnectorListAssetCallbacks;
    /**
     * Entries shown to the callbacks. It starts empty, is replaced by the cached list, and is
     * cleared when the first server page arrives, so cached entries are never merged with server
     * entries.
     */
    private List<CNAssetEntry> mCurrentCNAssetEntryList;
    /**
     * Set once a cache read succeeds and is published, only if the cache held entries. It then
     * suppresses onFailure and the per-page saving and early publishing.
     */
    private boolean mIsListAvailableInCache;
    /**
     * The client taken from params[0]; paging runs only when it is non-null.
     */
    protected DbxClientV2 mDbxClient;
    private CNDropboxCacheManager mCNDropboxCacheManager;

    public CNDropboxListAssetAsyncTask(CNAssetURI assetURI,
                                       CNConnectorAccount.CNConnectorFetchAssetListCallbacks connectorListAssetCallbacks) {
        mAssetURI = assetURI;
        mConnectorListAssetCallbacks = connectorListAssetCallbacks;
        mCurrentCNAssetEntryList = new ArrayList<>();
        setCNDropboxCacheManager();
    }

    private void setCNDropboxCacheManager() {
        CNConnector connector = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX);
        // The cast requires the Dropbox connector's cache manager to be a CNDropboxCacheManager,
        // otherwise construction throws ClassCastException.
        mCNDropboxCacheManager = (CNDropboxCacheManager) connector.getCacheManager();
    }

    @Override
    protected void onPreExecute() {
        // A callback that returns false from onPreExecute gets the cached list at once; a true
        // result, or no callback, leaves the cache read to doInBackground.
        if (mConnectorListAssetCallbacks != null && !mConnectorListAssetCallbacks.onPreExecute()) {
            showCachedFileList();
        }
        super.onPreExecute();
    }

    private void showCachedFileList() {
        ArrayList<CNAssetEntry> cacheDropboxAssetEntryList = new ArrayList<>();
        try {
            final ArrayList<CNAssetEntry> folderContent = mCNDropboxCacheManager.getFolderContent(mAssetURI);
            // A null or empty cache result still leads to an empty list being published, and it
            // keeps mIsListAvailableInCache false.
            if (folderContent != null && !folderContent.isEmpty()) {
                BBLogUtils.logFlow("CNDropboxListAssetAsyncTask: folder content read from cache - " + folderContent);
                cacheDropboxAssetEntryList.addAll(folderContent);
            }

            mCurrentCNAssetEntryList = cacheDropboxAssetEntryList;
            mIsListAvailableInCache = !cacheDropboxAssetEntryList.isEmpty();
            publishListProgress(mCurrentCNAssetEntryList);
        } catch (IOException e) {
            BBLogUtils.logError("CNDropboxListAssetAsyncTask: Could not load folder content from cache - " + e.getMessage());
        }
    }

    @Override
    protected CNError doInBackground(DbxClientV2... params) {
        CNError error = null;
        // With no argument or a null client the task returns null, so onPostExecute only calls
        // onFinish.
        if (params.length > 0) {
            mDbxClient = params[0];
            if (mDbxClient != null) {
                // Skipped when onPreExecute already published a non-empty cache, so the cache is
                // not read twice.
                if (!mIsListAvailableInCache) {
                    showCachedFileList();
                }
                // Size of the list at the last early publish; zero means no page was published
                // early.
                long progressCount = 0;
                try {
                    ListFolderResult dropboxEntry = null;

                    ArrayList<CNAssetEntry> cloudDropboxAssetEntryList = new ArrayList<>();

                    while (!isCancelled()) {
                        BBLogUtils.logFlow("CNDropboxListAssetAsyncTask: Fetch list API call for folder - " + mAssetURI.getAssetID());
                        // On the first pass an asset ID equal to File.separator means the root,
                        // which is requested with an empty path. The cached entries are dropped
                        // only after this request returns, so they stay the published list while
                        // it runs and survive if it throws.
                        if (dropboxEntry == null) {
                            dropboxEntry = mDbxClient.files().listFolder(mAssetURI != null &&
                                    !TextUtils.equals(mAssetURI.getAssetID(), File.separator) ? mAssetURI.getAssetID() : "");
                            mCurrentCNAssetEntryList.clear();
                        } else {
                            // On later passes the page buffer is emptied and the next page is
                            // fetched by cursor. The loop stops once the server reports no more
                            // pages; apart from cancellation, this is the only normal exit.
                            if (dropboxEntry.getHasMore()) {
                                cloudDropboxAssetEntryList.clear();
                                dropboxEntry = mDbxClient.files().listFolderContinue(dropboxEntry.getCursor());
                            } else {
                                break;
                            }
                        }
                        BBLogUtils.logFlow("CNDropboxListAssetAsyncTask: Fetch list API response for folder - " + mAssetURI.getAssetID() + " : " + dropboxEntry);
                        if (dropboxEntry != null && !isCancelled()) {
                            createCloudDropboxAssetEntryList(dropboxEntry, cloudDropboxAssetEntryList);
                            BBLogUtils.logFlow("CNDropboxListAssetAsyncTask: Number of files fetched in this iteration:" + cloudDropboxAssetEntryList.size());
                            mCurrentCNAssetEntryList.addAll(cloudDropboxAssetEntryList);
                            // The whole list is resorted after each append, so folders stay ahead
                            // of files across pages.
                            sortFileList(mCurrentCNAssetEntryList);

                            // Without a shown cache, each page is saved, and it is published early
                            // when more pages follow. With a shown cache, the cached list stays
                            // the last published one until the final publish.
                            if (!mIsListAvailableInCache) {
                                saveFolderContent(mCurrentCNAssetEntryList);
                                if (!isCancelled() && dropboxEntry.getHasMore()) {
                                    //get first chunk to display before fetching other chunks
                                    publishListProgress(mCurrentCNAssetEntryList);
                                    progressCount = mCurrentCNAssetEntryList.size();
                                }
                            }
                        }
                    }
                } catch (DbxException exception) {
                    // An error ends paging, and the partial list is then neither published nor
                    // saved below.
                    error = CNDropboxUtils.getErrorForException(exception);
                }

                if (!isCancelled() && error == null) {
                    // Publishes unless the early publish already sent this size. Example: pages of
                    // 100 and 50 entries publish 100 early (progressCount 100), then 150 here. A
                    // final empty page after 100 entries leaves the size at 100, so no duplicate
                    // is sent.
                    if (progressCount == 0 || progressCount != mCurrentCNAssetEntryList.size()) {
                        publishListProgress(mCurrentCNAssetEntryList);
                    }
                    // Saved again even after per-page saves, so a finished listing leaves the
                    // complete sorted list in the cache.
                    saveFolderContent(mCurrentCNAssetEntryList);
                    BBLogUtils.logFlow("CNDropboxListAssetAsyncTask: Folder content saved sucessfully in cache for folder - " + mAssetURI.getAssetID());
                }

                BBLogUtils.logFlow("CNDropboxListAssetAsyncTask: Total number of files fetched - " + mCurrentCNAssetEntryList.size());
            }
        }

        return error;
    }

    private void saveFolderContent(List<CNAssetEntry> cloudDropboxAssetEntryList) {
        try {
            mCNDropboxCacheManager.saveFolderContent(mAssetURI, cloudDropboxAssetEntryList);
        } catch (IOException e) {
            BBLogUtils.logError("CNDropboxListAssetAsyncTask: Could not set cache - " + mAssetURI.getAssetID() + e.getMessage());
        }
    }

    /**
     * publish list of asset entries incrementally
     */
    private void publishListProgress(List<CNAssetEntry> assetEntryList) {
        // A cancelled task publishes nothing.
        if (!isCancelled()) {
            // A copy: the list goes on changing in the background while the UI thread shows it.
            publishProgress(new ArrayList<>(assetEntryList));
        }
    }

    /**
     * creates list of asset entries from dropbox entries
     */
    private void createCloudDropboxAssetEntryList(final ListFolderResult dropboxEntry,
                                                  List<CNAssetEntry> cloudDropboxAssetEntryList) {
        final List<Metadata> entries = dropboxEntry.getEntries();
        for (Metadata entry : entries) {
            // Null and deleted entries produce no asset entry.
            if (entry == null || entry instanceof DeletedMetadata) {
                continue;
            }

            // The parent path is the display path minus the name and keeps the slash:
            // "/Docs/a.pdf" gives "/Docs/".
            String parentPath = entry.getPathDisplay().substring(0, entry.getPathDisplay().length() - entry.getName().length());
            if (entry instanceof FolderMetadata) {
                final FolderMetadata folderEntry = (FolderMetadata) entry;
                // For folders, "/Docs/Sub" gets "/Docs" while "/Sub" keeps "/"; file entries keep
                // the form "/Docs/".
                if (!TextUtils.equals(parentPath, File.separator)) {
                    //remove trailing / unless the parent is the root folder
                    parentPath = parentPath.substring(0, parentPath.length() - 1);
                }

                cloudDropboxAssetEntryList.add(new CNDropboxAssetEntry(mAssetURI.getUserID(), folderEntry.getName(),
                        folderEntry.getPathDisplay(), parentPath, false, null, null, null));
            } else {
                // Any entry that is not a folder is cast to a file. Read-only is true only when
                // sharing info exists and marks the file read-only.
                final FileMetadata fileEntry = (FileMetadata) entry;
                final FileSharingInfo sharingInfo = fileEntry.getSharingInfo();
                final boolean isReadOnly = sharingInfo != null && sharingInfo.getReadOnly();

                cloudDropboxAssetEntryList.add(new CNDropboxAssetEntry(mAssetURI.getUserID(), fileEntry.getName(),
                        fileEntry.getPathDisplay(), parentPath, false, fileEntry.getSize(),
                        CNDropboxUtils.getDateFormat().format(fileEntry.getServerModified()),
                        null, fileEntry.getRev(), isReadOnly));
            }
        }
    }

    /**
     * sort the asset entries: folders first, then by file name ignoring case
     */
    private static void sortFileList(final List<CNAssetEntry> cloudDropboxAssetEntryList) {
        if (cloudDropboxAssetEntryList != null && !cloudDropboxAssetEntryList.isEmpty())
            Collections.sort(cloudDropboxAssetEntryList, new Comparator<CNAssetEntry>() {
                @Override
                public int compare(CNAssetEntry lhsAssetEntry, CNAssetEntry rhsAssetEntry) {
                    // Directories come before files, then names compare case-insensitively: folder
                    // "b" precedes file "A", and file "a.pdf" precedes file "B.pdf".
                    return lhsAssetEntry.isDir() && !rhsAssetEntry.isDir() ? -1
                            : !lhsAssetEntry.isDir() && rhsAssetEntry.isDir() ? 1
                            : lhsAssetEntry.getFileName().compareToIgnoreCase(rhsAssetEntry.getFileName());
                }
            });
    }

    @Override
    protected void onProgressUpdate(List<CNAssetEntry>... values) {
        super.onProgressUpdate(values);
        if (mConnectorListAssetCallbacks != null) {
            // Only the first list in the varargs is forwarded, tagged with the folder's asset ID.
            mConnectorListAssetCallbacks.onProgressUpdate(values[0], mAssetURI.getAssetID());
        }
    }

    @Override
    protected void onCancelled() {
        if (mConnectorListAssetCallbacks != null) {
            // Cancellation reports onFinish only, never onFailure.
            mConnectorListAssetCallbacks.onFinish();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(CNError error) {
        if (mConnectorListAssetCallbacks != null) {
            mConnectorListAssetCallbacks.onFinish();
            // A failure is not reported when cached entries were shown, so the cached list stays
            // the last published result.
            if (error != null && !mIsListAvailableInCache) {
                mConnectorListAssetCallbacks.onFailure(error);
            }
        }
        if(error != null) {
            // Called for every error, even when no callbacks are registered.
            CNDropboxUtils.handleExecutionError(error, mAssetURI.getUserID());
        }
        super.onPostExecute(error);
    }

}
