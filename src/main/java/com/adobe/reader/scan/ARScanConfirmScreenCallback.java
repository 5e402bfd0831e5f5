/*
 * Starts a document scan into a fresh PDF under the app's files and carries out the confirmation
 * screen's actions on that file. startScan picks a free file name, builds the scan configuration,
 * and hands the workflow a content Uri for the file with this object as its callback. Renames and
 * duplicate checks stay in the same folder, and mFile tracks the current name so later Uris follow
 * a rename. Save to cloud goes through ARFileTransferActivity, whose result comes back to
 * onActivityResultCallback.
 */
package com.adobe.reader.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.adobe.dcmscan.ScanConfiguration;
import com.adobe.dcmscan.ScanConfirmScreenCallback;
import com.adobe.dcmscan.ScanWorkflow;
import com.adobe.libs.buildingblocks.utils.BBConstants;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.pdfviewer.PVApp;
import com.adobe.reader.R;
import com.adobe.reader.analytics.ARDCMAnalytics;
import com.adobe.reader.misc.ARFileProvider;
import com.adobe.reader.services.ARFileTransferActivity;
import com.adobe.reader.services.ARFileTransferService;
import com.adobe.reader.services.ARFileTransferService.TRANSFER_TYPE;
import com.adobe.reader.services.auth.ARServicesAccount;

import java.io.File;
import java.util.Map;

/**
 * The app's side of a scan: the PDF file it writes (in the app's files, folder "scans") and the
 * actions of the scan's confirmation screen on that file.
 */
public class ARScanConfirmScreenCallback implements ScanConfirmScreenCallback
{
    private static final String SCANS_FOLDER = "scans";
    /**
     * Matched in onActivityResultCallback to pick out the upload's result.
     */
    private static final int SAVE_TO_CLOUD_REQUEST_CODE = 7;

    private final Activity mHost;
    /**
     * Not final, because renameFile replaces it after a successful rename.
     */
    private File mFile;

    private ARScanConfirmScreenCallback(Activity host, File file)
    {
        mHost = host;
        mFile = file;
    }

    /**
     * Starts a scan from host into a new PDF file named after the time of day.
     *
     * @return the scan's callback, or null when the scan could not start
     */
    public static ARScanConfirmScreenCallback startScan(Activity host)
    {
        File folder = new File(host.getFilesDir(), SCANS_FOLDER);
        // If the folder neither exists nor can be created, no scan starts.
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            return null;
        }
        String name = ScanWorkflow.generateFileName(host);
        File file = new File(folder, name + BBConstants.PDF_EXTENSION_STR);
        // Appends a counter starting at 2 until a name is free. For example, if "X.pdf" and "X
        // (2).pdf" exist, the scan goes to "X (3).pdf".
        for (int i = 2; file.exists(); i++)
        {
            file = new File(folder, name + " (" + i + ")" + BBConstants.PDF_EXTENSION_STR);
        }
        ARScanConfirmScreenCallback callback = new ARScanConfirmScreenCallback(host, file);
        ScanConfiguration configuration = ScanConfiguration.defaultConfig()
                .setProductName(host.getString(R.string.app_name))
                .setProductVersion(PVApp.getVersionName())
                .build();
        boolean started = ScanWorkflow.startWorkflow(host, callback.getUri(host), ARDCMAnalytics.getInstance(), configuration, callback);
        // If the workflow does not start, the caller gets null.
        return started ? callback : null;
    }

    public File getFile()
    {
        return mFile;
    }

    private Uri getUri(Context context)
    {
        // FileProvider.getUriForFile throws IllegalArgumentException if the scans folder is
        // outside the provider's configured paths.
        return FileProvider.getUriForFile(context, ARFileProvider.AUTHORITY, mFile);
    }

    private File fileNamed(String fileName)
    {
        // fileName comes without an extension. PDF_EXTENSION_STR is appended, and the folder stays
        // that of the current file.
        return new File(mFile.getParentFile(), fileName + BBConstants.PDF_EXTENSION_STR);
    }

    @Override
    public String getPDFFileName()
    {
        return BBFileUtils.getFileNameWithoutExtensionFromFileName(mFile.getName());
    }

    @Override
    public boolean renameFile(String fileName)
    {
        File renamed = fileNamed(fileName);
        // An existing target is refused before renameTo, so no other file is overwritten. On any
        // failure, mFile keeps the old name.
        if (renamed.exists() || !mFile.renameTo(renamed))
        {
            return false;
        }
        mFile = renamed;
        return true;
    }

    @Override
    public void onNewScanClicked()
    {
        // The returned callback is dropped. The new scan has its own callback, and this one and
        // its file are unchanged.
        startScan(mHost);
    }

    /**
     * Offers the finished PDF to a viewer.
     */
    @Override
    public void onDoneButtonClicked()
    {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(mHost), BBConstants.PDF_MIMETYPE_STR)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mHost.startActivity(Intent.createChooser(view, mHost.getString(R.string.launcher_scan_open)));
    }

    @Override
    public boolean isDuplicateFile(String fileName)
    {
        // Uses the same path rule as renameFile, so a name reported free here will not be refused
        // as taken there.
        return fileNamed(fileName).exists();
    }

    /**
     * Uploads the PDF to the cloud with the transfer's progress screen; saving there needs an
     * account, so signed out, the PDF stays on the device.
     */
    @Override
    public void onSaveToDCClicked(AppCompatActivity context)
    {
        if (!ARServicesAccount.getInstance().isSignedIn())
        {
            Toast.makeText(context, context.getString(R.string.launcher_scan_sign_in, mFile.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        // An upload passes only the path; file ID, format and locale are null.
        context.startActivityForResult(ARFileTransferActivity.getIntent(context, TRANSFER_TYPE.UPLOAD, mFile.getPath(), null, null, null),
                SAVE_TO_CLOUD_REQUEST_CODE);
    }

    @Override
    public void onShareClicked(AppCompatActivity context, Map<String, String> analyticsMap)
    {
        // analyticsMap is not used. The grant lets the receiving app read the content Uri.
        Intent send = new Intent(Intent.ACTION_SEND).setType(BBConstants.PDF_MIMETYPE_STR)
                .putExtra(Intent.EXTRA_STREAM, getUri(context))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, context.getString(R.string.launcher_scan_share)));
    }

    /**
     * Tells how the upload of Save to cloud ended.
     */
    @Override
    public void onActivityResultCallback(AppCompatActivity context, int requestCode, int resultCode, Intent data)
    {
        // data is null when the transfer screen finished without receiving its finish broadcast.
        // Otherwise it carries the service's extras, including MESSAGE_KEY.
        if (requestCode == SAVE_TO_CLOUD_REQUEST_CODE && data != null)
        {
            Toast.makeText(context, data.getStringExtra(ARFileTransferService.MESSAGE_KEY), Toast.LENGTH_LONG).show();
        }
    }
}
