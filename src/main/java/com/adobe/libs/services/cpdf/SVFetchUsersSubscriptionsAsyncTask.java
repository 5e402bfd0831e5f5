/*
 * Background task that refreshes the user's subscription status through
 * SVUtils.updateSubscriptionStatus. It then tells an optional handler whether that call returned
 * without throwing. No network, a timeout and any other exception are each logged, and like
 * cancellation they all leave mSuccess false.
 */
package com.adobe.libs.services.cpdf;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVUtils;

import java.net.SocketTimeoutException;

public class SVFetchUsersSubscriptionsAsyncTask extends BBAsyncTask<Void, Void, Void>
{
    public interface FetchUsersSubscriptionStatusCompletionHandler
    {
        void execute(boolean success);
    }

    protected FetchUsersSubscriptionStatusCompletionHandler mCompletionHandler;

    private boolean mSuccess;

    public SVFetchUsersSubscriptionsAsyncTask(FetchUsersSubscriptionStatusCompletionHandler handler)
    {
        mCompletionHandler = handler;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext()))
        {
            if (!this.isCancelled())
            {
                try
                {
                    SVUtils.updateSubscriptionStatus();
                    // Reached only when the update returns normally; otherwise the field keeps its
                    // default of false.
                    mSuccess = true;
                }
                catch (SocketTimeoutException e)
                {
                    SVUtils.logit("SVFetchUsersSubscriptionsAsyncTask failed: Socket Timeout Exception");
                }
                catch (Exception e)
                {
                    SVUtils.logit("SVFetchUsersSubscriptionsAsyncTask failed: " + e.getMessage());
                }
            }
        }
        else
        {
            SVUtils.logit("SVFetchUsersSubscriptionsAsyncTask failed: No network");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused)
    {
        super.onPostExecute(unused);
        // A null handler is allowed, and the result is then dropped.
        if (mCompletionHandler != null)
            mCompletionHandler.execute(mSuccess);
    }
}
