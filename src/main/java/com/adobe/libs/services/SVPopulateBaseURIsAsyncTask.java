/*
 * Fetches the base URIs on a background thread, then tells the handler whether it worked. Any
 * exception during the fetch counts as failure; otherwise success is reported. The handler must be
 * non-null.
 */
package com.adobe.libs.services;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;

/**
 * Run as a background task, populates the Baseuris from the corresponding API.
 *
 */
public class SVPopulateBaseURIsAsyncTask extends BBAsyncTask<Void, Void, Void> {

    /**
     * Set on the background thread and read in onPostExecute, which runs after doInBackground
     * finishes.
     */
    private boolean mTaskFailed = false;

    public interface PopulateBaseURIsInterface {
        public void onPopulateBaseURIsSuccess();

        public void onPopuplateBaseURIsFailure();
    }

    private PopulateBaseURIsInterface mHandler;

    public SVPopulateBaseURIsAsyncTask(PopulateBaseURIsInterface handler) {
        mHandler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            SVBlueHeronAPI.getInstance().getBaseURIs();
        } catch (Exception e) {
            mTaskFailed = true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mTaskFailed) {
            mHandler.onPopuplateBaseURIsFailure();
        } else {
            mHandler.onPopulateBaseURIsSuccess();
        }
    }

}
