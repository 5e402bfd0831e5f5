/*
 * Shows the attachments of a portfolio PDF as a browsable list and offers a chosen file to another
 * app. onCreateRAW opens the document natively, builds an ARPortfolioViewManager over it with a
 * cache folder for extracted files, and registers this activity as the manager's portfolio
 * handler. Taps go to the manager, which either changes directory or opens the file. The public
 * methods populateListWithEntries, onFileDownloadComplete, cleanupCache and openAttachment are for
 * callers outside this class. The native document and the manager stay alive until onDestroyRAW,
 * which releases both.
 */
package com.adobe.reader.attachments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.raw.android.RAWAppCompatActivity;
import com.adobe.reader.R;
import com.adobe.reader.core.ARDocumentLoader;
import com.adobe.reader.misc.ARFileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of a portfolio as a list: the current folder's folders and files, with ".." to
 * go up. A tapped file is copied to the data folder and offered to open as a VIEW intent.
 */
public class ARPortfolio extends RAWAppCompatActivity implements AdapterView.OnItemClickListener
{
    public static final String EXTRA_PORTFOLIO_PATH = "com.adobe.reader.attachments.portfolioPath";
    private static final String ROOT_DIRECTORY = "/";
    private static final String PARENT_DIRECTORY = "..";

    private long mDocument;
    private ARPortfolioViewManager mViewManager;
    private ARChildEntryAdapter mAdapter;

    @Override
    public void onCreateRAW(Bundle savedInstanceState)
    {
        super.onCreateRAW(savedInstanceState);
        // The path extra is required: without it getStringExtra returns null and new File(null)
        // throws NullPointerException.
        File portfolio = new File(getIntent().getStringExtra(EXTRA_PORTFOLIO_PATH));
        setTitle(portfolio.getName());
        try
        {
            // If opening fails, the activity finishes before mViewManager is set; onDestroyRAW
            // relies on that to skip closing a document that was never opened.
            mDocument = ARDocumentLoader.openDocument(portfolio.getPath());
        }
        catch (FileNotFoundException e)
        {
            closeWithMessage(getString(R.string.portfolio_not_opened, portfolio.getName()));
            return;
        }
        File dataDir = new File(getCacheDir(), "portfolio");
        dataDir.mkdirs();
        // The folder path is handed over with a trailing separator, and the result of mkdirs is
        // not checked.
        mViewManager = new ARPortfolioViewManager(mDocument, dataDir.getPath() + File.separator);
        mViewManager.setPortfolioHandler(this);

        mAdapter = new ARChildEntryAdapter(this, R.layout.child_entries);
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        // The list is already the content view when this check runs. An empty portfolio still
        // finishes with the manager created, so onDestroyRAW releases it and closes the document.
        if (!mViewManager.hasAttachments())
        {
            closeWithMessage(getString(R.string.portfolio_empty, portfolio.getName()));
            return;
        }
        updateChildFilesAndPopulateList();
    }

    @Override
    public void onDestroyRAW()
    {
        // mViewManager is non-null exactly when openDocument succeeded, so each successful open is
        // paired with one close.
        if (mViewManager != null)
        {
            mViewManager.release();
            ARDocumentLoader.closeDocument(mDocument);
        }
        super.onDestroyRAW();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ARChildEntry entry = mAdapter.getItem(position);
        if (entry.isDirectory())
        {
            // The ".." row is also a directory entry, so going up also goes through
            // changeDirectory, with ".." as the name.
            mViewManager.changeDirectory(entry.getFileName());
        }
        else
        {
            mViewManager.openFile(entry.getFileName());
        }
    }

    public void updateChildFilesAndPopulateList()
    {
        mAdapter.clear();
        String directory = mViewManager.getCurrentDirectory();
        // Every folder except the root "/" gets ".." as its first row. It is added before the
        // entries are requested so that it stays at the top.
        if (!ROOT_DIRECTORY.equals(directory))
        {
            mAdapter.add(new ARChildEntry(PARENT_DIRECTORY, true));
        }
        mViewManager.getEntriesInDirectory();
        getSupportActionBar().setSubtitle(directory);
    }

    public void populateListWithEntries(String[] names, boolean isDirectories)
    {
        List<ARChildEntry> entries = new ArrayList<>();
        for (String name : names)
        {
            entries.add(new ARChildEntry(name, isDirectories));
        }
        mAdapter.addAll(entries);
    }

    public void onFileDownloadComplete()
    {
        File file = new File(mViewManager.getPortfolioFileNameToOpen());
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        Uri uri = FileProvider.getUriForFile(this, ARFileProvider.AUTHORITY, file);
        String type = BBFileUtils.getMimeTypeForFile(file.getPath());
        Intent view = new Intent(Intent.ACTION_VIEW);
        // TextUtils.isEmpty is true for both null and "", so a file with no known type falls back
        // to the generic binary type.
        view.setDataAndType(uri, TextUtils.isEmpty(type) ? "application/octet-stream" : type);
        // Without this grant, the receiving app cannot read the content Uri.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(view, getString(R.string.portfolio_open_with, file.getName())));
    }

    public void cleanupCache(String path)
    {
        BBFileUtils.deleteFile(path);
    }

    public void openAttachment(String path)
    {
        mViewManager.openFile(path);
    }

    private void closeWithMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
