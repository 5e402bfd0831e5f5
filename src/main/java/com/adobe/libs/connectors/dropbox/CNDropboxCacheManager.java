/*
 * Keeps the Dropbox cache index in a SQLite table, one row per user ID and Dropbox path, and
 * supplies the names, folders and Gson type the base cache manager uses. Every read goes through
 * query, which turns cursor rows into CNDropboxCacheEntry objects, and every write goes through
 * toValues, which expects that same type. Fresh listings are compared by revision so that changed
 * files are dropped from the cache, and purgeCache frees space one least recently accessed file at
 * a time.
 */
package com.adobe.libs.connectors.dropbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.cache.CNCacheEntry;
import com.adobe.libs.connectors.cache.CNCacheManager;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The Dropbox cache: one table row per cached file, keyed by user ID and Dropbox path, with the
 * file's parent folder, last access, server modification time and revision.
 */
public class CNDropboxCacheManager extends CNCacheManager
{
    private static final String TABLE_NAME = "dropbox_cache";
    private static final String DB_NAME = "dropbox_cache.db";
    private static final String ROOT_CACHE_FOLDER_NAME = "dropbox";
    private static final String COLUMN_LAST_MODIFIED = "_lastModified";
    private static final String COLUMN_REVISION = "_revision";
    /**
     * Matches both primary key columns, so it selects at most one row.
     */
    private static final String WHERE_ASSET = COLUMN_USER_ID + " = ? AND " + COLUMN_ASSET_ID + " = ?";

    @Override
    protected String getCacheTableName()
    {
        return TABLE_NAME;
    }

    @Override
    protected BBServicesUtils.CacheLocationValue getCacheLocation()
    {
        return CNConnectorManager.getInstance().getConnectorClientHandler().getCacheLocation(CNConnectorManager.ConnectorType.DROPBOX);
    }

    @Override
    protected String getRootCacheFolderName()
    {
        return ROOT_CACHE_FOLDER_NAME;
    }

    @Override
    protected String getDBName()
    {
        return DB_NAME;
    }

