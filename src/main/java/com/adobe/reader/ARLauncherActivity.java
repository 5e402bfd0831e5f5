package com.adobe.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.adobe.dcmscan.ScanConfirmScreenCallback;
import com.adobe.dcmscan.ScanWorkflow;
import com.adobe.libs.raw.android.RAWAppCompatActivity;
import com.adobe.libs.signature.SGSignatureData;
import com.adobe.libs.signature.SGSignatureManager;
import com.adobe.libs.signature.ui.SGSignatureActivity;
import com.adobe.reader.attachments.ARPortfolio;
import com.adobe.reader.scan.ARScanConfirmScreenCallback;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The app's start screen: one entry for each job that the app offers.
 */
public class ARLauncherActivity extends RAWAppCompatActivity
{
    private static final int SIGNATURE_REQUEST_CODE = 4;

    @Override
    public void onCreateRAW(Bundle savedInstanceState)
    {
        super.onCreateRAW(savedInstanceState);
        setContentView(R.layout.launcher);
        findViewById(R.id.launcher_signature).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startSignature();
            }
        });
        findViewById(R.id.launcher_signature_delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SGSignatureManager.deleteSignatureData();
                showStatus(getString(R.string.launcher_signature_deleted));
            }
        });
        findViewById(R.id.launcher_attachments).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickPortfolio();
            }
        });
        findViewById(R.id.launcher_scan).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startScan();
            }
        });
    }

    @Override
    public void onActivityResultRAW(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SIGNATURE_REQUEST_CODE)
        {
            onSignatureResult(resultCode);
        }
        else if (ScanWorkflow.isScanWorkflowResult(requestCode))
        {
            onScanResult();
        }
        super.onActivityResultRAW(requestCode, resultCode, data);
    }

    private void showStatus(String status)
    {
        ((TextView) findViewById(R.id.launcher_status)).setText(status);
    }

    /**
     * Whether the user is signed in, which lets the signature screen offer to save online. No
     * account exists yet, so this is false.
     */
    private boolean isUserSignedIn()
    {
        return false;
    }

    private void startSignature()
    {
        Intent intent = new Intent(this, SGSignatureActivity.class);
        intent.putExtra(SGSignatureActivity.USER_IS_SIGNED_IN_KEY, isUserSignedIn());
        startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
    }

    private void onSignatureResult(int resultCode)
    {
        if (resultCode != RESULT_OK)
        {
            SGSignatureManager.onSignatureCreationWorkflowCancelled();
            showStatus(getString(R.string.launcher_signature_cancelled));
            return;
        }
        SGSignatureData data = SGSignatureManager.getSignatureData();
        if (data == null || data.mType == SGSignatureData.SIGNATURE_TYPE.INVALID)
        {
            showStatus(getString(R.string.launcher_signature_none));
            return;
        }
        String type = getString(data.mType == SGSignatureData.SIGNATURE_TYPE.VECTOR ? R.string.launcher_signature_vector : R.string.launcher_signature_image);
        String status = getString(R.string.launcher_signature_created, type, data.mWidth, data.mHeight);
        if (!SGSignatureManager.saveSignatureAllowed())
        {
            status = getString(R.string.launcher_signature_not_saved, status);
        }
        showStatus(status);
    }

    /**
     * Offers the folders among the app's files as portfolios; the one picked opens in ARPortfolio.
     */
    private void pickPortfolio()
    {
        File filesDir = getExternalFilesDir(null);
        final File[] folders = filesDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        });
        if (folders == null || folders.length == 0)
        {
            ((TextView) findViewById(R.id.launcher_status)).setText(getString(R.string.launcher_attachments_none, filesDir.getPath()));
            return;
        }
        Arrays.sort(folders);
        String[] names = new String[folders.length];
        for (int i = 0; i < folders.length; i++)
        {
            names[i] = folders[i].getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.launcher_attachments_pick).setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(ARLauncherActivity.this, ARPortfolio.class).putExtra(ARPortfolio.EXTRA_PORTFOLIO_PATH, folders[which].getPath()));
            }
        }).show();
    }

    private void startScan()
    {
        if (ARScanConfirmScreenCallback.startScan(this) == null)
        {
            showStatus(getString(R.string.launcher_scan_not_started));
        }
    }

    /**
     * The scan screens close when the PDF is written (its confirmation screen stays open), so the
     * written file tells whether the scan was saved.
     */
    private void onScanResult()
    {
        ScanConfirmScreenCallback callback = ScanWorkflow.getScanConfirmScreenCallback();
        if (callback instanceof ARScanConfirmScreenCallback && ((ARScanConfirmScreenCallback) callback).getFile().length() > 0)
        {
            showStatus(getString(R.string.launcher_scan_saved, ((ARScanConfirmScreenCallback) callback).getFile().getName()));
        }
        else
        {
            showStatus(getString(R.string.launcher_scan_cancelled));
        }
    }
}
