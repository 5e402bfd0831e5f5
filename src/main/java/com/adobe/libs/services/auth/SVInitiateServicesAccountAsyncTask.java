package com.adobe.libs.services.auth;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;

/**
 * Initiates the services account off the UI thread. execute must be given at least one Boolean,
 * because params[0] is read. Results are delivered on the UI thread in onPostExecute.
 */
public class SVInitiateServicesAccountAsyncTask extends BBAsyncTask<Boolean, Void, Void>
{
    private boolean                                         mTaskFailed = false;
    private SVInitiateServicesAccountCallback               mInitAccountStatusCbk;

    public static final String                              BROADCAST_USER_ACCOUNT_ADDED = "com.adobe.libs.services.auth.SVInitiateServicesAccountAsyncTask.userAccountAdded";

    public interface SVInitiateServicesAccountCallback
    {
        /**
         * Called when the initiation of the account has completed, with whether it succeeded
         */
        public void onCompleteProc(boolean isSuccess);
    }

    public SVInitiateServicesAccountAsyncTask(SVInitiateServicesAccountCallback handler)
    {
        mInitAccountStatusCbk = handler;

    }

    @Override
    protected Void doInBackground(Boolean... params)
    {
        SVServicesAccount account = SVServicesAccount.getInstance();
        // A true return from initiateServiceAccount is treated as failure.
        mTaskFailed = account.initiateServiceAccount(params[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // This is done to inform the app that their account has been added and they can start using it for
        // authentications.

        if(mTaskFailed)
        {
            SVServicesAccount.getInstance().removeAccount();
        }
        else {
            SVServicesAccount.getInstance().sendUpdateUserAccountHasAdded();
        }

        // Delegate back to the caller making the account init call
        // and let them know whether they succeeded in the attempt or not.
        mInitAccountStatusCbk.onCompleteProc(!mTaskFailed);
    }
}
