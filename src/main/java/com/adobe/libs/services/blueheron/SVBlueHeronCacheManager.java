/*
 * Keeps one JSON string per asset id in a private preferences file. Each reader parses the stored
 * string again. Each update reads the entry, changes one key and writes the whole string back with
 * apply. Because updateDoc alone creates entries, the other setters do nothing for an asset that
 * is not yet recorded. The mutating methods are synchronized on the single instance, so one
 * read-change-write cannot interleave with another.
 */
package com.adobe.libs.services.blueheron;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The persistent index of the cloud files held in the cloud cache: one entry per asset id with
 * its cached path, modified date, last viewed page, bookmarks and rooted state. Only updateDoc
 * adds an entry; the other updates change entries that exist.
 */
public class SVBlueHeronCacheManager
{
    private static final String CACHE_PREFERENCES = "com.adobe.libs.services.blueheron.SVBlueHeronCacheManager";
    private static final String PATH_KEY = "path";
    private static final String MODIFIED_KEY = "modified";
    private static final String LAST_PAGE_KEY = "last_pagenum";
    private static final String BOOKMARKS_KEY = "bookmarks";
    private static final String ROOTED_KEY = "rooted";

    private static SVBlueHeronCacheManager sInstance;

    public static synchronized SVBlueHeronCacheManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SVBlueHeronCacheManager();
        }
        return sInstance;
    }

    private SVBlueHeronCacheManager()
    {
    }

    private SharedPreferences getPreferences()
    {
        return SVContext.getInstance().getAppContext().getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private synchronized JSONObject getEntry(String assetID)
    {
        // A null id reads as no entry instead of being passed to the preferences.
        String entry = assetID != null ? getPreferences().getString(assetID, null) : null;
        try
        {
            return entry != null ? new JSONObject(entry) : null;
        }
        catch (JSONException e)
        {
            // An entry that does not parse counts as absent; updateDoc would then replace it with
            // a fresh object.
            return null;
        }
    }

    private synchronized void updateEntry(String assetID, String key, Object value)
    {
        // Nothing is written when the asset has no entry or its entry does not parse.
        JSONObject entry = getEntry(assetID);
        if (entry != null)
        {
            try
            {
                entry.put(key, value);
                getPreferences().edit().putString(assetID, entry.toString()).apply();
            }
            catch (JSONException e)
            {
                SVUtils.logit("SVBlueHeronCacheManager: cannot update " + key + " of " + assetID);
            }
        }
    }

    /**
     * Records the cached copy of an asset; the page, bookmarks and rooted state of an earlier entry stay.
     */
    public synchronized void updateDoc(String docPath, String assetID, long modifiedDate)
    {
        JSONObject entry = getEntry(assetID);
        try
        {
            if (entry == null)
            {
                entry = new JSONObject();
            }
            entry.put(PATH_KEY, docPath);
            // Stored as a long, which getCloudModifiedDate reads back with optLong.
            entry.put(MODIFIED_KEY, modifiedDate);
            getPreferences().edit().putString(assetID, entry.toString()).apply();
        }
        catch (JSONException e)
        {
            SVUtils.logit("SVBlueHeronCacheManager: cannot add " + assetID);
        }
    }

    public synchronized ArrayList<String> getAssetIDs()
    {
        // The preferences file holds only entries, so its keys are exactly the asset ids; the list
        // is a copy.
        return new ArrayList<>(getPreferences().getAll().keySet());
    }

    public String getFilePath(String assetID)
    {
        JSONObject entry = getEntry(assetID);
        // With a null fallback, an entry that has no path also gives null.
        return entry != null ? entry.optString(PATH_KEY, null) : null;
    }

    /**
     * -1 when the asset is not cached.
     */
    public long getCloudModifiedDate(String assetID)
    {
        JSONObject entry = getEntry(assetID);
        return entry != null ? entry.optLong(MODIFIED_KEY, -1) : -1;
    }

    public void updateModifiedDate(String assetID, long modifiedDate)
    {
        updateEntry(assetID, MODIFIED_KEY, modifiedDate);
    }

    /**
     * -1 when no page is known.
     */
    public int getLastViewedPageIndex(String assetID)
    {
        JSONObject entry = getEntry(assetID);
        // An entry made by updateDoc has no page until updateLastViewedPageIndex sets one, so it
        // reads -1 as well.
        return entry != null ? entry.optInt(LAST_PAGE_KEY, -1) : -1;
    }

    public void updateLastViewedPageIndex(String assetID, int pageIndex)
    {
        updateEntry(assetID, LAST_PAGE_KEY, pageIndex);
    }

    public void updateCachedFileBookmarksList(String assetID, String bookmarksList)
    {
        updateEntry(assetID, BOOKMARKS_KEY, bookmarksList);
    }

    public void updateRootedStatus(String assetID, boolean isRooted)
    {
        updateEntry(assetID, ROOTED_KEY, isRooted);
    }

    /**
     * Points the cached path of the asset at its new name; for a folder every entry under the
     * old folder moves with it.
     */
    public synchronized void renameAssetCacheEntryWithAssetID(String assetID, boolean isDirectory, String oldPath, String newPath)
    {
        if (!isDirectory)
        {
            updateEntry(assetID, PATH_KEY, newPath);
            return;
        }
        // The separator is appended so that a sibling is not matched: renaming /a/b must not touch
        // /a/bc/x.pdf.
        String oldPrefix = oldPath.endsWith(File.separator) ? oldPath : oldPath + File.separator;
        // getAssetIDs returns a copy of the keys, so entries can be rewritten during the loop.
        for (String id : getAssetIDs())
        {
            String path = getFilePath(id);
            if (path != null && path.startsWith(oldPrefix))
            {
                // The part after the old folder is joined to the new path, e.g. /a/b/c.pdf with
                // oldPath /a/b and newPath /a/x becomes /a/x/c.pdf.
                updateEntry(id, PATH_KEY, new File(newPath, path.substring(oldPrefix.length())).getPath());
            }
        }
    }

    public synchronized void removeAll()
    {
        // Drops every entry at once, together with its page, bookmarks and rooted state.
        getPreferences().edit().clear().apply();
    }

    public void printCloudCache()
    {
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet())
        {
            SVUtils.logit("cloud cache: " + entry.getKey() + " " + entry.getValue());
        }
    }
}
