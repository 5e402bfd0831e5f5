/*
 * A content provider that shares app files by content Uri. openFileRAW turns a missing file into a
 * logged null result, and the other operations pass straight to the base class.
 */
package com.adobe.reader.misc;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.raw.android.RAWFileProvider;

import java.io.FileNotFoundException;

/**
 * The app's FileProvider: hands out content Uris for files under the paths of
 * res/xml/file_provider_paths.xml (e.g. the camera's signature picture).
 */
public class ARFileProvider extends RAWFileProvider
{
    /**
     * This must match the provider authority declared in the manifest. ARPortfolio,
     * ARScanConfirmScreenCallback and ARApp's signature setup all build Uris with it.
     */
    public static final String AUTHORITY = "com.adobe.reader.fileprovider";

    @Override
    public ParcelFileDescriptor openFileRAW(Uri uri, String mode)
    {
        try
        {
            return openFileSuper(uri, mode);
        }
        catch (FileNotFoundException e)
        {
            BBLogUtils.logException("ARFileProvider: no file for " + uri, e);
            // Callers get null instead of a FileNotFoundException.
            return null;
        }
    }

    @Override
    public Cursor queryRAW(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return querySuper(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int updateRAW(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return updateSuper(uri, values, selection, selectionArgs);
    }

    @Override
    public Uri insertRAW(Uri uri, ContentValues values)
    {
        return insertSuper(uri, values);
    }

    @Override
    public int deleteRAW(Uri uri, String selection, String[] selectionArgs)
    {
        return deleteSuper(uri, selection, selectionArgs);
    }
}
