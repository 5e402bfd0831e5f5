/*
 * Runs Create PDF as a transfer task of ARFileTransferService. When no cloud ID is given, it first
 * uploads the local file within the same task, then lets the base task convert the asset. It
 * reports the outcome back to the service as one finished transfer.
 */
package com.adobe.reader.services;

import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.cpdf.SVCreatePDFAsyncTask;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.libs.services.utils.SVUtils;
import com.adobe.reader.R;

import java.io.IOException;

import org.json.JSONException;

/**
 * Create PDF: a file on the device is uploaded first, then the service converts the asset into a
 * new PDF in the cloud.
 */
public class ARCreatePDFAsyncTask extends SVCreatePDFAsyncTask
{
    private final ARFileTransferService mService;

    public ARCreatePDFAsyncTask(ARFileTransferService service, String inputFilePath, String fileID)
    {
        super(service, inputFilePath, fileID, true, null);
        mService = service;
    }

    @Override
    public void executeTask() throws IOException, JSONException
    {
        // The upload runs synchronously inside this task through executeTask, not as a separate
        // transfer, so the service counts it only once. Any exception it throws also ends this
        // task.
        if (mFileID == null)
        {
            ARFileUploadAsyncTask upload = new ARFileUploadAsyncTask(mService, mFilePathAbsolute, null);
            upload.executeTask();
            // The base conversion then works on the uploaded asset's ID.
            updateFileID(upload.getFileID());
        }
        super.executeTask();
    }

    @Override
    protected void onResponseReceived(String srcAssetID, String destAssetName, String destAssetID, long modifiedDate, long length)
    {
        SVUtils.logit("Create PDF: " + srcAssetID + " gave " + destAssetName + " (" + destAssetID + ", " + length + " bytes)");
    }

    @Override
    protected void onSuccess(String newFileName)
    {
        mService.onTransferFinished(this, CLOUD_TASK_RESULT.SUCCESS, newFileName, mFileID, mService.getString(R.string.cloud_create_done, newFileName));
    }

    @Override
    protected void onFailure(String filePath, String errorCode, CLOUD_TASK_RESULT result)
    {
        // An offline failure gets a message naming the file. Any other failure gets the API's
        // reason for the error code.
        String message = result == CLOUD_TASK_RESULT.OFFLINE ? mService.getString(R.string.cloud_transfer_offline, mFileName)
                : SVCreatePDFAPI.getInstance().getCreatePDFErrorReasonFromCode(errorCode);
        mService.onTransferFinished(this, result, filePath, mFileID, message);
    }
}