    /**
     * Called from the base constructor, so it uses constants only.
     */
    @Override
    protected SQLiteOpenHelper getDBHelper()
    {
        return new SQLiteOpenHelper(CNContext.getInstance().getAppContext(), DB_NAME, null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // The composite primary key is what CONFLICT_REPLACE in addEntry and WHERE_ASSET
                // rely on; the same path under two users gives two rows.
                db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ASSET_ID + " TEXT NOT NULL, "
                        + COLUMN_PARENT_ASSET_ID + " TEXT, " + COLUMN_USER_ID + " TEXT NOT NULL, "
                        + COLUMN_LAST_ACCESS + " TEXT, " + COLUMN_LAST_MODIFIED + " INTEGER, "
                        + COLUMN_REVISION + " TEXT, PRIMARY KEY (" + COLUMN_USER_ID + ", " + COLUMN_ASSET_ID + "))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    @Override
    protected Type getFolderContentType()
    {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson can
        // rebuild a folder listing as CNDropboxAssetEntry objects.
        return new TypeToken<ArrayList<CNDropboxAssetEntry>>() {}.getType();
    }

    @Override
    public File getCacheDirForFile(CNAssetURI assetURI)
    {
        // Keys the file's cache folder on user ID and Dropbox path, the same pair that identifies
        // its table row.
        return getCacheDirForFile(assetURI.getUserID(), assetURI.getAssetID());
    }

    @Override
    public File getCacheDirForFolder(CNAssetURI assetURI)
    {
        return getCacheDirForFolder(assetURI.getUserID(), assetURI.getAssetID());
    }

    @Override
    public ArrayList<CNCacheEntry> getCachedFileList(String connectorID)
    {
        // The connector ID is matched against the user ID column, giving every cached file of that
        // account.
        return query(COLUMN_USER_ID + " = ?", new String[] {connectorID}, null);
    }

    @Override
    public CNCacheEntry getEntry(CNAssetURI assetURI)
    {
        ArrayList<CNCacheEntry> entries = query(WHERE_ASSET, new String[] {assetURI.getUserID(), assetURI.getAssetID()}, null);
        // Null when nothing is cached or checkDatabase() fails, since query then returns an empty
        // list.
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * The revision the cached copy was fetched at; null when the file is not cached.
     */
    public String getRevision(CNAssetURI assetURI)
    {
        CNCacheEntry entry = getEntry(assetURI);
        // The cast holds because query builds only CNDropboxCacheEntry objects.
        return entry != null ? ((CNDropboxCacheEntry) entry).getRevision() : null;
    }

    /**
     * Replaces any row of the same user and asset.
     */
    @Override
    public void addEntry(CNCacheEntry entry)
    {
        // When the database is unavailable the entry is dropped silently.
        if (checkDatabase())
        {
            // toValues casts to CNDropboxCacheEntry, so passing a plain CNCacheEntry throws
            // ClassCastException.
            mDatabase.insertWithOnConflict(TABLE_NAME, null, toValues(entry), SQLiteDatabase.CONFLICT_REPLACE);
            printCache();
        }
    }

    @Override
    public void updateEntry(CNCacheEntry entry)
    {
        if (checkDatabase())
        {
            // Changes only an existing row; if no row has this user and path, nothing is written,
            // unlike addEntry.
            mDatabase.update(TABLE_NAME, toValues(entry), WHERE_ASSET,
                    new String[] {entry.getAssetURI().getUserID(), entry.getAssetURI().getAssetID()});
        }
    }

    /**
     * Drops the cached copies that the fresh entries show at another revision, except the assets
     * just added from this device.
     */
    @Override
    public void updateCache(ArrayList<CNAssetEntry> contentEntries, ArrayList<CNAssetURI> entriesRecentlyAdded)
    {
        for (CNAssetEntry assetEntry : contentEntries)
        {
            CNAssetURI assetURI = assetEntry.getAssetURI();
            String revision = getRevision(assetURI);
            // Removal needs all four conditions: the path is cached, it is a file rather than a
            // folder, the fresh revision differs, and it is not in the recently added list. E.g.
            // cached "r1" and listed "r2" removes the entry; cached "r1" and listed "r1" keeps it;
            // an uncached path yields a null revision and is skipped.
            if (revision != null && !assetEntry.isDir() && !revision.equals(((CNDropboxAssetEntry) assetEntry).getRevisionID())
                    && (entriesRecentlyAdded == null || !entriesRecentlyAdded.contains(assetURI)))
            {
                removeEntry(assetURI);
            }
        }
    }

    /**
     * A fresh listing of the folder drops the cached copies that it shows at another revision.
     */
    @Override
    public void updateCacheForFolder(CNAssetURI assetURI, List<CNAssetEntry> folderContainer)
    {
        // The folder URI itself is not used; the list is copied because updateCache takes an
        // ArrayList, and null means no entry is exempt.
        updateCache(new ArrayList<>(folderContainer), null);
    }

    /**
     * Removes the least recently accessed file that no client keeps and returns the bytes freed;
     * 0 when no file may go.
     */
    @Override
    protected long purgeCache()
    {
        // Last access is a TEXT column, so ascending order is string order; the loop returns at
        // the first purgeable file, so one call frees at most one file.
        for (CNCacheEntry entry : query(null, null, COLUMN_LAST_ACCESS + " ASC"))
        {
            if (isAssetPurgeable(entry.getAssetURI()))
            {
                return removeEntry(entry.getAssetURI());
            }
        }
        return 0;
    }

    @Override
    protected void printCache()
    {
        for (CNCacheEntry entry : query(null, null, null))
        {
            CNContext.logit("Dropbox cache: " + entry.getAssetURI().getUserID() + " " + entry.getAssetURI().getAssetID()
                    + " rev " + ((CNDropboxCacheEntry) entry).getRevision());
        }
    }

    private ArrayList<CNCacheEntry> query(String where, String[] whereArgs, String orderBy)
    {
        ArrayList<CNCacheEntry> entries = new ArrayList<>();
        if (checkDatabase())
        {
            // A null column list asks for every column, and a null where selects every row, as
            // purgeCache and printCache use.
            Cursor cursor = mDatabase.query(TABLE_NAME, null, where, whereArgs, null, null, orderBy);
            while (cursor.moveToNext())
            {
                String userID = cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID));
                // Asset and parent URIs share the row's user ID; a NULL parent column still yields
                // a parent URI, with a null asset ID.
                entries.add(new CNDropboxCacheEntry(new CNAssetURI(userID, cursor.getString(cursor.getColumnIndex(COLUMN_ASSET_ID))),
                        new CNAssetURI(userID, cursor.getString(cursor.getColumnIndex(COLUMN_PARENT_ASSET_ID))),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_MODIFIED)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_LAST_ACCESS)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_REVISION))));
            }
            cursor.close();
        }
        return entries;
    }

    private static ContentValues toValues(CNCacheEntry entry)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ASSET_ID, entry.getAssetURI().getAssetID());
        values.put(COLUMN_USER_ID, entry.getAssetURI().getUserID());
        values.put(COLUMN_PARENT_ASSET_ID, entry.getParentAssetURI() != null ? entry.getParentAssetURI().getAssetID() : null);
        values.put(COLUMN_LAST_MODIFIED, entry.getLastModifiedDate());
        values.put(COLUMN_LAST_ACCESS, ((CNDropboxCacheEntry) entry).getLastAccess());
        values.put(COLUMN_REVISION, ((CNDropboxCacheEntry) entry).getRevision());
        return values;
    }
}
