/*
 * Fetches the signed-in user's recently accessed cloud PDF files in a background task and hands
 * them to a completion handler. onPreExecute admits a run only when three things hold: the network
 * is up, no other fetch is in flight, and a server-imposed retry window has passed. The in-flight
 * state is a static flag shared by all instances, and the retry window is stored in shared
 * preferences. doInBackground posts one search request and turns each result into a RecentEntry.
 * While doing so it copies the modified date, last page, bookmarks and rooted status into
 * SVBlueHeronCacheManager, then calls the handler. A 503 reply records the next allowed time,
 * which canPerformSearch reads on later runs, and onPostExecute clears the in-flight flag.
 */
package com.adobe.libs.services.blueheron;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SVFetchRecentsFileList extends BBAsyncTask<Void, Void, Void>
{
    /**
     * Static, so it is shared by every instance. It is set in onPreExecute when a fetch is
     * admitted and cleared in onPostExecute, so a second task started while it is set cancels
     * itself.
     */
    private static boolean sFetchRequestAlreadyInProgress = false;

    // Retry after value sent by server
    private static final String SEARCH_RETRY_AFTER_KEY = "SearchRetryAfterKey";
    // when we don't get any retry after value, keep a default one.
    private static final int DEFAULT_RETRY_AFTER_VALUE = 70;

    /**
     * Name of the private preferences file; the shown code stores only the retry-after expiry time
     * here, written on a 503 and read by canPerformSearch.
     */
    private static final String FETCH_RECENTS_PREFERENCES = "com.adobe.reader.libs.services.blueheron.SVFetchRecentsFileList.shared_prefs";

    /**
     * Maximum number of results asked for; this single page is the only one requested, with no
     * follow-up request for more.
     */
    private static final int FETCH_PAGE_SIZE = 50;

    /**
     * Called from doInBackground, so on the worker thread rather than in onPostExecute. It is not
     * called at all when the response body is null or the request throws.
     */
    public interface SVFetchRecentFileListCompletionHandler
    {
        void completion(ArrayList<RecentEntry> recentEntries);
    }

    /**
     * Represents one recent entry - a file id, name and its respective source
     */
    public static class RecentEntry
    {
        public final String mName;
        public final String mFileID;
        public final String mSource;
        public final long mSize;
        /**
         * Raw server strings, kept unparsed; the modified string is also converted to epoch time
         * for the cache, but only the string is stored here.
         */
        public final String mLastAccess;
        public final String mModifiedDate;
        public final boolean mIsRooted;

        /**
         * Private, so entries are built only by doInBackground, from a search hit that had all
         * required fields.
         */
        private RecentEntry(String name, String fileID, String lastAccess, String modifiedDate, long size, String source, boolean isRooted)
        {
            mName = name;
            mFileID = fileID;
            mSource = source;
            mLastAccess = lastAccess;
            mModifiedDate = modifiedDate;
            mSize = size;
            mIsRooted = isRooted;
        }
    }

    /**
     * May be null; doInBackground then still updates the cache but delivers nothing.
     */
    private SVFetchRecentFileListCompletionHandler mHandler = null;

    public SVFetchRecentsFileList(SVFetchRecentFileListCompletionHandler handler)
    {
        super();
        mHandler = handler;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Check whether internet is available
        if (!BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext()) || sFetchRequestAlreadyInProgress || !canPerformSearch())
        {
            // Cancels when offline, when another fetch holds the in-flight flag, or when the retry
            // window has not expired. The flag is left untouched so the running fetch keeps
            // ownership of it.
            cancel(true);
        }
        else
        {
            // Claims the shared flag; only onPostExecute clears it.
            sFetchRequestAlreadyInProgress = true;
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        SVBlueHeronCacheManager.getInstance().printCloudCache();

        // Guards the request against a cancel issued in onPreExecute.
        boolean isCancelled = isCancelled();
        try
        {
            if (!isCancelled)
            {
                HttpRequestBase searchRequestHttpPost = SVBlueHeronAPI.getInstance().getHttpRequest(SVBlueHeronAPI.API_LIST.POST_SEARCH);

                // Queries for file objects with PDF content type whose last_access is greater than
                // the given literal, sorted on last_access and capped at FETCH_PAGE_SIZE; with a
                // page size of 50 the body contains "pagesize": 50.
                String searchQuery = "{" +
                        "\"q\" : {\"object_type\":\"" + "file" + "\", " +
                            "\"last_access\":{\"$gt\":" + 0 + "}, " +
                            "\"content_type\":\"" + "application/pdf" + "\"}, " +
                        "\"pagesize\": " + FETCH_PAGE_SIZE + ", " +
                        "\"sort\":{\"last_access\":" + 0 + "}" +
                        "}";


                BBLogUtils.logFlow("SVFetchRecentsFileList: " + searchQuery);

                JSONObject finalObj = new JSONObject(searchQuery);

                // Names the metadata fields the server should return for each hit; the parsing
                // below reads all eight.
                JSONArray metadata = new JSONArray();
                metadata.put("last_access");
                metadata.put("name");
                metadata.put("source");
                metadata.put("size");
                metadata.put("modified");
                metadata.put("last_pagenum");
                metadata.put("bookmarks");
                metadata.put("parent_id");

                finalObj.put("metadata", metadata);

                // Restricts the search to the connector sources listed by
                // SVBlueHeronConnectorAccountManager.
                JSONArray sourcesArray = new JSONArray(SVBlueHeronConnectorAccountManager.getInstance().getBlueHeronConnectorsNameList());
                finalObj.put("sources", sourcesArray);

                // Serialises the finished query as UTF-8 and attaches it as the POST body.
                StringEntity requestEntity = new StringEntity(finalObj.toString(), "UTF-8");
                ((HttpPost) searchRequestHttpPost).setEntity(requestEntity);

                // An IOException thrown here is inspected in the catch below for a 503 status and
                // a Retry-After value.
                HttpResponse response = SVCloudNetworkManager.getHttpMethodResponse(searchRequestHttpPost, SVConstants.HTTP_METHOD_TYPE.POST);

                JSONObject jsonResponse = BBServicesUtils.getResponseBodyJson(response);

                BBLogUtils.logFlow("SVFetchRecentsFileList: the recents list returned is ");
                BBServicesUtils.printJSON(jsonResponse);

                // With a null body nothing is parsed and the handler is not called.
                if (jsonResponse != null)
                {
                    // Starts empty, so a missing results key yields an empty list, which is still
                    // delivered to the handler.
                    JSONArray results = new JSONArray();
                    try
                    {
                        results = jsonResponse.getJSONArray("results");
                    }
                    catch (JSONException e)
                    {
                        BBLogUtils.logException("SVFetchRecentsFileList:onPostExecute", e);
                    }

                    ArrayList<RecentEntry> recentCloudEntries = new ArrayList<RecentEntry>();
                    int len = results.length();
                    // Stops as soon as the account is signed out mid-loop; entries collected so
                    // far are still passed to the handler.
                    for (int i = 0; i < len && SVServicesAccount.getInstance().isSignedIn(); i++)
                    {
                        try
                        {
                            JSONObject file = results.getJSONObject(i);

                            // Each of these seven keys is required: a missing one throws
                            // JSONException, which skips only this entry and is logged below.
                            String name = file.getString("name");
                            String fileID = file.getString("id");
                            String parentID = file.getString("parent_id");
                            String last_access = file.getString("last_access");

                            String modifiedDate = file.getString("modified");
                            String source = file.getString("source");
                            long size = file.getLong("size");
                            // The server date is converted to epoch so it can be compared with the
                            // cached value; the cache is written only when the two differ.
                            long currentModifiedTimeOnServer = SVUtils.convertServerDateToEpoch(modifiedDate);
                            long currentModifiedTimeInCache =
                                    SVBlueHeronCacheManager.getInstance().getCloudModifiedDate(fileID);

                            // sync up modified date from server to cache
                            if(currentModifiedTimeOnServer != currentModifiedTimeInCache)
                            {
                                SVBlueHeronCacheManager.getInstance().updateModifiedDate(fileID, currentModifiedTimeOnServer);
                            }

                            try
                            {
                                // last_pagenum and bookmarks are optional: if either is missing
                                // the exception is swallowed and the entry is still added.
                                int lastPageIndex = file.getInt("last_pagenum");
                                SVUtils.updateCachedFileLastViewedPageIndex(fileID,lastPageIndex);
                            }
                            catch (JSONException e)
                            {

                            }

                            try
                            {
                                String userBookmarksList = file.getString("bookmarks");
                                SVBlueHeronCacheManager.getInstance().updateCachedFileBookmarksList(fileID, userBookmarksList);
                            }
                            catch (JSONException e)
                            {

                            }

                            // rooting : a file is rooted unless its parent is the auto-upload folder.
                            boolean isRooted;
                            // equalsIgnoreCase returns false for a null argument, so when there is
                            // no auto-upload folder ID every file counts as rooted.
                            if (!parentID.equalsIgnoreCase(SVServicesAccount.getInstance().getAutoUploadFolderID()))
                                isRooted = true;
                            else
                                isRooted = false;

                            // Rooted status is written to the cache for every entry, unlike the
                            // modified date, which is written only on change.
                            SVBlueHeronCacheManager.getInstance().updateRootedStatus(fileID, isRooted);

                            recentCloudEntries.add(new RecentEntry(name, fileID, last_access, modifiedDate, size, source,
                                    isRooted));
                        }
                        catch (JSONException e)
                        {
                            BBLogUtils.logException("SVFetchRecentsFileList:onPostExecute", e);
                        }
                    }

                    if (mHandler != null)
                    {
                        mHandler.completion(recentCloudEntries);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Only a 503 is handled specially; any other IOException is just logged, and the
            // handler is not called.
            int statusCode = SVCloudNetworkManager.getStatusCodeFromException(e);

            if(statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE)
            {
                String retryAfterStr = SVCloudNetworkManager.getValueForNameFromException(e, "Retry-After_");

                // Seconds to wait: the header value if it parses as an integer, else 70. For
                // example, Retry-After 120 at time T stores T + 120000 ms.
                int retryAfter = DEFAULT_RETRY_AFTER_VALUE;
                if(retryAfterStr != null)
                {
                    try
                    {
                        retryAfter = Integer.parseInt(retryAfterStr);
                    }
                    catch (NumberFormatException ex)
                    {
                        BBLogUtils.logException("SVFetchRecentsFileList: error fomatting retry after value", ex);
                    }
                }

                long currentTime = new Date().getTime();

                long expiresIn = currentTime + ( retryAfter * 1000);

                // apply writes asynchronously; canPerformSearch then refuses new fetches until the
                // stored time has passed.
                SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(FETCH_RECENTS_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(SEARCH_RETRY_AFTER_KEY, expiresIn);
                editor.apply();

            }
            else
            {
                BBLogUtils.logException("SVFetchRecentsFileList doInBackground", e);
            }
        }
        catch (Exception e)
        {
            // Other failures, including JSON errors while building the query, are logged, and no
            // handler call is made.
            BBLogUtils.logException("SVFetchRecentsFileList doInBackground", e);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // Releases the shared flag so the next task can be admitted.
        sFetchRequestAlreadyInProgress = false;
    }

    private static boolean canPerformSearch()
    {
        boolean canSearch = false;

        //fetch the preferences where the retry after value is stored
        SharedPreferences prefs = SVContext.getInstance().getAppContext().getSharedPreferences(FETCH_RECENTS_PREFERENCES, Context.MODE_PRIVATE);

        // Current time in GMT
        long currentTime = new Date().getTime();
        // The default of -1 means no retry window was ever stored, so any current time passes.
        long expiresIn = prefs.getLong(SEARCH_RETRY_AFTER_KEY, -1);

        // The comparison is strict, so a stored expiry of T + 120000 blocks fetches up to and
        // including that instant.
        if(currentTime > expiresIn)
        {
            canSearch = true;
        }

        return canSearch;
    }
}
