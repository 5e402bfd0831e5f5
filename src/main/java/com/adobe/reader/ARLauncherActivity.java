/*
 * Builds the start screen and sends each entry to its own flow: creating a signature and syncing
 * it with the signed-in user's profile, picking a portfolio, signing in or out, checking a
 * subscription service, scanning, browsing Dropbox, handling files the Dropbox app opens here, and
 * cloud files with Create and Export PDF. Screens started for a result return through
 * onActivityResultRAW, which hands each request code to its handler. The services check and a
 * queued conversion share mPendingService and mPendingTransfer, which are set before the services
 * screen opens and cleared when it returns. Outcomes appear as text in one status view, and
 * callbacks that may arrive off the UI thread post to it first.
 */
package com.adobe.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.adobe.dcmscan.ScanConfirmScreenCallback;
import com.adobe.dcmscan.ScanWorkflow;
import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNError;
import com.adobe.libs.esignservices.signature.ESSignatureAPI;
import com.adobe.libs.esignservices.signature.ESSignatureServices;
import com.adobe.libs.esignservices.signature.ESSignatureServicesIMSClient;
import com.adobe.libs.esignservices.utils.ESConstants;
import com.adobe.libs.esignservices.utils.ESServicesUtils;
import com.adobe.libs.services.SVServicesBaseActivity;
import com.adobe.libs.services.auth.SVServiceLoginFactory;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronConnector;
import com.adobe.libs.services.blueheron.SVBlueHeronConnectorsUIHelpersAsyncTask;
import com.adobe.libs.services.blueheron.SVFetchRecentsFileList;
import com.adobe.libs.services.blueheron.SVRemoveFromRecentsListAsyncTask;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.cpdf.SVCreatePDFPopulateFileFormatsAsyncTask;
import com.adobe.libs.services.epdf.SVExportPDFPopulateFormatsAsyncTask;
import com.adobe.libs.services.epdf.SVExportPDFPopulateLocalesAsyncTask;
import com.adobe.libs.services.rfe.SVFetchUsersRFEPreferences;
import com.adobe.libs.services.utils.SVBlueHeronConnectorsUtils;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;
import com.adobe.libs.signature.SGSignatureData;
import com.adobe.libs.signature.SGSignatureManager;
import com.adobe.libs.signature.ui.SGSignatureActivity;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleVectorData;
import com.adobe.reader.attachments.ARPortfolio;
import com.adobe.reader.misc.ARFileProvider;
import com.adobe.reader.scan.ARScanConfirmScreenCallback;
import com.adobe.reader.services.ARFileTransferActivity;
import com.adobe.reader.services.ARFileTransferService.TRANSFER_TYPE;
import com.adobe.reader.services.ARFileTransferService;
import com.adobe.reader.services.auth.ARServicesAccount;
import com.adobe.reader.viewer.RAWAppCompatActivityWrapper;
import com.android.volley.VolleyError;
import com.dropbox.core.android.DbxOfficialAppConnector;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's start screen: one entry for each job that the app offers.
 */
public class ARLauncherActivity extends RAWAppCompatActivityWrapper
{
    /**
     * Request codes for startActivityForResult. They must differ from each other and from the scan
     * workflow's codes, because onActivityResultRAW tells results apart by code alone.
     */
    private static final int SIGNATURE_REQUEST_CODE = 4;
    private static final int SERVICES_REQUEST_CODE = 6;
    /**
     * The services that pickService offers, in dialog order. The position picked in the dialog
     * indexes straight back into this array.
     */
    private static final SVConstants.SERVICES_VARIANTS[] SERVICES = { SVConstants.SERVICES_VARIANTS.ADC_SUBSCRIPTION,
            SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION, SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION,
            SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION, SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION };

    /**
     * Set by openService and cleared by onServicesResult. A non-null value means a services screen
     * started from here is waiting for its result, so onServicesResult ignores a
     * SERVICES_REQUEST_CODE result when this is null.
     */
    private SVConstants.SERVICES_VARIANTS mPendingService;
    /** The conversion that waits for the service's check. */
    private Intent mPendingTransfer;
    private static final int SIGN_IN_REQUEST_CODE = 5;
    private static final int CLOUD_TRANSFER_REQUEST_CODE = 7;
    private static final int CLOUD_OPEN_REQUEST_CODE = 8;
    /**
     * Name of the PNG in the cache directory that holds an image signature while it uploads. The
     * name never changes, so each upload writes over the previous copy.
     */
    private static final String PROFILE_SIGNATURE_IMAGE_FILE = "ProfileSignature.png";
    /**
     * Set just before the Dropbox link flow leaves this screen, so the next onResumeRAW validates
     * the new link once; other resumes skip validation.
     */
    private boolean mDropboxLinkStarted;
    /**
     * Local copy of a file the Dropbox app opened with this app. It is set together with
     * mDropboxOpenWithUri in handleDropboxOpenWith, and both are read by saveToDropbox.
     */
    private String mDropboxOpenWithPath;
    private Uri mDropboxOpenWithUri;

