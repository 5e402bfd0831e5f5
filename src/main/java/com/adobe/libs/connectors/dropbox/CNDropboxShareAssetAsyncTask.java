/*
 * Creates a Dropbox shared link for one path and reports to an optional listener: onPreExecute
 * before the call, then onSuccess with the URL, onFailure with the mapped error, or onCancelled if
 * the task was cancelled.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Creates a shared link for a Dropbox file or folder and hands its URL to the listener.
 */
public class CNDropboxShareAssetAsyncTask extends CNDropboxAsyncTask
{
    private final CNAssetURI mAssetURI;
    private final CNConnectorAccount.CNShareAssetListener mShareAssetListener;
    private String mUrl;

    public CNDropboxShareAssetAsyncTask(CNAssetURI assetURI, CNConnectorAccount.CNShareAssetListener shareAssetListener)
    {
        mAssetURI = assetURI;
        mShareAssetListener = shareAssetListener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (mShareAssetListener != null)
        {
            mShareAssetListener.onPreExecute();
        }
    }

    @Override
    protected CNError doInBackground(DbxClientV2... params)
    {
        // The base step runs first; mDbxClient is read only after it.
        super.doInBackground(params);
        CNError error = null;
        try
        {
            // The asset ID is passed as the Dropbox path; mUrl stays null if the call throws.
            mUrl = mDbxClient.sharing().createSharedLinkWithSettings(mAssetURI.getAssetID()).getUrl();
        }
        catch (DbxException e)
        {
            // Only DbxException is mapped to a CNError here; other exceptions propagate out of
            // doInBackground.
            error = CNDropboxUtils.getErrorForException(e);
        }
        return error;
    }

    @Override
    protected void onPostExecute(CNError error)
    {
        if (mShareAssetListener != null)
        {
            if (error == null)
            {
                mShareAssetListener.onSuccess(mUrl);
            }
            else
            {
                mShareAssetListener.onFailure(error);
            }
        }
        super.onPostExecute(error);
    }

    @Override
    protected void onCancelled(CNError error)
    {
        if (mShareAssetListener != null)
        {
            // A cancelled task reaches this method instead of onPostExecute, so the listener hears
            // one outcome.
            mShareAssetListener.onCancelled();
        }
        super.onCancelled(error);
    }

    @Override
    protected String getUserId()
    {
        // Errors are always attributed to the asset's user, whether or not the call failed.
        return mAssetURI.getUserID();
    }
}
