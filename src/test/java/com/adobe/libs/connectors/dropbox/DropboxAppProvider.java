/*
 * Serves one file, which a test puts in sFile, through a content provider. query answers with a
 * single row built from that file and the fixed revision and date values. openFile opens the same
 * file in the requested mode, so reads and writes both reach it.
 */
package com.adobe.libs.connectors.dropbox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The Dropbox app's side of an open-with in tests: its content provider serves one file with the
 * name, size, revision and modification date columns that the app reads, and takes it back.
 */
public class DropboxAppProvider extends ContentProvider
{
    /**
     * Must be set before any query or openFile, since both dereference it.
     */
    static File sFile;
    static final String REVISION = "5a1f2e3d4c";
    static final String MODIFIED = "Tue, 15 Dec 2026 10:00:00 +0000";

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A null projection gets the four default columns.
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "local_rev", "last_modified"};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            String column = columns[i];
            // Any column other than name, size and local_rev gets the modified date; the cast
            // keeps the conditional typed as Object, so the size is boxed as a Long.
            row[i] = column.equals(OpenableColumns.DISPLAY_NAME) ? sFile.getName()
                    : column.equals(OpenableColumns.SIZE) ? (Object) sFile.length()
                    : column.equals("local_rev") ? REVISION : MODIFIED;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // parseMode turns mode strings such as "r" or "rw" into open flags.
        return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri)
    {
        return "application/pdf";
    }

    /**
     * The provider takes no inserts, deletes or updates; these methods change nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
