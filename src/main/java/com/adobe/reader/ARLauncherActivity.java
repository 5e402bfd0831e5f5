package com.adobe.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.adobe.libs.raw.android.RAWAppCompatActivity;
import com.adobe.reader.attachments.ARPortfolio;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * The app's start screen: one entry for each job that the app offers.
 */
public class ARLauncherActivity extends RAWAppCompatActivity
{
    @Override
    public void onCreateRAW(Bundle savedInstanceState)
    {
        super.onCreateRAW(savedInstanceState);
        setContentView(R.layout.launcher);
        findViewById(R.id.launcher_attachments).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickPortfolio();
            }
        });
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
}