    @Override
    public void onCreateRAW(Bundle savedInstanceState)
    {
        super.onCreateRAW(savedInstanceState);
        // The layout must be set before the findViewById calls below; without it they return null.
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
                deleteSignature();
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
        setUpServices();
        findViewById(R.id.launcher_account).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAccountClicked();
            }
        });
        // Gives the account entry the label for the current sign-in state: sign out when signed
        // in, sign in otherwise.
        showAccountEntry();
        findViewById(R.id.launcher_scan).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startScan();
            }
        });
        // Also processes the intent that started this screen, so a file the Dropbox app opened
        // with this app is handled during creation.
        setUpDropbox();
        setUpCloudFiles();
    }

    @Override
    public void onResumeRAW()
    {
        super.onResumeRAW();
        // Completes a Dropbox link that onDropboxClicked began; on any other resume this does
        // nothing.
        onDropboxResume();
    }

    @Override
    public void onActivityResultRAW(int requestCode, int resultCode, Intent data)
    {
        // Signature, sign-in and scan results each go to exactly one handler. Scan codes are
        // tested only after the two fixed codes have been ruled out.
        if (requestCode == SIGNATURE_REQUEST_CODE)
        {
            onSignatureResult(resultCode);
        }
        else if (requestCode == SIGN_IN_REQUEST_CODE)
        {
            onSignInResult(resultCode);
        }
        else if (ScanWorkflow.isScanWorkflowResult(requestCode))
        {
            onScanResult();
        }
        // These two run for every result and check the request code themselves, so each acts only
        // on the codes it owns.
        onServicesResult(requestCode, resultCode);
        onCloudFilesResult(requestCode, resultCode, data);
        // The base class still receives every result, including those handled above.
        super.onActivityResultRAW(requestCode, resultCode, data);
    }

    /**
     * Replaces the single status line, so a later message overwrites an earlier one. Views may
     * only be touched on the UI thread, which is why callbacks that can arrive on other threads
     * post here through runOnUiThread.
     */
    private void showStatus(String status)
    {
        ((TextView) findViewById(R.id.launcher_status)).setText(status);
    }

    /**
     * Whether the user is signed in, which lets the signature screen offer to save online.
     */
    private boolean isUserSignedIn()
    {
        return ARServicesAccount.getInstance().isSignedIn();
    }

    private void startSignature()
    {
        // A signed-in user with no signature on the device gets the profile's signature first, and
        // fetchProfileSignature falls back to the signature screen when the profile has none. In
        // every other case the screen opens directly.
        if (isUserSignedIn() && !SGSignatureManager.signatureExists())
        {
            fetchProfileSignature();
        }
        else
        {
            openSignatureScreen();
        }
    }

    private void openSignatureScreen()
    {
        Intent intent = new Intent(this, SGSignatureActivity.class);
        // The screen receives the sign-in state at launch; signing in or out later does not update
        // it.
        intent.putExtra(SGSignatureActivity.USER_IS_SIGNED_IN_KEY, isUserSignedIn());
        startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
    }

    private void onSignatureResult(int resultCode)
    {
        // Any result other than RESULT_OK, including backing out, ends the manager's creation
        // workflow before the cancellation is reported.
        if (resultCode != RESULT_OK)
        {
            SGSignatureManager.onSignatureCreationWorkflowCancelled();
            showStatus(getString(R.string.launcher_signature_cancelled));
            return;
        }
        SGSignatureData data = SGSignatureManager.getSignatureData();
        // An OK result can still leave nothing usable. Null data or an INVALID type reports that
        // there is no signature instead of a size.
        if (data == null || data.mType == SGSignatureData.SIGNATURE_TYPE.INVALID)
        {
            showStatus(getString(R.string.launcher_signature_none));
            return;
        }
        // VECTOR reads as drawn, and every other valid type reads as image.
        String type = getString(data.mType == SGSignatureData.SIGNATURE_TYPE.VECTOR ? R.string.launcher_signature_vector : R.string.launcher_signature_image);
        // Combines the type name with the width and height, for example a 300 by 120 vector
        // signature.
        String status = getString(R.string.launcher_signature_created, type, data.mWidth, data.mHeight);
        // When saving is not allowed, the status says so and nothing is uploaded. Only an allowed
        // save by a signed-in user goes to the profile, and that upload reports its own outcome
        // through the status line.
        if (!SGSignatureManager.saveSignatureAllowed())
        {
            status = getString(R.string.launcher_signature_not_saved, status);
        }
        else if (isUserSignedIn())
        {
            putProfileSignature(data, status);
        }
        showStatus(status);
    }

    private void deleteSignature()
    {
        SGSignatureManager.deleteSignatureData();
        showStatus(getString(R.string.launcher_signature_deleted));
        // The device copy is deleted whether or not the user is signed in; a signed-in user's
        // profile copy is deleted as well. Only success is reported here. A failure shows through
        // ProfileSignatureHandler, except NO_SIGNATURE_ASSOCIATED, where the profile had nothing
        // to delete.
        if (isUserSignedIn())
        {
            // A delete carries no payload, so both the image file and the vector data are null.
            new ESSignatureServicesIMSClient().executeSignatureRequest(ESSignatureAPI.ESIGN_SIGNATURE_API.DELETE_PROFILE_SIGNATURE,
                    new ProfileSignatureHandler()
                    {
                        @Override
                        public void onSuccess(JSONObject response)
                        {
                            showStatus(getString(R.string.launcher_esign_deleted));
                        }
                    }, null, null);
        }
    }

    /**
     * Puts the saved signature to the signed-in user's profile: a drawn one as its vector JSON,
     * an image one as a PNG file.
     */
    private void putProfileSignature(SGSignatureData data, final String status)
    {
        JSONObject vectorData = null;
        // Exactly one payload is prepared. A VECTOR signature yields vectorData and a null file;
        // any other type yields a PNG file and null vectorData. The request receives both, one of
        // them null.
        final File imageFile = data.mType == SGSignatureData.SIGNATURE_TYPE.VECTOR ? null : new File(getCacheDir(), PROFILE_SIGNATURE_IMAGE_FILE);
        try
        {
            if (imageFile == null)
            {
                // Gson writes the vector data as JSON, which is parsed again into a JSONObject
                // because the request takes org.json types. A JSONException here stops the upload.
                vectorData = new JSONObject(new Gson().toJson(data.mVectorData));
            }
            else
            {
                try (OutputStream out = new FileOutputStream(imageFile))
                {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    // Try-with-resources closes the stream even when writing fails.
                    data.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        catch (JSONException | IOException e)
        {
            // A failed preparation reports the earlier status together with the exception's
            // message, and no request is sent.
            showStatus(getString(R.string.launcher_esign_failed, status, e.getMessage()));
            return;
        }
        new ESSignatureServicesIMSClient().executeSignatureRequest(ESSignatureAPI.ESIGN_SIGNATURE_API.PUT_PROFILE_SIGNATURE,
                new ProfileSignatureHandler()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        // The image copy is deleted on success and on failure. For a vector
                        // signature imageFile is null, so deleteImageCopy does nothing.
                        deleteImageCopy(imageFile);
                        showStatus(getString(R.string.launcher_esign_saved, status));
                    }

                    @Override
                    public void onFailure(VolleyError error)
                    {
                        deleteImageCopy(imageFile);
                        // The base handler still shows the error details; its onNoProfileSignature
                        // is a no-op for this request.
                        super.onFailure(error);
                    }
                }, imageFile, vectorData);
    }

    /** The signature is kept encrypted on the device: the plain image copy for the upload goes once sent. */
    private static void deleteImageCopy(File imageFile)
    {
        if (imageFile != null)
        {
            imageFile.delete();
        }
    }

    /**
     * The device has no signature: the one on the signed-in user's profile is fetched and saved
     * on the device. When the profile has none, or it cannot be had, the signature screen opens.
     */
    private void fetchProfileSignature()
    {
        // This placeholder stays until the fetch succeeds or fails.
        showStatus(getString(R.string.launcher_esign_fetching));
        new ESSignatureServicesIMSClient().executeSignatureRequest(ESSignatureAPI.ESIGN_SIGNATURE_API.GET_PROFILE_SIGNATURE,
                new ProfileSignatureHandler()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        // optString falls back to null when updatedOn is absent. The converted
                        // time is final so the nested image request can capture it, and whichever
                        // branch saves the signature stores it.
                        final long updatedOn = ESServicesUtils.convertServerDateToEpoch(response.optString("updatedOn", null));
                        JSONObject vectorData = response.optJSONObject("signatureData");
                        // A profile with vector data is saved as VECTOR and no image is requested.
                        // Only when signatureData is missing does a second request ask for an
                        // image signature.
                        if (vectorData != null)
                        {
                            SGSignatureData data = new SGSignatureData();
                            data.mVectorData = new Gson().fromJson(vectorData.toString(), DCScribbleVectorData.class);
                            // The render size becomes the signature's width and height, which the
                            // status then reports.
                            data.mWidth = (int) data.mVectorData.getRenderWidth();
                            data.mHeight = (int) data.mVectorData.getRenderHeight();
                            saveProfileSignature(data, SGSignatureData.SIGNATURE_TYPE.VECTOR, updatedOn);
                            return;
                        }
                        new ESSignatureServicesIMSClient().executeSignatureRequest(ESSignatureAPI.ESIGN_SIGNATURE_API.GET_IMAGE_SIGNATURE,
                                new ProfileSignatureHandler()
                                {
                                    // The downloaded image's own pixel size becomes the
                                    // signature's size.
                                    @Override
                                    public void onImageSuccess(Bitmap image)
                                    {
                                        SGSignatureData data = new SGSignatureData();
                                        data.mBitmap = image;
                                        data.mWidth = image.getWidth();
                                        data.mHeight = image.getHeight();
                                        saveProfileSignature(data, SGSignatureData.SIGNATURE_TYPE.BITMAP, updatedOn);
                                    }

                                    // When the image request also fails, including when the
                                    // profile has no signature at all, the user is sent to create
                                    // one.
                                    @Override
                                    protected void onNoProfileSignature()
                                    {
                                        openSignatureScreen();
                                    }
                                }, null, null);
                    }

                    // Reached when the first request fails. Opening the screen lets the user go on
                    // even when the profile cannot be read.
                    @Override
                    protected void onNoProfileSignature()
                    {
                        openSignatureScreen();
                    }
                }, null, null);
    }

    /**
     * Fills in the type and update time that the fetched data lacks before SGSignatureManager
     * stores it, then reports the type name and size.
     */
    private void saveProfileSignature(SGSignatureData data, SGSignatureData.SIGNATURE_TYPE type, long updatedOn)
    {
        data.mType = type;
        data.mUpdatedOnTime = updatedOn;
        SGSignatureManager.saveSignatureData(data);
        String typeName = getString(type == SGSignatureData.SIGNATURE_TYPE.VECTOR ? R.string.launcher_signature_vector : R.string.launcher_signature_image);
        showStatus(getString(R.string.launcher_esign_fetched, typeName, data.mWidth, data.mHeight));
    }

    /**
     * A profile signature request's handler. A failure (which may come on the token requests'
     * thread) shows its details, unless it is the profile's having no signature.
     */
    private abstract class ProfileSignatureHandler implements ESSignatureServices.ESSignatureRequestInterface
    {
        /**
         * Empty defaults let each request override only the callback it expects:
         * GET_IMAGE_SIGNATURE uses onImageSuccess, and the other requests use onSuccess.
         */
        @Override
        public void onSuccess(JSONObject response)
        {
        }

        @Override
        public void onImageSuccess(Bitmap image)
        {
        }

        @Override
        public void onFailure(final VolleyError error)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // NO_SIGNATURE_ASSOCIATED means the profile has no signature and shows
                    // nothing. Any other error appends its details to the status text currently
                    // shown, which is read back from the view.
                    if (!ESConstants.NO_SIGNATURE_ASSOCIATED.equals(ESServicesUtils.getErrorCode(error)))
                    {
                        showStatus(getString(R.string.launcher_esign_failed, ((TextView) findViewById(R.id.launcher_status)).getText(),
                                ESServicesUtils.getErrorDetails(error)));
                    }
                    // This runs after both kinds of failure, so the fetch flows still open the
                    // signature screen when the server cannot be reached.
                    onNoProfileSignature();
                }
            });
        }

        /**
         * After a failure: the profile has no signature, or it cannot be had.
         */
        protected void onNoProfileSignature()
        {
        }
    }

    /**
     * Offers the folders among the app's files as portfolios; the one picked opens in ARPortfolio.
     */
    private void pickPortfolio()
    {
        // Only directories count as portfolios. When there are none, listAppFiles has already
        // reported that and returns null.
        final File[] folders = listAppFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        }, R.string.launcher_attachments_none);
        if (folders == null)
        {
            return;
        }
        // The dialog lists folder names in the same order as the sorted array, so the position
        // picked selects folders[which].
        new AlertDialog.Builder(this).setTitle(R.string.launcher_attachments_pick).setItems(namesOf(folders), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(ARLauncherActivity.this, ARPortfolio.class).putExtra(ARPortfolio.EXTRA_PORTFOLIO_PATH, folders[which].getPath()));
            }
        }).show();
    }

    /** The app's files that the filter accepts, sorted; null, told in the status, when there are none. */
    private File[] listAppFiles(FileFilter filter, int noneText)
    {
        File filesDir = getExternalFilesDir(null);
        // listFiles returns null when the directory cannot be read. Both that and an empty result
        // report noneText with the directory's path.
        File[] files = filesDir.listFiles(filter);
        if (files == null || files.length == 0)
        {
            showStatus(getString(noneText, filesDir.getPath()));
            return null;
        }
        // Sorted by path so the order stays stable, because callers index the returned array by
        // dialog position.
        Arrays.sort(files);
        return files;
    }

    /**
     * Keeps the order of files, so position i in a dialog built from the result is files[i].
     */
    private static String[] namesOf(File[] files)
    {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            names[i] = files[i].getName();
        }
        return names;
    }

    /** Offers the file, read through the app's FileProvider, to the apps that view its type. */
    private void viewFile(File file, String chooserTitle)
    {
        // A null or empty MIME type falls back to application/octet-stream, so the chooser always
        // has a type to match.
        String type = BBFileUtils.getMimeTypeForFile(file.getPath());
        Intent view = new Intent(Intent.ACTION_VIEW);
        // Other apps cannot read this app's files directly. The FileProvider content URI, together
        // with the read-grant flag, gives the chosen app read access.
        view.setDataAndType(FileProvider.getUriForFile(this, ARFileProvider.AUTHORITY, file), TextUtils.isEmpty(type) ? "application/octet-stream" : type);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser appears even when a default viewer is set, titled with the given text.
        startActivity(Intent.createChooser(view, chooserTitle));
    }

    private void showAccountEntry()
    {
        ((TextView) findViewById(R.id.launcher_account)).setText(isUserSignedIn() ? R.string.launcher_sign_out : R.string.launcher_sign_in);
    }

    /** Signs in through the sign-in service, or signs the user out. */
    private void onAccountClicked()
    {
        // Signing out takes effect at once: the account is removed and the label changes without
        // leaving the screen.
        if (isUserSignedIn())
        {
            ARServicesAccount.getInstance().removeAccount();
            showStatus(getString(R.string.launcher_signed_out));
            showAccountEntry();
            return;
        }
        // The IMS sign-in type is stored on the account before the login screen starts, matching
        // the type given to the factory. The outcome arrives under SIGN_IN_REQUEST_CODE.
        SVServicesAccount.getInstance().setSignInType(SVConstants.SERVICE_AUTH_SIGNIN_TYPE.IMS);
        startActivityForResult(SVServiceLoginFactory.getLoginIntent(this, SVConstants.SERVICE_AUTH_SIGNIN_TYPE.IMS), SIGN_IN_REQUEST_CODE);
    }

    /** Shows who signed in and, like the services' sign-in pages, fetches the user's RFE preferences. */
    private void onSignInResult(int resultCode)
    {
        // The label is refreshed first, whatever the outcome.
        showAccountEntry();
        // An OK result that still leaves no signed-in account also counts as a failed sign-in.
        if (resultCode != RESULT_OK || !isUserSignedIn())
        {
            showStatus(getString(R.string.launcher_sign_in_failed));
            return;
        }
        ARServicesAccount account = ARServicesAccount.getInstance();
        showStatus(getString(R.string.launcher_signed_in, account.getUserName(), account.getUserAdobeID()));
        // Not awaited; the status already shows the signed-in user.
        new SVFetchUsersRFEPreferences(null).taskExecute();
    }

    private void setUpServices()
    {
        findViewById(R.id.launcher_services).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickService();
            }
        });
    }

    /**
     * Offers the services that SVServicesBaseActivity hosts; the one picked opens there.
     */
    private void pickService()
    {
        // Display names in the order of SERVICES, so the position picked indexes that array
        // directly.
        String[] names = new String[SERVICES.length];
        for (int i = 0; i < SERVICES.length; i++)
        {
            names[i] = SERVICES[i].mDisplayName;
        }
        new AlertDialog.Builder(this).setTitle(R.string.launcher_services_pick).setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // No transfer is queued, so only the service's readiness is reported when its
                // screen returns.
                openService(SERVICES[which], null);
            }
        }).show();
    }

    /** Opens the service's screen, which completes once the user may use it; the transfer then starts. */
    private void openService(SVConstants.SERVICES_VARIANTS service, Intent transfer)
    {
        // Overwrites any pending pair, so only one services check can wait at a time.
        mPendingService = service;
        mPendingTransfer = transfer;
        startActivityForResult(SVServicesBaseActivity.getIntent(this, service, true), SERVICES_REQUEST_CODE);
    }

    private void onServicesResult(int requestCode, int resultCode)
    {
        if (requestCode == SERVICES_REQUEST_CODE && mPendingService != null)
        {
            // With RESULT_OK and a queued transfer, the transfer starts under
            // CLOUD_TRANSFER_REQUEST_CODE. RESULT_OK without one, or any other result, only
            // reports whether the service is ready; a transfer whose check failed is dropped.
            if (resultCode == RESULT_OK && mPendingTransfer != null)
            {
                startActivityForResult(mPendingTransfer, CLOUD_TRANSFER_REQUEST_CODE);
            }
            else
            {
                int status = resultCode == RESULT_OK ? R.string.launcher_services_ready : R.string.launcher_services_not_ready;
                showStatus(getString(status, mPendingService.mDisplayName));
            }
            // Cleared on every outcome so that a later result cannot start the same transfer
            // again.
            mPendingService = null;
            mPendingTransfer = null;
        }
    }

    private void startScan()
    {
        // A null return means the scan did not start. Otherwise its result comes back under the
        // scan workflow's request codes.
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
        // instanceof also rejects null, so a missing callback reports the scan as cancelled. A
        // zero-length file, or one that does not exist (length() returns 0), also counts as not
        // saved.
        if (callback instanceof ARScanConfirmScreenCallback && ((ARScanConfirmScreenCallback) callback).getFile().length() > 0)
        {
            showStatus(getString(R.string.launcher_scan_saved, ((ARScanConfirmScreenCallback) callback).getFile().getName()));
        }
        else
        {
            showStatus(getString(R.string.launcher_scan_cancelled));
        }
    }

    /**
     * Dropbox: link an account, browse its folders, download, upload, update, share, delete and
     * refresh files, unlink; and files that the Dropbox app opens with this app.
     */
    private void setUpDropbox()
    {
        findViewById(R.id.launcher_dropbox).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDropboxClicked();
            }
        });
        findViewById(R.id.launcher_dropbox_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveToDropbox();
            }
        });
        // Handles the starting intent only when the Dropbox app sent it with its edit or view
        // action.
        handleDropboxOpenWith(getIntent());
    }

    private CNConnector getDropbox()
    {
        // The connector is looked up from the manager on every call instead of being kept in a
        // field.
        return CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX);
    }

    private CNConnectorAccount getDropboxAccount()
    {
        // Uses the first linked account. It is reached only from the folder browser and the
        // dialogs opened from it, and that browser opens only when the connector is linked.
        return getDropbox().getLinkedAccounts().get(0);
    }

    private void onDropboxClicked()
    {
        // A linked connector opens at the root folder. Otherwise the link flow starts and the flag
        // makes the next resume finish it.
        if (getDropbox().isConnectorLinked())
        {
            showDropboxFolder(File.separator);
        }
        else
        {
            mDropboxLinkStarted = true;
            // This leaves the screen for Dropbox's sign-in; the result is checked in
            // onDropboxResume, not here.
            getDropbox().linkAccount(this, null);
        }
    }

    /**
     * Back from Dropbox's sign-in: the account that it gave is linked.
     */
    private void onDropboxResume()
    {
        if (!mDropboxLinkStarted)
        {
            return;
        }
        // The flag is cleared before validation, so a later resume does not validate again.
        mDropboxLinkStarted = false;
        getDropbox().validateAuthentication(new CNConnector.ValidateAuthenticationCallback()
        {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onSuccess(String userID)
            {
                // The account for the returned user ID supplies the name and email shown in the
                // status.
                CNConnectorAccount account = getDropbox().getConnectorAccount(userID);
                showStatus(getString(R.string.launcher_dropbox_linked, account.getDisplayName(), account.getEmailID()));
            }

            @Override
            public void onFailure(CNError error)
            {
                // An account that was already linked is reported separately. Any other error, or a
                // null one, shows the generic link failure.
                boolean linked = error != null && error.getErrorCode() == CNError.ACCOUNT_ALREADY_LINK_ERROR;
                showStatus(getString(linked ? R.string.launcher_dropbox_already_linked : R.string.launcher_dropbox_link_failed));
            }

            @Override
            public void onCompletion()
            {
            }
        });
    }

    private void showDropboxFailure(CNError error)
    {
        // Error type, plus the code unless it is -1. For example, type T with code 404 reads "T
        // 404", and with code -1 just "T". A null error gives an empty reason.
        String reason = error == null ? "" : error.getErrorType() + (error.getErrorCode() != -1 ? " " + error.getErrorCode() : "");
        showStatus(getString(R.string.launcher_dropbox_failed, reason));
    }

    /**
     * Lists the folder, cached listing first; ".." leads up, a folder opens, a file offers its actions.
     */
    private void showDropboxFolder(final String folder)
    {
        // The root is File.separator. Only the root has no ".." row and adds no extra separator to
        // upload paths.
        final boolean isRoot = folder.equals(File.separator);
        // Parallel lists: the dialog position indexes both. A null entry stands for the ".." row.
        final List<CNAssetEntry> entries = new ArrayList<>();
        final ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        // The dialog opens with an empty adapter. ArrayAdapter's clear and add notify the list by
        // default, so rows appear when the listing arrives.
        new AlertDialog.Builder(this).setTitle(folder).setAdapter(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CNAssetEntry entry = entries.get(which);
                if (entry == null)
                {
                    // Parent of the folder path: "/a/b" has its last slash at 2 and gives "/a";
                    // "/a" has it at 0 and gives the root.
                    int slash = folder.lastIndexOf(File.separatorChar);
                    showDropboxFolder(slash <= 0 ? File.separator : folder.substring(0, slash));
                }
                else if (entry.isDir())
                {
                    // The folder's asset ID becomes the path for the next listing and the dialog's
                    // title.
                    showDropboxFolder(entry.getAssetURI().getAssetID());
                }
                else
                {
                    showDropboxFileActions(entry);
                }
            }
        }).setPositiveButton(R.string.launcher_dropbox_upload, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The upload prefix always ends in a separator: the root stays "/", and "/a"
                // becomes "/a/". The file name is then appended directly, giving "/a/report.docx".
                pickDropboxUpload(isRoot ? folder : folder + File.separator);
            }
        }).setNeutralButton(R.string.launcher_dropbox_unlink, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                unlinkDropbox();
            }
        }).setNegativeButton(R.string.launcher_dropbox_close, null).show();

        // The fetch starts after the dialog is shown, and its callbacks fill the adapter.
        CNConnectorAccount account = getDropboxAccount();
        account.fetchAssetList(new CNAssetURI(account.getUserID(), folder), new CNConnectorAccount.CNConnectorFetchAssetListCallbacks()
        {
            @Override
            public boolean onPreExecute()
            {
                // false: the cached listing shows at once, before the fresh one.
                return false;
            }

            @Override
            public void onProgressUpdate(List<CNAssetEntry> assetEntries, String assetUriString)
            {
                // Each update replaces the whole listing, cached first and then fresh, so both
                // lists are rebuilt together and stay aligned.
                entries.clear();
                names.clear();
                if (!isRoot)
                {
                    // The ".." row always sits at position 0 below the root.
                    entries.add(null);
                    names.add(getString(R.string.launcher_dropbox_up));
                }
                for (CNAssetEntry entry : assetEntries)
                {
                    entries.add(entry);
                    // Folders get a trailing separator to set them apart from files.
                    names.add(entry.isDir() ? entry.getFileName() + File.separator : entry.getFileName());
                }
            }

            @Override
            public void onFailure(CNError error)
            {
                showDropboxFailure(error);
            }

            @Override
            public void onFinish()
            {
            }
        });
    }

    private void showDropboxFileActions(final CNAssetEntry entry)
    {
        new AlertDialog.Builder(this).setTitle(entry.getFileName()).setItems(R.array.launcher_dropbox_file_actions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Positions follow the order of R.array.launcher_dropbox_file_actions: 0
                // downloads, 1 updates, 2 shares, 3 deletes, and any other position refreshes. The
                // two must change together.
                if (which == 0)
                {
                    downloadFromDropbox(entry);
                }
                else if (which == 1)
                {
                    updateOnDropbox(entry);
                }
                else if (which == 2)
                {
                    shareFromDropbox(entry);
                }
                else if (which == 3)
                {
                    deleteFromDropbox(entry);
                }
                else
                {
                    refreshFromDropbox(entry);
                }
            }
        }).show();
    }

    private void downloadFromDropbox(CNAssetEntry entry)
    {
        // The cache is checked against the file's size before the download writes into it.
        getDropbox().getCacheManager().checkAndPurgeCache(entry.getFileSize());
        getDropboxAccount().downloadAsset(entry.getAssetURI(), new CNConnectorAccount.CNConnectorDownloadAssetCallbacks()
        {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onProgressUpdate(long bytesProgress, long totalLength)
            {
            }

            @Override
            public void onCancelled(String connectorID, CNAssetURI assetURI)
            {
            }

            @Override
            public void onSuccess(String localFilePath)
            {
                showStatus(getString(R.string.launcher_dropbox_downloaded, localFilePath));
            }

            @Override
            public void onFailure(CNError error)
            {
                showDropboxFailure(error);
            }
        });
    }

    /**
     * Offers the files among the app's files for upload into the folder.
     */
    private void pickDropboxUpload(final String folder)
    {
        final File[] files = listAppFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                // Only plain files can be uploaded, not folders.
                return file.isFile();
            }
        }, R.string.launcher_dropbox_no_upload);
        if (files == null)
        {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.launcher_dropbox_upload).setItems(namesOf(files), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                CNConnectorAccount account = getDropboxAccount();
                // The remote path is the folder prefix plus the local file's name.
                account.uploadAsset(new CNAssetURI(account.getUserID(), folder + files[which].getName()), files[which].getPath(),
                        new DropboxUploadCallbacks(R.string.launcher_dropbox_uploaded));
            }
        }).show();
    }

    /**
     * Writes the changed cached copy of a downloaded file back as its next revision.
     */
    private void updateOnDropbox(CNAssetEntry entry)
    {
        CNConnectorAccount account = getDropboxAccount();
        // An update sends the cached copy, so a file that was never downloaded is refused with a
        // hint to download it first.
        if (account.getCachedAssetPath(entry.getAssetURI()) == null)
        {
            showStatus(getString(R.string.launcher_dropbox_download_first, entry.getFileName()));
            return;
        }
        account.updateAsset(entry.getAssetURI(), new DropboxUploadCallbacks(R.string.launcher_dropbox_updated), true);
    }

    /**
     * Shared by upload and update, which differ only in the text shown on success.
     */
    private class DropboxUploadCallbacks implements CNConnectorAccount.CNConnectorUploadAssetCallbacks
    {
        private final int mDoneText;

        DropboxUploadCallbacks(int doneText)
        {
            mDoneText = doneText;
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onProgressUpdate(long bytesProgress, long totalLength)
        {
        }

        @Override
        public void onCancelled()
        {
        }

        @Override
        public void onSuccess(CNAssetEntry assetEntry)
        {
            // The success text names the asset ID that the service returned for the file.
            showStatus(getString(mDoneText, assetEntry.getAssetURI().getAssetID()));
        }

        @Override
        public void onFailure(CNError error)
        {
            showDropboxFailure(error);
        }
    }

    private void shareFromDropbox(CNAssetEntry entry)
    {
        getDropboxAccount().shareLink(entry.getAssetURI(), new CNConnectorAccount.CNShareAssetListener()
        {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onSuccess(String url)
            {
                showStatus(getString(R.string.launcher_dropbox_shared, url));
            }

            @Override
            public void onFailure(CNError error)
            {
                showDropboxFailure(error);
            }

            @Override
            public void onCancelled()
            {
            }
        });
    }

    private void deleteFromDropbox(final CNAssetEntry entry)
    {
        getDropbox().deleteAssets(Collections.singletonList(entry.getAssetURI()), new CNConnector.CNConnectorDeleteAssetsCallback()
        {
            @Override
            public void onCompletion(List<CNAssetURI> assetsURI, boolean isSuccessful)
            {
                // Reports deleted or not deleted according to the single success flag.
                showStatus(getString(isSuccessful ? R.string.launcher_dropbox_deleted : R.string.launcher_dropbox_not_deleted, entry.getFileName()));
            }
        });
    }

    private void refreshFromDropbox(final CNAssetEntry entry)
    {
        // refreshAssets takes an ArrayList, so a modifiable list is built.
        ArrayList<CNAssetURI> assets = new ArrayList<>();
        assets.add(entry.getAssetURI());
        getDropbox().refreshAssets(assets, new CNConnector.CNConnectorRefreshAssetsCallbacks()
        {
            @Override
            public void onCompletion(ArrayList<CNAssetEntry> assetEntries, ArrayList<CNAssetURI> deletedAssets)
            {
                // A deletion is reported first. A refreshed entry means the file is current.
                // Neither outcome shows the generic failure with an empty reason.
                if (!deletedAssets.isEmpty())
                {
                    showStatus(getString(R.string.launcher_dropbox_gone, entry.getFileName()));
                }
                else if (!assetEntries.isEmpty())
                {
                    showStatus(getString(R.string.launcher_dropbox_current, entry.getFileName()));
                }
                else
                {
                    showDropboxFailure(null);
                }
            }
        });
    }

    private void unlinkDropbox()
    {
        getDropbox().unlinkAccount(getDropboxAccount().getUserID(), new CNConnector.UnlinkUserCallback()
        {
            @Override
            public void onSuccess()
            {
                showStatus(getString(R.string.launcher_dropbox_unlinked));
            }

            // A failed unlink leaves the status unchanged.
            @Override
            public void onFailure()
            {
            }
        });
    }

    /**
     * A file that the Dropbox app opens with this app is copied into the Dropbox cache and opened.
     */
    private void handleDropboxOpenWith(final Intent intent)
    {
        String action = intent.getAction();
        // Only the Dropbox app's edit and view actions are processed; any other launch intent is
        // ignored.
        if (!DbxOfficialAppConnector.ACTION_DBXC_EDIT.equals(action) && !DbxOfficialAppConnector.ACTION_DBXC_VIEW.equals(action))
        {
            return;
        }
        getDropbox().processOpenWithIntent(intent, 0, this, new CNConnector.OpenWithIntentCallback()
        {
            @Override
            public void onProgressUpdate(int progress)
            {
            }

            @Override
            public void onSuccess(String outFilePath)
            {
                // Kept for saveToDropbox, whose button openDropboxFile makes visible after both
                // fields are set.
                mDropboxOpenWithPath = outFilePath;
                mDropboxOpenWithUri = intent.getData();
                openDropboxFile(new File(outFilePath));
            }

            @Override
            public void onFailure()
            {
                showStatus(getString(R.string.dropbox_open_with_error));
            }

            @Override
            public void onCancelled()
            {
            }
        });
    }

    private void openDropboxFile(File file)
    {
        viewFile(file, file.getName());
        // Offers the write-back once the opened file is on the device.
        findViewById(R.id.launcher_dropbox_save).setVisibility(View.VISIBLE);
        showStatus(getString(R.string.launcher_dropbox_opened, file.getName()));
    }

    /**
     * Writes the opened file back through the Dropbox app's URI.
     */
    private void saveToDropbox()
    {
        // Only the file name is shown in the status.
        final String name = new File(mDropboxOpenWithPath).getName();
        getDropbox().saveFileToOpenWithURI(this, mDropboxOpenWithPath, mDropboxOpenWithUri, new CNConnector.OpenWithSaveCallback()
        {
            @Override
            public void showProgress()
            {
            }

            @Override
            public void hideProgress()
            {
            }

            @Override
            public void onSuccess()
            {
                showStatus(getString(R.string.launcher_dropbox_saved, name));
            }

            @Override
            public void onFailure()
            {
                showStatus(getString(R.string.launcher_dropbox_not_saved, name));
            }
        });
    }

    private void setUpCloudFiles()
    {
        findViewById(R.id.launcher_cloud_files).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCloudFiles();
            }
        });
    }

    /**
     * Cloud files: fetches the connectors and the formats that Create PDF accepts, then lists the
     * recent cloud files and the files on this device that Create PDF accepts.
     */
    private void openCloudFiles()
    {
        // Cloud files need a signed-in user; otherwise only a hint is shown.
        if (!isUserSignedIn())
        {
            showStatus(getString(R.string.launcher_cloud_sign_in));
            return;
        }
        showStatus(getString(R.string.launcher_cloud_loading));
        // Chains three steps: connectors, then Create PDF formats, then recent files. A failure to
        // load connectors does not stop the chain.
        new SVBlueHeronConnectorsUIHelpersAsyncTask(new SVBlueHeronConnectorsUIHelpersAsyncTask.CompletionHandler()
        {
            @Override
            public void onSuccess(ArrayList<SVBlueHeronConnector> connectorsList)
            {
                fetchCreatePDFFormats();
            }

            @Override
            public void onFailure()
            {
                fetchCreatePDFFormats();
            }
        }).taskExecute();
    }

    private void fetchCreatePDFFormats()
    {
        new SVCreatePDFPopulateFileFormatsAsyncTask(new SVCreatePDFPopulateFileFormatsAsyncTask.PopulateCreatePDFFormatsTaskHandler()
        {
            @Override
            public void onCreatePDFFormatsTaskSuccess()
            {
                // A formats failure also goes on to the recents, with whatever formats are already
                // known. Only the offline error stops the chain.
                fetchRecents();
            }

            @Override
            public void onCreatePDFFormatsTaskFailure()
            {
                fetchRecents();
            }

            @Override
            public void onCreatePDFFormatsOfflineError()
            {
                showCloudOffline();
            }
        }).taskExecute();
    }

    private void fetchRecents()
    {
        new SVFetchRecentsFileList(new SVFetchRecentsFileList.SVFetchRecentFileListCompletionHandler()
        {
            @Override
            public void completion(final ArrayList<SVFetchRecentsFileList.RecentEntry> recentEntries)
            {
                // The completion may arrive off the UI thread, so the dialog is built after
                // posting to it.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showCloudFiles(recentEntries);
                    }
                });
            }
        }).taskExecute();
    }

    private void showCloudFiles(final List<SVFetchRecentsFileList.RecentEntry> entries)
    {
        final List<File> localFiles = getCreatePDFSources();
        // Recent entries come first and local files after them, and the dialog position splits the
        // two. With 3 recents and 2 local files, position 4 selects localFiles.get(1).
        String[] names = new String[entries.size() + localFiles.size()];
        for (int i = 0; i < entries.size(); i++)
        {
            names[i] = SVBlueHeronConnectorsUtils.getStringForConnector(getString(R.string.launcher_cloud_entry, entries.get(i).mName), entries.get(i).mSource);
        }
        for (int i = 0; i < localFiles.size(); i++)
        {
            names[entries.size() + i] = getString(R.string.launcher_cloud_on_device, localFiles.get(i).getName());
        }
        // The count covers the recent cloud files only.
        showStatus(getString(R.string.launcher_cloud_count, entries.size()));
        new AlertDialog.Builder(this).setTitle(R.string.launcher_cloud_files).setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which < entries.size())
                {
                    pickCloudFileAction(entries.get(which));
                }
                else
                {
                    // Create PDF starts from a local path, with no file ID, format or locale.
                    startCloudTransfer(TRANSFER_TYPE.CREATE_PDF, localFiles.get(which - entries.size()).getPath(), null, null, null);
                }
            }
        }).show();
    }

    /**
     * The files among the app's files that are not PDF and whose extension Create PDF accepts.
     */
    private List<File> getCreatePDFSources()
    {
        List<File> sources = new ArrayList<>();
        // The list is sorted so local files appear in a stable order.
        File[] files = getExternalFilesDir(null).listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                String extension = BBFileUtils.getFileExtensionForFileName(file.getName());
                // Keeps plain, non-PDF files that have an extension. The extension is lowercased
                // before the lookup in Create PDF's supported formats.
                if (file.isFile() && !BBFileUtils.isPDF(file.getName()) && extension != null
                        && SVCreatePDFAPI.getInstance().getSupportedCreatePDFFileFormats().contains(extension.toLowerCase()))
                {
                    sources.add(file);
                }
            }
        }
        return sources;
    }

    private void pickCloudFileAction(final SVFetchRecentsFileList.RecentEntry entry)
    {
        String[] actions = { getString(R.string.launcher_cloud_open), getString(R.string.launcher_cloud_export),
                getString(R.string.launcher_cloud_remove) };
        new AlertDialog.Builder(this).setTitle(entry.mName).setItems(actions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    // Downloads to the cached path under CLOUD_OPEN_REQUEST_CODE;
                    // onCloudFilesResult then shows the result and offers the file for viewing.
                    startActivityForResult(ARFileTransferActivity.getIntent(ARLauncherActivity.this, TRANSFER_TYPE.DOWNLOAD,
                            SVUtils.convertToAbsoluteCachedPath(entry.mFileID, entry.mName), entry.mFileID, null, null), CLOUD_OPEN_REQUEST_CODE);
                }
                else if (which == 1)
                {
                    pickExportFormat(entry);
                }
                else
                {
                    removeFromRecents(entry);
                }
            }
        }).show();
    }

    private void pickExportFormat(final SVFetchRecentsFileList.RecentEntry entry)
    {
        new SVExportPDFPopulateFormatsAsyncTask(new SVExportPDFPopulateFormatsAsyncTask.PopulateExportFormatsTaskHandler()
        {
            @Override
            public void onExportFormatsTaskStart()
            {
            }

            @Override
            public void onExportFormatsTaskCompletion(final Map<String, String> formatsMap)
            {
                // Both arrays come from the same map in its iteration order, so the position
                // picked among the display values selects the matching key in formats.
                final String[] formats = formatsMap.keySet().toArray(new String[0]);
                new AlertDialog.Builder(ARLauncherActivity.this).setTitle(R.string.launcher_cloud_pick_format)
                        .setItems(formatsMap.values().toArray(new String[0]), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                pickExportLocale(entry, formats[which]);
                            }
                        }).show();
            }

            @Override
            public void onExportFormatsOfflineError()
            {
                showCloudOffline();
            }
        }).taskExecute();
    }

    private void pickExportLocale(final SVFetchRecentsFileList.RecentEntry entry, final String format)
    {
        new SVExportPDFPopulateLocalesAsyncTask(new SVExportPDFPopulateLocalesAsyncTask.PopulateExportLocalesTaskHandler()
        {
            @Override
            public void onExportLocalesTaskStart()
            {
            }

            @Override
            public void onExportLocalesTaskCompletion()
            {
                final List<String> locales = SVCreatePDFAPI.getInstance().getExportLocalesArray();
                String[] names = new String[locales.size()];
                for (int i = 0; i < names.length; i++)
                {
                    names[i] = SVUtils.getDisplayNameForLocale(locales.get(i));
                }
                new AlertDialog.Builder(ARLauncherActivity.this).setTitle(R.string.launcher_cloud_pick_locale)
                        .setSingleChoiceItems(names, locales.indexOf(SVServicesAccount.getInstance().getExportLocale()), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Picking an item in a single-choice list does not close the
                                // dialog, so it is dismissed here.
                                dialog.dismiss();
                                // The choice also becomes the stored export locale for next time.
                                SVServicesAccount.getInstance().setExportLocale(locales.get(which));
                                // Export works on the cached path and the file ID, with the chosen
                                // format and locale.
                                startCloudTransfer(TRANSFER_TYPE.EXPORT_PDF, SVUtils.convertToAbsoluteCachedPath(entry.mFileID, entry.mName),
                                        entry.mFileID, format, locales.get(which));
                            }
                        }).show();
            }

            @Override
            public void onExportLocalesOfflineError()
            {
                showCloudOffline();
            }

            @Override
            public void onExportLocalesError()
            {
                showCloudOffline();
            }
        }).taskExecute();
    }

    private void removeFromRecents(final SVFetchRecentsFileList.RecentEntry entry)
    {
        new SVRemoveFromRecentsListAsyncTask(Collections.singletonList(entry.mFileID), new SVRemoveFromRecentsListAsyncTask.SVRemoveFromRecentsListHandler()
        {
            @Override
            public void onCompletion(boolean success, boolean isOfflineOrTimeOutError)
            {
                int status = success ? R.string.launcher_cloud_removed : R.string.launcher_cloud_not_removed;
                // An offline or timeout error replaces the removed or not-removed text.
                showStatus(isOfflineOrTimeOutError ? getString(R.string.launcher_cloud_offline) : getString(status, entry.mName));
            }
        }).taskExecute();
    }

    private void showCloudOffline()
    {
        // Called from async task callbacks, so it posts to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showStatus(getString(R.string.launcher_cloud_offline));
            }
        });
    }

    /** A conversion (Create or Export PDF) starts once the service's check completes. */
    private void startCloudTransfer(TRANSFER_TYPE type, String filePath, String fileID, String format, String locale)
    {
        // CREATE_PDF checks the Create PDF subscription; any other type checks the Export PDF
        // subscription. The transfer waits in mPendingTransfer until that check returns.
        openService(type == TRANSFER_TYPE.CREATE_PDF ? SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION : SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION,
                ARFileTransferActivity.getIntent(this, type, filePath, fileID, format, locale));
    }

    /**
     * Shows how a transfer ended; a file opened from the cloud is then offered to view.
     */
    private void onCloudFilesResult(int requestCode, int resultCode, Intent data)
    {
        // Only transfer and open results are handled here. A result with no data shows nothing.
        if ((requestCode != CLOUD_TRANSFER_REQUEST_CODE && requestCode != CLOUD_OPEN_REQUEST_CODE) || data == null)
        {
            return;
        }
        // The transfer's message is shown whatever the result code.
        showStatus(data.getStringExtra(ARFileTransferService.MESSAGE_KEY));
        if (requestCode == CLOUD_OPEN_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // Only a successful open offers the downloaded file for viewing.
            File file = new File(data.getStringExtra(ARFileTransferService.FILE_PATH_KEY));
            viewFile(file, getString(R.string.launcher_cloud_open_with, file.getName()));
        }
    }
}
