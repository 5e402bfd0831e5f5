/*
 * Deletes each asset through the account of its user ID, then removes its cache row, stopping
 * early if the task is cancelled. URIs that get through both steps collect in mDeletedAssets, and
 * the last Dropbox error becomes the task result, with its user reported through getUserId.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes each asset on Dropbox and then its cached copy. The callback gets the assets that were
 * deleted and whether all of them were.
 */
public class CNDropboxDeleteAssetsAsyncTask extends CNDropboxAsyncTask
{
    private final List<CNAssetURI> mAssetURIs;
    private final CNConnector.CNConnectorDeleteAssetsCallback mDeleteAssetsCallback;
    private final List<CNAssetURI> mDeletedAssets = new ArrayList<>();
    /**
     * User of the asset whose Dropbox error was recorded last; null when none failed that way.
     */
    private String mErrorUserID;

    public CNDropboxDeleteAssetsAsyncTask(List<CNAssetURI> assetURIs, CNConnector.CNConnectorDeleteAssetsCallback deleteAssetsCallback)
    {
        mAssetURIs = assetURIs;
        mDeleteAssetsCallback = deleteAssetsCallback;
    }

    @Override
    protected CNError doInBackground(DbxClientV2... params)
    {
        CNError error = null;
        CNConnector connector = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX);
        for (CNAssetURI assetURI : mAssetURIs)
        {
            if (isCancelled())
            {
                break;
            }
            CNConnectorAccount account = connector.getConnectorAccount(assetURI.getUserID());
            try
            {
                // An asset whose user has no account is skipped without an error, but it still
                // makes the all-deleted flag false.
                if (account != null)
                {
                    // The cache row goes only after the server delete returns, and the asset
                    // counts as deleted only after both steps.
                    account.deleteAsset(assetURI);
                    connector.getCacheManager().removeEntry(assetURI);
                    mDeletedAssets.add(assetURI);
                }
            }
            catch (DbxException e)
            {
                // A later failure overwrites an earlier one, so only the last Dropbox error is
                // returned.
                error = CNDropboxUtils.getErrorForException(e);
                mErrorUserID = assetURI.getUserID();
            }
            catch (Exception e)
            {
                // Other failures are only logged; they set no error but leave the asset out of the
                // deleted list.
                CNContext.logit("CNDropboxDeleteAssetsAsyncTask: " + e);
            }
        }
        return error;
    }

    @Override
    protected void onPostExecute(CNError error)
    {
        if (mDeleteAssetsCallback != null)
        {
            // E.g. 3 requested and 2 deleted gives false, as does a loop cut short by cancelling.
            mDeleteAssetsCallback.onCompletion(mDeletedAssets, mDeletedAssets.size() == mAssetURIs.size());
        }
        super.onPostExecute(error);
    }

    @Override
    protected String getUserId()
    {
        return mErrorUserID;
    }
}
