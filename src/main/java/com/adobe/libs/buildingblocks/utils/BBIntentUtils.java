/*
 * Reads the Uri that an incoming Intent carries, and the name, size and MIME type of what it
 * points at. getUriFromIntentData prefers the intent's data Uri over its EXTRA_STREAM extra.
 * getFileType asks the ContentResolver for the type before falling back to the intent's own type.
 * getFileSizeAndNameFromContentUri reads file Uris from the file system and content Uris through a
 * ContentResolver query, filling an ARFileMetaData.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public final class BBIntentUtils
{
    private BBIntentUtils()
    {
    }

    /**
     * Name and size of the file that a content or file Uri points at; a value that cannot be
     * read stays null or -1.
     */
    public static class ARFileMetaData
    {
        private String mFileName;
        /**
         * -1 marks an unknown size, because 0 is the real size of an empty file.
         */
        private long mFileSize = -1;

        public String getFileName()
        {
            return mFileName;
        }

        public long getFileSize()
        {
            return mFileSize;
        }
    }

    public static Uri getUriFromIntentData(Intent intent)
    {
        Uri uri = intent.getData();
        if (uri == null)
        {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return uri;
    }

    public static ARFileMetaData getFileSizeAndNameFromContentUri(Intent intent, Uri uri, ContentResolver contentResolver)
    {
        ARFileMetaData metaData = new ARFileMetaData();
        if (uri == null)
        {
            return metaData;
        }
        // File Uris are not queried: the name and length come from the File, and a missing file
        // gives length 0.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            File file = new File(uri.getPath());
            metaData.mFileName = file.getName();
            metaData.mFileSize = file.length();
            return metaData;
        }
        // try-with-resources closes the cursor; a failed query is logged, and the method still
        // returns whatever it has found.
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A provider may omit either column, so each index is checked; a SIZE that is null
                // leaves the size at -1.
                if (nameIndex >= 0)
                {
                    metaData.mFileName = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex))
                {
                    metaData.mFileSize = cursor.getLong(sizeIndex);
                }
            }
        }
        catch (Exception e)
        {
            BBLogUtils.logException("BBIntentUtils.getFileSizeAndNameFromContentUri", e);
        }
        // When no name was found, the last path segment is used; for example, a path ending in
        // /docs/scan.pdf gives scan.pdf.
        if (metaData.mFileName == null)
        {
            metaData.mFileName = uri.getLastPathSegment();
        }
        return metaData;
    }

    public static String getFileType(Intent intent, ContentResolver contentResolver)
    {
        Uri uri = getUriFromIntentData(intent);
        String type = uri != null ? contentResolver.getType(uri) : null;
        // When the resolver has no type, the intent's declared type is used, and that may also be
        // null.
        return type != null ? type : intent.getType();
    }
}
