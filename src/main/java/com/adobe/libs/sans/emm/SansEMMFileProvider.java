/*
 * A FileProvider base whose five content provider entry points cannot be overridden; each one
 * forwards to its RAW method from RAWFileProviderInterface, which the subclass implements. To get
 * normal FileProvider behaviour, a RAW method calls the matching Super method, which goes straight
 * to FileProvider and does not pass back through the final override. A subclass can therefore act
 * before or after the file provider, or answer in its place.
 */
package com.adobe.libs.sans.emm;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.adobe.libs.raw.RAWFileProviderInterface;

import java.io.FileNotFoundException;

/**
 * The provider calls are final and forward to their RAW method; the FileProvider implementation
 * runs only when that method calls the matching Super method.
 */
public abstract class SansEMMFileProvider extends FileProvider implements RAWFileProviderInterface
{
    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode)
    {
        return openFileRAW(uri, mode);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return queryRAW(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return updateRAW(uri, values, selection, selectionArgs);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        return insertRAW(uri, values);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return deleteRAW(uri, selection, selectionArgs);
    }

    public final ParcelFileDescriptor openFileSuper(Uri uri, String mode) throws FileNotFoundException
    {
        // super reaches FileProvider directly; calling openFile here instead would re-enter
        // openFileRAW and loop.
        return super.openFile(uri, mode);
    }

    public final Cursor querySuper(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final int updateSuper(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return super.update(uri, values, selection, selectionArgs);
    }

    public final Uri insertSuper(Uri uri, ContentValues values)
    {
        return super.insert(uri, values);
    }

    public final int deleteSuper(Uri uri, String selection, String[] selectionArgs)
    {
        return super.delete(uri, selection, selectionArgs);
    }
}
