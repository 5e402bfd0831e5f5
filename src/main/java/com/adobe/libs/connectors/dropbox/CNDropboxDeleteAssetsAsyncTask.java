package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.DbxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes each asset on Dropbox and then its cached copy. The callback gets the assets that were
 * deleted and whether all of them were.
 */
public class CNDropboxDeleteAssetsAsyncTask extends BBAsyncTask<Void, Void, List<CNAssetURI>>
{
    private final List<CNAssetURI> mAssetURIs;
    private final CNConnector.CNConnectorDeleteAssetsCallback mDeleteAssetsCallback;
    private CNError mError;
    private String mErrorUserID;

    public CNDropboxDeleteAssetsAsyncTask(List<CNAssetURI> assetURIs, CNConnector.CNConnectorDeleteAssetsCallback deleteAssetsCallback)
    {
        mAssetURIs = assetURIs;
        mDeleteAssetsCallback = deleteAssetsCallback;
    }

    @Override
    protected List<CNAssetURI> doInBackground(Void... params)
    {
        List<CNAssetURI> deleted = new ArrayList<>();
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
                if (account != null)
                {
                    account.deleteAsset(assetURI);
                    connector.getCacheManager().removeEntry(assetURI);
                    deleted.add(assetURI);
                }
            }
            catch (DbxException e)
            {
                mError = CNDropboxUtils.getErrorForException(e);
                mErrorUserID = assetURI.getUserID();
            }
            catch (Exception e)
            {
                CNContext.logit("CNDropboxDeleteAssetsAsyncTask: " + e);
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(List<CNAssetURI> deleted)
    {
        if (mDeleteAssetsCallback != null)
        {
            mDeleteAssetsCallback.onCompletion(deleted, deleted.size() == mAssetURIs.size());
        }
        CNDropboxUtils.handleExecutionError(mError, mErrorUserID);
    }
}
