/*
 * Runs Export PDF as a transfer task of ARFileTransferService and reports success or failure back
 * to the service with a user-facing message. The conversion itself happens in the base task.
 */
package com.adobe.reader.services;

import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.epdf.SVExportPDFAsyncTask;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.libs.services.utils.SVUtils;
import com.adobe.reader.R;

/**
 * Export PDF: the service converts a PDF in the cloud into a new file of the chosen format, its
 * text recognised in the chosen locale.
 */
public class ARExportPDFAsyncTask extends SVExportPDFAsyncTask
{
    private final ARFileTransferService mService;

    public ARExportPDFAsyncTask(ARFileTransferService service, String filePath, String fileID, String format, String locale)
    {
        // format and locale come from the service's FORMAT_KEY and LOCALE_KEY extras.
        super(service, filePath, fileID, true, format, locale, null);
        mService = service;
    }

    @Override
    protected void onResponseReceived(String srcAssetID, String destAssetName, String destAssetID, long modifiedDate, long length)
    {
        SVUtils.logit("Export PDF: " + srcAssetID + " gave " + destAssetName + " (" + destAssetID + ", " + length + " bytes)");
    }

    @Override
    protected void onSuccess(String newFileName)
    {
        mService.onTransferFinished(this, CLOUD_TASK_RESULT.SUCCESS, newFileName, mFileID, mService.getString(R.string.cloud_export_done, newFileName));
    }

    @Override
    protected void onFailure(String filePath, String errorCode, CLOUD_TASK_RESULT result)
    {
        // Error reasons come from the same API object as Create PDF, through its export lookup.
        String message = result == CLOUD_TASK_RESULT.OFFLINE ? mService.getString(R.string.cloud_transfer_offline, mFileName)
                : SVCreatePDFAPI.getInstance().getExportPDFErrorReasonFromCode(errorCode);
        mService.onTransferFinished(this, result, filePath, mFileID, message);
    }
}
