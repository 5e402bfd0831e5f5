/*
 * Starts one cloud task per start command and announces each task's end within the process.
 * onStartCommandRAW picks the task class from TRANSFER_TYPE_KEY, counts the task as running, and
 * stores the starting intent's transfer ID under the task. Each task calls onTransferFinished,
 * which broadcasts the result with that ID and stops the service when the count reaches zero.
 * ARFileTransferActivity sends the commands and listens for the broadcast, matching on the
 * transfer ID.
 */
package com.adobe.reader.services;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.raw.android.RAWService;
import com.adobe.libs.services.blueheron.SVFileTransferAbstractAsyncTask;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.reader.R;

import java.util.HashMap;

/**
 * Runs the cloud transfers: download, upload, Create PDF and Export PDF. Each task reports its
 * progress to SVFileTransferActivity itself; when a task ends, the service broadcasts
 * BROADCAST_TRANSFER_FINISHED with the result and the TRANSFER_ID_KEY of the intent that started
 * the task, and it stops after its last running task.
 */
public class ARFileTransferService extends RAWService
{
    public static final String BROADCAST_TRANSFER_FINISHED = "com.adobe.libs.services.ARFileTransferService.TransferFinished";
    public static final String TRANSFER_TYPE_KEY = "TRANSFER_TYPE_key";
    public static final String FILE_PATH_KEY = "FILE_PATH_key";
    public static final String FILE_ID_KEY = "FILE_ID_key";
    public static final String FORMAT_KEY = "FORMAT_key";
    public static final String LOCALE_KEY = "LOCALE_key";
    public static final String RESULT_KEY = "RESULT_key";
    public static final String MESSAGE_KEY = "MESSAGE_key";
    public static final String TRANSFER_ID_KEY = "TRANSFER_ID_key";

    public enum TRANSFER_TYPE
    {
        DOWNLOAD,
        UPLOAD,
        CREATE_PDF,
        EXPORT_PDF
    }

    /**
     * Incremented once per start command and decremented once per finish. The two must pair
     * one-to-one for stopSelf to be reached.
     */
    private int mRunningTasks = 0;
    /**
     * Maps each running task to its transfer ID; the entry is removed when that task finishes.
     */
    private final HashMap<SVFileTransferAbstractAsyncTask, String> mTransferIDs = new HashMap<>();

    @Override
    public IBinder onBindRAW(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommandRAW(Intent intent, int flags, int startId)
    {
        String filePath = intent.getStringExtra(FILE_PATH_KEY);
        String fileID = intent.getStringExtra(FILE_ID_KEY);
        // The task is counted before it runs, so its finish always finds it counted.
        mRunningTasks++;
        SVFileTransferAbstractAsyncTask task = null;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the extra is missing. The four cases cover every constant, so task is always set
        // after the switch.
        switch (TRANSFER_TYPE.valueOf(intent.getStringExtra(TRANSFER_TYPE_KEY)))
        {
            case DOWNLOAD:
                task = new ARFileDownloadAsyncTask(this, filePath, fileID);
                break;
            case UPLOAD:
                task = new ARFileUploadAsyncTask(this, filePath, fileID);
                break;
            case CREATE_PDF:
                task = new ARCreatePDFAsyncTask(this, filePath, fileID);
                break;
            case EXPORT_PDF:
                task = new ARExportPDFAsyncTask(this, filePath, fileID, intent.getStringExtra(FORMAT_KEY),
                        intent.getStringExtra(LOCALE_KEY));
                break;
        }
        // The ID is stored before taskExecute, so it is present when the task finishes.
        mTransferIDs.put(task, intent.getStringExtra(TRANSFER_ID_KEY));
        task.taskExecute();
        // With START_NOT_STICKY, a killed process does not restart the service with a null intent,
        // which this method could not handle.
        return START_NOT_STICKY;
    }

    /**
     * The message of a finished download or upload: done, offline, or failed with the error code.
     */
    String getTransferMessage(CLOUD_TASK_RESULT result, String filePath, int doneText, int failedText, String errorCode)
    {
        String name = BBFileUtils.getFileNameFromPath(filePath);
        switch (result)
        {
            case SUCCESS:
                return getString(doneText, name);
            case OFFLINE:
                return getString(R.string.cloud_transfer_offline, name);
            default:
                // Failures other than offline also show the error code.
                return getString(failedText, name, errorCode);
        }
    }

    /**
     * Called by each task on the main thread when it has ended.
     */
    void onTransferFinished(SVFileTransferAbstractAsyncTask task, CLOUD_TASK_RESULT result, String filePath, String fileID, String message)
    {
        Intent intent = new Intent(BROADCAST_TRANSFER_FINISHED);
        intent.putExtra(RESULT_KEY, result.name());
        intent.putExtra(FILE_PATH_KEY, filePath);
        intent.putExtra(FILE_ID_KEY, fileID);
        intent.putExtra(MESSAGE_KEY, message);
        // Removing the entry both returns the ID for the broadcast and drops the finished task
        // from the map.
        intent.putExtra(TRANSFER_ID_KEY, mTransferIDs.remove(task));
        // LocalBroadcastManager delivers only to receivers within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // For example, two transfers give a count of 2. The first finish leaves 1 and the service
        // keeps running; the second reaches 0 and stops it.
        if (--mRunningTasks == 0)
        {
            stopSelf();
        }
    }
}
