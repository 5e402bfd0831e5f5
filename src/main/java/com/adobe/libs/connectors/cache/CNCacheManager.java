/*
 * Base for each connector's cache. A SQLite table lists cached files by user ID and asset ID, file
 * bytes live under a user/asset directory tree, and folder listings (as JSON) and hashes live
 * under an internal-storage tree. Subclasses supply the table, database helper, per-asset
 * directories and purge policy. This class opens the database on demand through checkDatabase,
 * maps URIs to paths, and removes disk data and table rows together. Before a file is stored,
 * checkAndPurgeCache drops stale rows and calls purgeCache until free device space and the byte
 * limit both allow it, while registered clients can veto purging of single assets.
 */
package com.adobe.libs.connectors.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.utils.CNConnectorUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class CNCacheManager {

    protected static final String COLUMN_ASSET_ID = "_id";
    protected static final String COLUMN_PARENT_ASSET_ID = "_parentAssetID";
    protected static final String COLUMN_USER_ID = "_userID";
    protected static final String COLUMN_LAST_ACCESS = "_lastAccess";
    private static final String FOLDER_CONTENT_FILENAME = "folder content";
    private static final String FOLDER_HASH_FILENAME = "hash";
    // Cache size limit in bytes. The default value is 100MB
    private long mCacheSizeLimit = 100 * 1024 * 1024;
    /**
     * Null until openDBConnection succeeds and again after delete; checkDatabase reopens it on
     * demand.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Clients consulted by isAssetPurgeable. Being a HashSet, registering an equal client twice
     * keeps one copy.
     */
    private HashSet<CNCacheManagerClient> mCacheManagerClients = new HashSet<>();

    public void registerClient(CNCacheManagerClient cacheManagerClient) {
        mCacheManagerClients.add(cacheManagerClient);
    }

    /**
     * openDBConnection runs during construction, so the subclass's getDBHelper is called before
     * the subclass's own field initialisers have run and must not depend on them.
     */
    protected CNCacheManager() {
        openDBConnection();
    }

    public void unregisterClient(CNCacheManagerClient cacheManagerClient) {
        mCacheManagerClients.remove(cacheManagerClient);
    }

    protected SQLiteOpenHelper mDBHelper;

    protected abstract String getCacheTableName();

    protected abstract BBServicesUtils.CacheLocationValue getCacheLocation();

    protected abstract String getRootCacheFolderName();

    protected abstract SQLiteOpenHelper getDBHelper();

    protected abstract String getDBName();

    protected abstract Type getFolderContentType();

    /**
     * Reuses an existing helper and asks it for a writable database. On SQLiteException it logs
     * and returns false, leaving mDatabase as it was.
     */
    public synchronized boolean openDBConnection() {
        boolean success = true;
        if (mDBHelper == null) {
            mDBHelper = getDBHelper();
        }

        try {
            mDatabase = mDBHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            success = false;
            CNContext.logit("In CNCacheManager.java " + ex);
        }
        return success;
    }

    /**
     * Closes through the helper, and only when a database is open; mDatabase keeps its reference.
     */
    private synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) {
            if (mDBHelper != null)
                mDBHelper.close();
        }
    }

    /**
     * After closing and deleting the database file, both fields are nulled so the next
     * checkDatabase builds a fresh helper and database. Cached files on disk are not touched.
     */
    public synchronized void delete() {
        close();
        CNContext.getInstance().getAppContext().deleteDatabase(getDBName());
        mDatabase = null;
        mDBHelper = null;
    }

    /**
     * Only a null mDatabase triggers a reopen. Callers skip their query or update when this
     * returns false.
     */
    protected boolean checkDatabase() {
        boolean isSuccess = true;
        if (mDatabase == null) {
            isSuccess = openDBConnection();
        }
        return isSuccess;
    }

    /**
     * The file cache root is the base cloud cache directory for this connector's location plus the
     * connector's root folder name.
     */
    private File getCacheDirRootForFiles() {
        File cacheDir = BBServicesUtils.getCloudCacheBaseDir(getCacheLocation(), CNContext
                .getInstance()
                .getAppContext());
        return new File(cacheDir, getRootCacheFolderName());
    }

    // Folders are always cached in the app's internal directory
    private File getCacheDirRootForFolders() {
        // getDir creates the directory if needed; mode 0 is Context.MODE_PRIVATE.
        return CNContext.getInstance().getAppContext().getDir(getRootCacheFolderName(), 0);
    }

    protected final File getCacheDirForFiles(String userId) {
        return new File(getCacheDirRootForFiles(), userId);
    }

    protected final File getCacheDirForFolders(String userId) {
        return new File(getCacheDirRootForFolders(), userId);
    }

    /**
     * connectorID is used as the per-user directory level under the folders root. The folder's
     * directory is created on first use, so callers can write into it directly.
     */
    protected final File getCacheDirForFolder(String connectorID, String assetID) {
        File cacheDir = new File(getCacheDirForFolders(connectorID), assetID);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * The path is the file root, then userID, then assetID, and the directory is created if
     * missing.
     */
    protected File getCacheDirForFile(String userID, String assetID) {
        File cacheDir = getCacheDirForFiles(userID);
        cacheDir = new File(cacheDir, assetID);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * The file sits directly in the asset's directory from the subclass, named from the asset ID.
     * Each asset therefore owns one directory holding its file, and removeEntry relies on that
     * when it deletes the parent directory.
     */
    public String getCachePathForFile(CNAssetURI assetURI) {
        File cacheDir = getCacheDirForFile(assetURI);
        File cacheFile = new File(cacheDir, BBFileUtils.getFileNameFromPath(assetURI.getAssetID()));
        return cacheFile.getAbsolutePath();
    }

    public abstract File getCacheDirForFile(CNAssetURI assetURI);

    public abstract File getCacheDirForFolder(CNAssetURI assetURI);

    /**
     * Overwrites rather than appends the hash file in the folder's cache directory.
     */
    public void saveFolderHash(CNAssetURI assetURI, String hash) throws IOException {
        File cacheDir = getCacheDirForFolder(assetURI);
        File cacheFile = new File(cacheDir, FOLDER_HASH_FILENAME);
        BBFileUtils.writeStringToFile(cacheFile, hash, false);
        CNContext.logit("Hash for folder: " + assetURI + " saved at " + cacheFile.getAbsolutePath());
    }

    public String getFolderHash(CNAssetURI assetURI) throws IOException {
        File cacheDir = getCacheDirForFolder(assetURI);
        File file = new File(cacheDir, FOLDER_HASH_FILENAME);
        return BBFileUtils.readContentFromFile(file);
    }

    /**
     * Writes the listing as JSON using the subclass's folder content Type, then lets the subclass
     * sync its table through updateCacheForFolder. If the write throws, the table is not updated.
     */
    public void saveFolderContent(CNAssetURI folderURI, List<CNAssetEntry> folderContent) throws
            IOException {
        File cacheDir = getCacheDirForFolder(folderURI);
        File cacheFile = new File(cacheDir, FOLDER_CONTENT_FILENAME);

        Gson gson = new Gson();
        String jsonString = gson.toJson(folderContent, getFolderContentType());
        BBFileUtils.writeStringToFile(cacheFile, jsonString, false);
        updateCacheForFolder(folderURI, folderContent);
        CNContext.logit("Content for folder: " + folderURI + " saved at " + cacheDir
                .getAbsolutePath());
    }

    /**
     * Reads back what saveFolderContent wrote, so the Type used here must be the one used for
     * writing.
     */
    public ArrayList<CNAssetEntry> getFolderContent(CNAssetURI assetURI) throws IOException {
        File cacheDir = getCacheDirForFolder(assetURI);
        File file = new File(cacheDir, FOLDER_CONTENT_FILENAME);
        String jsonString = BBFileUtils.readContentFromFile(file);
        Gson gson = new Gson();

        ArrayList<CNAssetEntry> folderContent = gson.fromJson(jsonString, getFolderContentType());
        return folderContent;
    }

    /**
     * True only when exactly one row matches the user/asset pair. Zero or several rows give false,
     * as does a database that cannot be opened.
     */
    public boolean isEntryPresent(CNAssetURI assetURI) {
        boolean isEntryPresent = false;
        if (checkDatabase()) {
            String where_SQL = COLUMN_USER_ID + " = ? AND " + COLUMN_ASSET_ID + " = ?";
            String[] userIDAssetID = {assetURI.getUserID(), assetURI.getAssetID()};

            Cursor cursor = mDatabase.query(getCacheTableName(), null, where_SQL, userIDAssetID,
                    null, null, null);

            if (cursor.getCount() == 1) {
                isEntryPresent = true;

            } else {
                isEntryPresent = false;
            }
            cursor.close();
        }
        return isEntryPresent;
    }

    public abstract ArrayList<CNCacheEntry> getCachedFileList(String connectorID);

    public abstract CNCacheEntry getEntry(CNAssetURI assetURI);

    // Adds a new entry to the cache table
    public abstract void addEntry(CNCacheEntry entry);

    public abstract void updateEntry(CNCacheEntry entry);

    /**
     * Does nothing when the database cannot open or either argument is null; otherwise it updates
     * every row matching the pair.
     */
    public void updateLastAccess(CNAssetURI uri, String lastAccess) {
        if (checkDatabase() && uri != null && lastAccess != null) {
            String where_SQL = COLUMN_USER_ID + " = ? AND " + COLUMN_ASSET_ID + " = ?";
            String[] userIDNAssetID = {uri.getUserID(), uri.getAssetID()};
            ContentValues newValues = new ContentValues();
            newValues.put(COLUMN_LAST_ACCESS, lastAccess);
            mDatabase.update(getCacheTableName(), newValues, where_SQL, userIDNAssetID);
        }
    }

    public long removeEntry(CNAssetEntry entry) {
        return removeEntry(entry.getAssetURI());
    }

    /**
     * Deletes the asset's whole cache directory, then its table row. It returns the cached file's
     * length as bytes freed, or 0 when the directory delete fails. A missing file also gives 0,
     * since File.length returns 0 for it. The row is deleted even when the files were not.
     */
    public long removeEntry(CNAssetURI assetURI) {
        String pathForFile = getCachePathForFile(assetURI);
        long allocatedSpace = 0L;
        if (pathForFile != null) {
            File file = new File(pathForFile);
            allocatedSpace = file.length();
            // The parent is the per-asset directory, so deleting it also removes anything else
            // stored beside the file.
            File parent = file.getParentFile();
            boolean deleted = BBFileUtils.deleteFile(parent);
            if (!deleted)
                allocatedSpace = 0L;
        }

        if (checkDatabase()) {
            String where_SQL = COLUMN_USER_ID + " = ? AND " + COLUMN_ASSET_ID + " = ?";
            String[] userIDNAssetID = {assetURI.getUserID(), assetURI.getAssetID()};
            mDatabase.delete(getCacheTableName(), where_SQL, userIDNAssetID);
            CNContext.logit("CNCacheManager:  deleted cache entry with assetURI: " + assetURI.getAssetID());
            printCache();
        } else {
            CNContext.logit("CNCacheManager:  Failed to deleted cache entry with assetURI: " + assetURI);
        }
        return allocatedSpace;
    }

    /**
     * Assumes mDatabase is open. Each entry matches only the row with its own user ID and asset ID
     * pair, so entries (u1,a) and (u2,b) do not match a row (u1,b). Each entry adds two bound
     * arguments.
     */
    protected final void removeEntriesInList(List<CNAssetURI> entriesForDeletion) {
        // An empty list does nothing, which also avoids a DELETE with an empty WHERE clause that
        // would match every row.
        if (!entriesForDeletion.isEmpty()) {
            List<String> userIDArgs = new ArrayList<>();
            List<String> assetIDArgs = new ArrayList<>();

            int count = entriesForDeletion.size();
            for (int i = 0; i < count; i++) {
                CNAssetURI assetURI = entriesForDeletion.get(i);
                // String.valueOf turns a null ID into the text "null", so such an entry matches
                // only a row holding that literal text.
                userIDArgs.add(String.valueOf(assetURI.getUserID()));
                assetIDArgs.add(String.valueOf(assetURI.getAssetID()));

                // Directories are deleted one by one before the single DELETE, and the rows are
                // removed even if a directory delete fails.
                File cacheFileDir = getCacheDirForFile(assetURI);
                BBFileUtils.deleteFile(cacheFileDir);
            }
            CNContext.logit("CNCacheManager removeEntriesInList() for assets: ");
            CNConnectorUtils.printAssetURIs(entriesForDeletion);

            // For two entries this gives "(_userID = ? AND _id = ?) OR (_userID = ? AND _id = ?)"
            // with four arguments, each user ID followed by its asset ID, matching whereArgs.
            StringBuilder pairedWhere = new StringBuilder();
            List<String> whereArgs = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    pairedWhere.append(" OR ");
                }
                pairedWhere.append("(").append(COLUMN_USER_ID).append(" = ? AND ")
                        .append(COLUMN_ASSET_ID).append(" = ?)");
                whereArgs.add(userIDArgs.get(i));
                whereArgs.add(assetIDArgs.get(i));
            }
            String where_SQL = pairedWhere.toString();
            // One DELETE covers the whole list. Since each entry binds two arguments, SQLite's
            // limit on bound parameters caps how many entries one call can take.
            mDatabase.delete(getCacheTableName(), where_SQL, whereArgs.toArray(new String[0]));
            printCache();
        }
    }

    public abstract void updateCache(ArrayList<CNAssetEntry> contentEntries,
                                     ArrayList<CNAssetURI> entriesRecentlyAdded);

    public abstract void updateCacheForFolder(CNAssetURI assetURI,
                                              List<CNAssetEntry> folderContainer);

    // check whether the fileSize can be accommodated in the cache, purge the cache of the remaining entries
    public boolean checkAndPurgeCache(long fileSize) {
        boolean success = true;
        BBServicesUtils.CacheLocationValue location = getCacheLocation();

        // This is the sum of cached file sizes for the table's rows, measured before
        // refreshEntries drops stale rows.
        long currentCacheSize = getCurrentCacheSize();
        CNContext.logit(getRootCacheFolderName() + " Current connector cache size " + currentCacheSize);
        // Drops rows whose asset directory is gone, so purgeCache works on entries whose removal
        // actually frees space.
        refreshEntries();
        // Loops while either the device space above the reserve is below fileSize, or the cache
        // plus fileSize exceeds the limit. Free space is re-read on each pass, while cache size is
        // reduced by each purge's return. Example with the 100 MB limit: 90 MB cached and a 20 MB
        // file need at least 10 MB freed, so purgeCache runs until its returns reach that or one
        // returns 0.
        while ((BBServicesUtils.getAvailableDeviceStorageForCache(location) - BBServicesUtils.CACHE_STORAGE_FREE_SIZE_LIMIT < fileSize) ||
                ((currentCacheSize + fileSize) > mCacheSizeLimit)) {
            long allocatedSpace = purgeCache();
            // A zero return means nothing more could be freed, which ends the loop.
            if (allocatedSpace != 0) {
                currentCacheSize = currentCacheSize - allocatedSpace;
            } else {
                success = false;
                // With the table empty, success is restored only if device space alone allows the
                // file, and the byte limit is not checked then. Example: an empty table, 50 MB
                // free above the reserve and a 20 MB file give true even with a 10 MB limit.
                if (numberOfEntriesInCache() == 0 && BBServicesUtils.getAvailableDeviceStorageForCache(location) - BBServicesUtils.CACHE_STORAGE_FREE_SIZE_LIMIT > fileSize) {
                    success = true;
                }
                break;
            }
        }
        return success;
    }

    /**
     * Counts rows across every user, and gives 0 when the database cannot be opened.
     */
    private int numberOfEntriesInCache() {
        int count = 0;
        if (checkDatabase()) {
            Cursor cursor = mDatabase.query(getCacheTableName(), null, null, null, null, null,
                    null);
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * For each row it rebuilds the URI and adds the size of the file at its cache path, summed
     * across every user.
     */
    private long getCurrentCacheSize() {
        long currentCacheSize = 0;
        if (checkDatabase()) {
            Cursor cursor = mDatabase.query(getCacheTableName(), null, null, null, null, null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int columnIndexUserID = cursor.getColumnIndex(COLUMN_USER_ID);
                int columnIndexAssetID = cursor.getColumnIndex(COLUMN_ASSET_ID);
                String assetID = cursor.getString(columnIndexAssetID);
                String userID = cursor.getString(columnIndexUserID);
                CNAssetURI assetURI = new CNAssetURI(userID, assetID);
                String filePath = getCachePathForFile(assetURI);
                currentCacheSize += BBFileUtils.getFileSize(filePath);

            }
            cursor.close();
        }
        return currentCacheSize;
    }

    /**
     * Rows are ordered by user ID. removeEntry is applied to any row whose directory from
     * getCacheDirForFile does not exist.
     */
    private void refreshEntries() {
        if (checkDatabase()) {
            Cursor cursor = mDatabase.query(getCacheTableName(), null, null, null, null, null,
                    "_userID");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int columnIndexUserID = cursor.getColumnIndex(COLUMN_USER_ID);
                int columnIndexAssetID = cursor.getColumnIndex(COLUMN_ASSET_ID);

                String userID = cursor.getString(columnIndexUserID);
                String assetID = cursor.getString(columnIndexAssetID);
                CNAssetURI assetURI = new CNAssetURI(userID, assetID);
                File file = getCacheDirForFile(assetURI);
                if (!file.exists()) {
                    removeEntry(assetURI);
                }
            }
            cursor.close();
        }
    }

    /**
     * The subclass frees cached entries and returns the bytes freed; checkAndPurgeCache treats 0
     * as nothing left to free.
     */
    protected abstract long purgeCache();

    /**
     * Lets other parts of the app keep specific assets out of purging.
     */
    public interface CNCacheManagerClient {
        boolean isPurgeable(CNAssetURI assetURI);
    }

    protected abstract void printCache();

    /**
     * True unless some registered client refuses, and the first refusal stops the scan. With no
     * clients registered, every asset is purgeable.
     */
    protected boolean isAssetPurgeable(CNAssetURI assetURI) {
        boolean isAssetPurgeable = true;
        for (CNCacheManagerClient client : mCacheManagerClients) {
            isAssetPurgeable = client.isPurgeable(assetURI);
            if (!isAssetPurgeable)
                break;
        }
        return isAssetPurgeable;
    }

    /**
     * Clears all cache files in a specific connector
     */
    public void clearCache() {
        // Deletes both disk trees for all users, then empties the table, while the database itself
        // stays open.
        BBFileUtils.deleteFile(getCacheDirRootForFiles());
        BBFileUtils.deleteFile(getCacheDirRootForFolders());
        if (checkDatabase()) {
            mDatabase.delete(getCacheTableName(), null, null);
        }
    }

    /**
     * Clears cache files in a given connector for a specific user
     */
    public void clearCacheForUser(String userID) {
        // Same as clearCache, but scoped to one user's subdirectories and rows.
        BBFileUtils.deleteFile(getCacheDirForFiles(userID));
        BBFileUtils.deleteFile(getCacheDirForFolders(userID));
        if (checkDatabase()) {
            String where_SQL = COLUMN_USER_ID + " = ?";
            String[] userIdArray = {userID};
            int rows = mDatabase.delete(getCacheTableName(), where_SQL, userIdArray);
            CNContext.logit("CNCacheManager:  deleted cache entries for userID " + userID + " " + rows + " deleted");
        }
    }

    /**
     * The size is in bytes and takes effect on the next checkAndPurgeCache. With 0, any positive
     * file size triggers purging.
     */
    public void setCacheLimit(long cacheSize) {
        mCacheSizeLimit = cacheSize;
    }
}
