package com.adobe.libs.raw;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Declares provider operations that open, query, update, insert and delete by Uri. Each has a RAW
 * suffix and takes the same parameters as the matching ContentProvider method.
 */
public interface RAWFileProviderInterface
{
	public ParcelFileDescriptor openFileRAW(Uri uri, String mode);
    public Cursor queryRAW(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
    public int updateRAW(Uri uri, ContentValues values, String selection, String[] selectionArgs);
    public Uri insertRAW(Uri uri, ContentValues values);
    public int deleteRAW(Uri uri, String selection, String[] selectionArgs);
}
