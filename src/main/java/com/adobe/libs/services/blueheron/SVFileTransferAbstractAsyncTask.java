/*
 * Base class for cloud file transfers run as background tasks. Subclasses put the transfer in
 * executeTask and supply failure handling and notification text. doInBackground checks the
 * network, runs executeTask, and maps each exception to a CLOUD_TASK_RESULT with optional error
 * and HTTP status codes, leaving mResult at SUCCESS when nothing is thrown. For modal tasks, two
 * local broadcast receivers raise or lower the worker thread's priority when the hosting screen
 * restarts or stops, and record that state under the task's monitor. They are registered in
 * onPreExecute and removed in onPostExecute or onCancelled. Progress goes out through local
 * broadcasts.
 */
package com.adobe.libs.services.blueheron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.libs.services.utils.SVUtils;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class SVFileTransferAbstractAsyncTask extends BBAsyncTask<Void, Integer, Void>
{
    public static final String OBJECT_NOT_FOUND  = "ObjectNotFound";
    public static final String NETWORK_TIMED_OUT = "TimeOut";
    /**
     * Fixed ID; IDs handed out by getNotificationID start at 2, so they differ from it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Can be replaced during the task via updateFileID, so getFileID returns the latest value.
     */
    protected String mFileID;

    protected Context mContext;

    protected String mFilePathAbsolute;

    protected CLOUD_TASK_RESULT mResult;
    /**
     * -1 means no HTTP status was extracted; it is set only in the generic exception path.
     */
    protected int mStatusCode = -1;
    /**
     * Stays empty unless a failure sets NETWORK_TIMED_OUT, OBJECT_NOT_FOUND or the code read from
     * the exception.
     */
    protected String mErrorCode = "";
    protected HttpRequestBase mHttpRequest;
    /**
     * Worker thread, recorded only for modal tasks so the receivers can change its priority; null
     * until doInBackground starts.
     */
    protected Thread mThread = null;
    private boolean mIsModal;

    /**
     * Shared counter behind getNotificationID; the first value handed out is 2.
     */
    private static int sURLDownloadNotificationId = 2;

    /**
     * Handles the stop broadcast: drops the transfer thread to normal priority and marks the
     * activity stopped.
     */
    private BroadcastReceiver broadcastReceiver_stop = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( mThread != null )
            {
                mThread.setPriority(Thread.NORM_PRIORITY);
            }
            setActivityStopped(true);
        }
    };
    /**
     * Reverse of the stop receiver: restores maximum priority and clears the stopped flag.
     */
    private BroadcastReceiver broadcastReceiver_restart = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( mThread != null )
            {
                mThread.setPriority(Thread.MAX_PRIORITY);
            }
            setActivityStopped(false);
        }
    };

    /**
     * Read and written only through the synchronized accessors, since both the receivers and the
     * worker thread touch it.
     */
    private boolean mActivityStopped = false;
    /**
     * Null when the four-argument constructor is used; subclasses read these through getFormat and
     * getLocale.
     */
    private String mFormat;
    private String mLocale;

    protected abstract String getSystemNotificationMsg(CLOUD_TASK_RESULT result);

    protected void updateFilePath(String filePathAbsolute)
    {
        mFilePathAbsolute = filePathAbsolute;
    }

    protected void updateFileID(String fileID)
    {
        mFileID = fileID;
    }

    public String getFileID()
    {
        return mFileID;
    }

    /**
     * Sends a process-local broadcast carrying progress and transfer state to listeners registered
     * for the ProgressUpdate action.
     */
    protected void broadcastUpdate(int progress, int filetransferstate)
    {
        Intent intent = new Intent("com.adobe.libs.services.ARFileTransferService.ProgressUpdate");
        intent.putExtra("PROGRESS_UPDATED_key", progress);
        intent.putExtra("FILE_TRANSFER_STATE_key", filetransferstate);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public SVFileTransferAbstractAsyncTask(Context context, String filePathAbsolute, String fileID, boolean isModal)
    {
        super();
        mContext = context;
        mFilePathAbsolute = filePathAbsolute;
        mFileID = fileID;
        mIsModal = isModal;
    }

    public SVFileTransferAbstractAsyncTask(Context context, String filePathAbsolute, String fileID, boolean isModal,
        String format, String locale)
    {
        this(context,filePathAbsolute,fileID,isModal);

        mFormat = format;
        mLocale = locale;
    }
    @Override
    protected void onPreExecute()
    {
        // Reset to SUCCESS before each run, so only a thrown exception or missing network changes
        // it.
        mResult = CLOUD_TASK_RESULT.SUCCESS;

        // The same mIsModal check governs registering here and unregistering in onCancelled and
        // onPostExecute, keeping the two balanced.
        if (mIsModal)
        {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver_stop, new IntentFilter("com.adobe.libs.services.ARFileTransferService.onStop"));
            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver_restart, new IntentFilter("com.adobe.libs.services.ARFileTransferService.onRestart"));
        }
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        SVUtils.logit(mFilePathAbsolute + " transfer cancelled");

        if (mIsModal)
        {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver_stop);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver_restart);
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Without network, executeTask is never called and the result is OFFLINE.
        if(BBNetworkUtils.isNetworkAvailable(mContext))
        {
            try
            {
                if (mIsModal)
                {
                    // Recorded before raising priority so the receivers can lower it later.
                    mThread = Thread.currentThread();
                    mThread.setPriority(Thread.MAX_PRIORITY);
                }
                executeTask();
            }
            catch (SocketTimeoutException e)
            {
                // A timeout counts as offline rather than as a failure.
                mResult = CLOUD_TASK_RESULT.OFFLINE;
                mErrorCode = NETWORK_TIMED_OUT;
            }
            catch (FileNotFoundException e)
            {
                SVUtils.logit(e.getMessage());
                mResult = CLOUD_TASK_RESULT.FAILURE;
                // A missing object is a failure with its own error code.
                mErrorCode = OBJECT_NOT_FOUND;
            }
            catch (SVFileDownloadException e)
            {
                SVUtils.logit(e.getMessage());
                // A download failure leaves the error code empty.
                mResult = CLOUD_TASK_RESULT.FAILURE;
            }
            catch (Exception e)
            {
                // If the file transfer failed, what category (offline/transfer failure/other)
                SVUtils.logit(e.getMessage());
                mStatusCode = SVCloudNetworkManager.getStatusCodeFromException(e);
                mErrorCode = SVCloudNetworkManager.getErrorCodeFromException(e);

                // When no status code could be extracted (-1), the result is OFFLINE; any code,
                // for example 404, gives FAILURE.
                if (mStatusCode == -1)
                    mResult = CLOUD_TASK_RESULT.OFFLINE;
                else
                    mResult = CLOUD_TASK_RESULT.FAILURE;

                // If the current exception was due to lack of memory
                if(e.getMessage() != null && e.getMessage().equals("low memory"))
                    mResult = CLOUD_TASK_RESULT.LOW_MEMORY;

                // Only this generic path calls the subclass hook; the specific catches above do
                // not.
                handleExecuteException(e);
            }
        }
        else
        {
            mResult = CLOUD_TASK_RESULT.OFFLINE;
        }

        // At the end the worker thread returns to normal priority if the screen is stopped. This
        // covers a stop broadcast that arrived while mThread was still null and so could not lower
        // it.
        if (mIsModal && isActivityStopped() && !isCancelled() && mThread != null)
            mThread.setPriority(Thread.NORM_PRIORITY);
        return null;
    }

    /**
     * Function which contains the code which performs the task for which the AsyncTask is being used
     * @throws Exception
     */
    protected abstract void executeTask() throws Exception;

    /**
     * Contains the code what to do if task fails
     * @param e
     *      Type of exception
     */
    protected abstract void handleExecuteException(Exception e);

    @Override
    protected void onPostExecute(Void result)
    {
        // Mirrors onCancelled, so the receivers are removed whichever way the task ends.
        if (mIsModal)
        {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver_stop);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver_restart);
        }
    }

    protected boolean isModal()
    {
        return mIsModal;
    }

    protected String getFormat()
    {
        return mFormat;
    }

    protected String getLocale()
    {
        return mLocale;
    }

    protected synchronized boolean isActivityStopped()
    {
        return mActivityStopped;
    }

    /**
     * notify wakes one thread waiting on this task's monitor, letting a subclass wait for the stop
     * or restart change.
     */
    private synchronized void setActivityStopped(boolean bstopped)
    {
        mActivityStopped = bstopped;
        notify();
    }

    /**
     * Static synchronized, so concurrent callers get distinct values: 2, 3, 4 and so on.
     */
    protected synchronized static int getNotificationID()
    {
        return sURLDownloadNotificationId++;
    }
}
