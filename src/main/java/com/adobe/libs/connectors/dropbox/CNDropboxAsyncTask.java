/*
 * Base for Dropbox background tasks that take a Dropbox client and return a CNError, with null
 * meaning success. Subclasses call super.doInBackground to keep the first client, and any error
 * goes to the shared Dropbox error handler before the base completion runs.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.v2.DbxClientV2;

public abstract class CNDropboxAsyncTask extends BBAsyncTask<DbxClientV2, Void, CNError>
{
    protected DbxClientV2 mDbxClient;

    protected CNDropboxAsyncTask()
    {
    }

    protected CNError doInBackground(DbxClientV2... dbxClients)
    {
        if (dbxClients.length > 0) {
            mDbxClient = dbxClients[0];
        }

        return null;
    }

    protected void onPostExecute(CNError error)
    {
        if (error != null) {
            CNDropboxUtils.handleExecutionError(error, getUserId());
        }

        super.onPostExecute(error);
    }

    protected String getUserId()
    {
        return null;
    }
}
