package com.adobe.reader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.adobe.libs.services.SVFileTransferActivity;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.reader.services.ARFileTransferService.TRANSFER_TYPE;

import java.util.UUID;

/**
 * The progress screen of one transfer: it hands its intent to ARFileTransferService, shows the
 * progress, and ends when its own transfer has finished, with RESULT_OK on success and the
 * service's result, file and message as its data.
 */
public class ARFileTransferActivity extends SVFileTransferActivity
{
    /**
     * The intent of a transfer's screen, which hands it on to the service; format and locale are
     * for Export PDF only, and a new transfer ID tells its end apart from other transfers'.
     */
    public static Intent getIntent(Context context, TRANSFER_TYPE type, String filePath, String fileID, String format, String locale)
    {
        return new Intent(context, ARFileTransferActivity.class).putExtra(ARFileTransferService.TRANSFER_TYPE_KEY, type.name())
                .putExtra(ARFileTransferService.FILE_PATH_KEY, filePath).putExtra(ARFileTransferService.FILE_ID_KEY, fileID)
                .putExtra(ARFileTransferService.FORMAT_KEY, format).putExtra(ARFileTransferService.LOCALE_KEY, locale)
                .putExtra(ARFileTransferService.TRANSFER_ID_KEY, UUID.randomUUID().toString());
    }

    private BroadcastReceiver mTransferFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!getIntent().getStringExtra(ARFileTransferService.TRANSFER_ID_KEY).equals(intent.getStringExtra(ARFileTransferService.TRANSFER_ID_KEY)))
            {
                return;
            }
            boolean success = CLOUD_TASK_RESULT.SUCCESS.name().equals(intent.getStringExtra(ARFileTransferService.RESULT_KEY));
            ARFileTransferActivity.this.setResult(success ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(intent));
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TRANSFER_TYPE type = TRANSFER_TYPE.valueOf(getIntent().getStringExtra(ARFileTransferService.TRANSFER_TYPE_KEY));
        // Export reports no progress of its own; the others send percentages.
        showProgressPercentage(type != TRANSFER_TYPE.EXPORT_PDF);
        LocalBroadcastManager.getInstance(this).registerReceiver(mTransferFinishedReceiver,
                new IntentFilter(ARFileTransferService.BROADCAST_TRANSFER_FINISHED));
        if (savedInstanceState == null)
        {
            startService(new Intent(getIntent()).setClass(this, ARFileTransferService.class));
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTransferFinishedReceiver);
        super.onDestroy();
    }
}
