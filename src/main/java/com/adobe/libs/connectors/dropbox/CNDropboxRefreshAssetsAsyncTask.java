/*
 * Fetches current Dropbox metadata for each requested file, collecting the fresh entries and,
 * separately, the URIs that Dropbox reports as not found. The last other failure becomes the task
 * result, and the callback receives both lists before the base class handles that error.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetMetadataErrorException;

import java.util.ArrayList;

/**
 * Fetches fresh metadata for each file. Files that Dropbox no longer finds are reported as
 * deleted; files that fail otherwise are left out of both lists.
 */
public class CNDropboxRefreshAssetsAsyncTask extends CNDropboxAsyncTask
{
    private final ArrayList<CNAssetURI> mAssetURIs;
    private final CNConnector.CNConnectorRefreshAssetsCallbacks mRefreshAssetsCallbacks;
    private final ArrayList<CNAssetEntry> mAssetEntries = new ArrayList<>();
    private final ArrayList<CNAssetURI> mDeletedAssets = new ArrayList<>();
    private String mErrorUserID;

    public CNDropboxRefreshAssetsAsyncTask(ArrayList<CNAssetURI> assetURIs, CNConnector.CNConnectorRefreshAssetsCallbacks refreshAssetsCallbacks)
    {
        mAssetURIs = assetURIs;
        mRefreshAssetsCallbacks = refreshAssetsCallbacks;
    }

    @Override
    protected CNError doInBackground(DbxClientV2... params)
    {
        CNError error = null;
        CNConnector connector = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX);
        for (CNAssetURI assetURI : mAssetURIs)
        {
            CNConnectorAccount account = connector.getConnectorAccount(assetURI.getUserID());
            // continue rather than break keeps looping after cancellation, but every remaining
            // asset is then skipped; assets with no account are also skipped without an error.
            if (account == null || isCancelled())
            {
                continue;
            }
            try
            {
                // GetMetadataErrorException is a DbxException subclass, so its catch has to stay
                // before the general one.
                mAssetEntries.add(account.fetchMetadataForFile(assetURI));
            }
            catch (GetMetadataErrorException e)
            {
                // CNDropboxUtils maps no metadata error, so not-found is read here.
                if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
                {
                    mDeletedAssets.add(assetURI);
                }
                else
                {
                    // Other metadata errors set the result but not mErrorUserID, so getUserId
                    // keeps the user from the last plain DbxException, if any.
                    error = CNDropboxUtils.getErrorForException(e);
                }
            }
            catch (DbxException e)
            {
                error = CNDropboxUtils.getErrorForException(e);
                mErrorUserID = assetURI.getUserID();
            }
            catch (Exception e)
            {
                // Non-Dropbox failures become a SPECIAL error; as with the other branches, a later
                // failure replaces it.
                error = new CNError(CNError.ErrorType.SPECIAL, e);
            }
        }
        return error;
    }

    @Override
    protected void onPostExecute(CNError error)
    {
        if (mRefreshAssetsCallbacks != null)
        {
            // Both lists go out even when an error is returned, holding whatever finished before
            // and after the failure.
            mRefreshAssetsCallbacks.onCompletion(mAssetEntries, mDeletedAssets);
        }
        super.onPostExecute(error);
    }

    @Override
    protected String getUserId()
    {
        return mErrorUserID;
    }
}
