package com.adobe.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.adobe.libs.services.SVServicesBaseActivity;
import com.adobe.libs.services.auth.SVServiceLoginFactory;
import com.adobe.libs.services.rfe.SVFetchUsersRFEPreferences;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.signature.SGSignatureData;
import com.adobe.libs.signature.SGSignatureManager;
import com.adobe.libs.signature.ui.SGSignatureActivity;
import com.adobe.reader.attachments.ARPortfolio;
import com.adobe.reader.services.auth.ARServicesAccount;
import com.adobe.reader.viewer.RAWAppCompatActivityWrapper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The app's start screen: one entry for each job that the app offers.
 */
public class ARLauncherActivity extends RAWAppCompatActivityWrapper
{
    private static final int SIGNATURE_REQUEST_CODE = 4;
    private static final int SERVICES_REQUEST_CODE = 6;
    private static final SVConstants.SERVICES_VARIANTS[] SERVICES = { SVConstants.SERVICES_VARIANTS.ADC_SUBSCRIPTION,
            SVConstants.SERVICES_VARIANTS.EXPORT_PDF_SUBSCRIPTION, SVConstants.SERVICES_VARIANTS.CREATE_PDF_SUBSCRIPTION,
            SVConstants.SERVICES_VARIANTS.PDF_PACK_SUBSCRIPTION, SVConstants.SERVICES_VARIANTS.ACROBAT_PRO_SUBSCRIPTION };

    private SVConstants.SERVICES_VARIANTS mPendingService;
    private static final int SIGN_IN_REQUEST_CODE = 5;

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
        setUpServices();
        findViewById(R.id.launcher_account).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAccountClicked();
            }
        });
        showAccountEntry();
    }

    @Override
    public void onActivityResultRAW(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SIGNATURE_REQUEST_CODE)
        {
            onSignatureResult(resultCode);
        }
        else if (requestCode == SIGN_IN_REQUEST_CODE)
        {
            onSignInResult(resultCode);
        }
        onServicesResult(requestCode, resultCode);
        super.onActivityResultRAW(requestCode, resultCode, data);
    }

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

    private void showAccountEntry()
    {
        ((TextView) findViewById(R.id.launcher_account)).setText(isUserSignedIn() ? R.string.launcher_sign_out : R.string.launcher_sign_in);
    }

    /** Signs in through the sign-in service, or signs the user out. */
    private void onAccountClicked()
    {
        if (isUserSignedIn())
        {
            ARServicesAccount.getInstance().removeAccount();
            showStatus(getString(R.string.launcher_signed_out));
            showAccountEntry();
            return;
        }
        startActivityForResult(SVServiceLoginFactory.getLoginIntent(this, SVConstants.SERVICE_AUTH_SIGNIN_TYPE.IMS), SIGN_IN_REQUEST_CODE);
    }

    /** Shows who signed in and, like the services' sign-in pages, fetches the user's RFE preferences. */
    private void onSignInResult(int resultCode)
    {
        showAccountEntry();
        if (resultCode != RESULT_OK || !isUserSignedIn())
        {
            showStatus(getString(R.string.launcher_sign_in_failed));
            return;
        }
        ARServicesAccount account = ARServicesAccount.getInstance();
        showStatus(getString(R.string.launcher_signed_in, account.getUserName(), account.getUserAdobeID()));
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
                mPendingService = SERVICES[which];
                startActivityForResult(SVServicesBaseActivity.getIntent(ARLauncherActivity.this, mPendingService, true), SERVICES_REQUEST_CODE);
            }
        }).show();
    }

    private void onServicesResult(int requestCode, int resultCode)
    {
        if (requestCode == SERVICES_REQUEST_CODE && mPendingService != null)
        {
            int status = resultCode == RESULT_OK ? R.string.launcher_services_ready : R.string.launcher_services_not_ready;
            showStatus(getString(status, mPendingService.mDisplayName));
            mPendingService = null;
        }
    }
}
