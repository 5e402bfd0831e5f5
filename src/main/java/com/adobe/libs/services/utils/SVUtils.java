package com.adobe.libs.services.utils;

import android.util.Log;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.buildingblocks.utils.BBThreadUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;
import com.adobe.libs.services.blueheron.SVBlueHeronCacheManager;
import com.adobe.libs.services.config.SVConfig;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class SVUtils {
    private SVUtils() {

    }

    /**
     * Returns basedir for the cloud cache, it is same where app stores the app settings
     *
     * @return base dir for the cloud cache
     */
    public static File getCloudBaseDir() {
        return BBServicesUtils.getCloudCacheBaseDir(SVConfig.getCloudCacheLocationPreference(), SVContext.getInstance().getAppContext());
    }

    /**
     * Returns directory for the cloud cache, i.e. .Skybox.Cache inside the cloud base dir
     *
     * @return directory for the cloud cache
     */
    public static File getCloudCacheDir() {
        File cacheDir = BBServicesUtils.getCloudCacheBaseDir(SVConfig.getCloudCacheLocationPreference(), SVContext.getInstance().getAppContext());
        // Builds on the same base directory returned by getCloudBaseDir.
        return new File(cacheDir, ".Skybox.Cache");
    }

    /**
     * Temp download directory for auto uploads from the RFE
     *
     * @return absolute path of the temp download directory
     */
    public static String getTempDownloadDirForRFEUploads() {
        File cacheDir = BBServicesUtils.getAppPrivateInternalDir(SVContext.getInstance().getAppContext());
        File uploadDir = new File(cacheDir, "auto_upload");
        // Only the path is returned; the directory is not created here.
        return uploadDir.getAbsolutePath();
    }

    // Logging methods

    /**
     * Log anything or everything against a master switch
     *
     * @param logText - the text to be logged
     */
    public static void logit(String logText) {
        // Null text is dropped silently.
        if (SVConstants.SHOW_LOGS_CLOUD && logText != null) {
            Log.d("cloud_debug", logText);
        }
    }

    public static void printHttpRequestHeaders(HttpRequestBase httpRequest) {
        if (SVConstants.SHOW_LOGS_CLOUD) {
            if (httpRequest == null) {
                logit("http request is null");
            } else {
                Header[] headers = httpRequest.getAllHeaders();
                for (int i = 0, size = headers.length; i < size; i++) {
                    logit(headers[i].getName() + " : " + headers[i].getValue());
                }
            }
        }
    }

    public static void printJSON(JSONObject jsonData) {
        if (SVConstants.SHOW_LOGS_CLOUD) {
            if (jsonData == null) {
                logit("\nJSON response\n***************\n null");
            } else {
                try {
                    logit("\nJSON response\n***************\n");
                    // Indented by 4 and logged line by line, so a large response is spread over
                    // many log entries instead of one long message.
                    for (String jsonSnippet : jsonData.toString(4).split("\n")) {
                        logit(jsonSnippet + "\n");
                    }
                } catch (JSONException e) {
                    logit("Invalid JSON being logged !");
                }
            }
        }
    }

    /**
     * Helper method to convert the modified date from NgLib format to to epoch timestamp
     *
     * @param modified - NgLib formatted modified date
     * @return - the epoch timestamp corresponding to that date, 0 if it cannot be parsed
     */
    public static long convertServerDateToEpoch(String modified) {
        // Server dates use a "T" between date and time; it becomes a space to fit the pattern
        // below.
        String s = modified.replace('T', ' ');

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long modifiedTime = 0;
        try {
            // Parses in the device's default time zone and ignores trailing text such as fractions
            // or a zone suffix; a null input throws NullPointerException before this point.
            java.util.Date date = format.parse(s);
            modifiedTime = date.getTime();
        } catch (ParseException e) {
        }
        return modifiedTime;
    }

    public static long getModifiedDateFromCloud(String fileID) {

        long cloudModifiedDate;
        try {
            String modifiedDateStr = (SVBlueHeronAPI.getInstance().executeAPI(SVBlueHeronAPI.API_LIST.GET_ASSETS_ID_METADATA_KEY, fileID, "modified"))
                    .getString("value");
            cloudModifiedDate = convertServerDateToEpoch(modifiedDateStr);
        } catch (Exception e) {
            // Any failure reports the current time, so the cloud copy looks freshly modified; an
            // unparsable date reports 0 instead.
            cloudModifiedDate = System.currentTimeMillis();
        }

        return cloudModifiedDate;
    }

    public static int getLastViewedPageIndexFromCloud(String fileID) {
        // Stays -1 when the request or the parse fails.
        int lastViewedPageIndex = -1;
        try {
            lastViewedPageIndex = (SVBlueHeronAPI.getInstance().executeAPI(SVBlueHeronAPI.API_LIST.GET_ASSETS_ID_METADATA_KEY, fileID, "last_pagenum"))
                    .getInt("value");

        } catch (Exception e) {
            BBLogUtils.logFlow("getLastViewedPageIndexFromCloud failed : " + e);
        }
        return lastViewedPageIndex;
    }


    /**
     * @param assetID - the cloud ID of the file
     * @return - the user specified bookmarks for this file
     * <p>
     * NOTE: This call must be made on the background thread
     * <p>
     * Get the list of user bookmarks from the cloud
     * In case of any errors, the default returned value is an empty string
     */

    public static String getUserBookmarksListFromCloud(String assetID) {
        String userBookmarksList = "";
        JSONObject responseJson = null;
        try {
            responseJson = (SVBlueHeronAPI.getInstance().executeAPI(SVBlueHeronAPI.API_LIST.GET_ASSETS_ID_METADATA_KEY, assetID, "bookmarks"));
            // Only IOException and JSONException are caught; other exceptions reach the caller.
            userBookmarksList = responseJson.getString("value");
        } catch (IOException ex) {
            BBLogUtils.logException("Error while fetching bookmarks from cloud", ex);
        } catch (JSONException ex) {
            BBLogUtils.logException("Error while parsing the json for fetching bookmarks from cloud" + responseJson, ex);
        }
        return userBookmarksList;
    }


    public static String convertToAbsoluteCachedPath(String assetID, String fileName) {
        File cloudCacheRoot = getCloudCacheDir();
        // This layout is what getAssetIDFromCachedPath relies on to recover the asset ID.
        String path = assetID + File.separator + fileName;
        File file = new File(cloudCacheRoot, path);
        return file.getAbsolutePath();
    }

    public static String getAssetIDFromCachedPath(String filePath) {
        String assetID = null;

        if (filePath != null && isFileInCloudCache(filePath)) {
            File file = new File(filePath);
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                // Cached files sit at cacheDir/assetID/fileName, so the immediate parent
                // directory's name is the asset ID.
                assetID = parentDir.getName();
            }
        }
        return assetID;
    }

    public static void updateCachedFile(String docPath, String assetID, long modifiedDate) {
        SVBlueHeronCacheManager.getInstance().updateDoc(docPath, assetID, modifiedDate);
    }


    public static ArrayList<String> getCachedFilesAssetIDs() {
        return SVBlueHeronCacheManager.getInstance().getAssetIDs();
    }


    public static void updateCachedFileLastViewedPageIndex(String assetID, int pageIndex) {
        SVBlueHeronCacheManager.getInstance().updateLastViewedPageIndex(assetID, pageIndex);
    }

    public static int getLastViewedPageIndex(String assetID) {
        return SVBlueHeronCacheManager.getInstance().getLastViewedPageIndex(assetID);
    }

    /**
     * Moves the given file, or every file below the given directory, from srcDirPath to destDirPath
     *
     * @param srcDirPath  : old parent
     * @param destDirPath : new parent
     * @return false if any move failed, else true
     */
    public static boolean renameCloudFile(File cloudFile, String srcDirPath, String destDirPath) {
        boolean successfullyRenamed = true;

        if (BBFileUtils.fileExists(cloudFile)) {

            if (cloudFile.isDirectory()) {

                // A directory that cannot be written, or whose listing fails, is skipped and
                // reported as success.
                if (cloudFile.isDirectory() && cloudFile.canWrite()) {
                    File[] children = cloudFile.listFiles();

                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            successfullyRenamed = renameCloudFile(children[i], srcDirPath, destDirPath);
                            // Stops at the first failed child, so files already moved stay moved
                            // and later ones are not attempted.
                            if (!successfullyRenamed) {
                                return successfullyRenamed;
                            }
                        }
                    } else {
                        return successfullyRenamed;
                    }
                }

            } else {

                String oldFilePath = cloudFile.getAbsolutePath();
                // Files outside srcDirPath are left in place and still count as success.
                if (BBFileUtils.isFilePresentInsideDirectory(cloudFile, new File(srcDirPath))) {

                    // paths are literal text, not regular expressions
                    String newFilePath = oldFilePath.replaceFirst(Pattern.quote(srcDirPath), Matcher.quoteReplacement(destDirPath));

                    File newFile = new File(newFilePath);

                    successfullyRenamed = BBFileUtils.moveFileInternal(cloudFile, newFile, false);
                }

            }
        }

        return successfullyRenamed;
    }

    /**
     * @param uri
     * @return true if https, else false
     */
    public static boolean isHttpsURI(String uri) {
        boolean retVal = false;

        if (uri != null) {
            URL urlObj;
            try {

                urlObj = new URL(uri);
                String urlProtocol = urlObj.getProtocol();

                if (urlProtocol != null) {
                    if ("https".equals(urlProtocol)) {
                        retVal = true;
                    }
                }
            } catch (MalformedURLException ex)
            {
            }
        }

        return retVal;
    }


    public static boolean isFileInCloudCache(String docPath) {
        File file = getCloudCacheDir();
        return BBFileUtils.isFilePresentInsideDirectory(docPath, file);
    }

    private static boolean isPathInsideDirectory(File file, File dir) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling from matching by prefix: "/data/cache2/f.pdf"
        // must not count as inside "/data/cache".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    public static String getDisplayNameForLocale(String localeIdentifier) {
        // format is en-US which is invalid for locale object
        // convert it to "en", "US" format
        String[] localeParts = localeIdentifier.split("-");
        // The identifier must contain a hyphen; "en" alone throws ArrayIndexOutOfBoundsException.
        Locale localeObj = new Locale(localeParts[0], localeParts[1]);
        // The name is given in the locale's own language, so "de-DE" yields a German name.
        return localeObj.getDisplayName(localeObj);
    }

    public static boolean showUploadOption(String[] fileList) {
        boolean showUploadOption = true;

        // Show upload option only if at most one file is selected
        if (fileList.length > 1) {
            showUploadOption = false;
        } else {
            // No upload option for a null file path or a file that is already in the cloud cache
            for (String fileName : fileList) {
                if (fileName == null || isFileInCloudCache(fileName)) {
                    showUploadOption = false;
                    break;
                }
            }
        }

        return showUploadOption;
    }

    public static boolean showExportOption(String[] fileList) {
        boolean singlePDFFileSelected = true;

        // Show export option only if at most one file is selected and it is a PDF

        if (fileList.length > 1) {
            singlePDFFileSelected = false;
        } else {
            for (String fileName : fileList) {
                if (fileName == null || !BBFileUtils.isPDF(fileName)) {
                    singlePDFFileSelected = false;
                    break;
                }
            }
        }

        return singlePDFFileSelected;
    }

    public static boolean showCreateOption(String[] fileList) {
        boolean singleNonPDFFileSelected = true;

        // Show Create option only if at most one file is selected and it is not a PDF

        if (fileList.length > 1) {
            singleNonPDFFileSelected = false;
        } else {
            for (String fileName : fileList) {
                if (fileName == null || BBFileUtils.isPDF(fileName)) {

                    singleNonPDFFileSelected = false;
                    break;
                }
            }
        }

        return singleNonPDFFileSelected;
    }

    public static void updateSubscriptionStatus() throws IOException {
        // NOTE: This call is a potentially expensive call and must NOT be executed on the main thread
        if (SVConfig.PRE_RC_ONLY && BBThreadUtils.isUIThread()) {
            // The Error is thrown even when assertions are disabled, so the thread check only
            // depends on PRE_RC_ONLY.
            assert false;
            throw new Error("update subscription status: called on the main thread");
        }

        // A signed-out user makes no request and keeps the current account details.
        if(SVServicesAccount.getInstance().isSignedIn()) {
            JSONObject responseJSON = SVCreatePDFAPI.getInstance().executeAPI(SVCreatePDFAPI.CPDF_API_LIST.GET_USERS_ME);
            SVServicesAccount.getInstance().updateUserAccountDetails(responseJSON);
        }
    }

    public static void updateEncryptionKeyStatus() throws IOException {
        JSONObject responseJSON = SVCreatePDFAPI.getInstance().executeAPI(SVCreatePDFAPI.CPDF_API_LIST.GET_USERS_ME_STORAGE_DC);
        SVServicesAccount.getInstance().updateEncryptionKeyStatus(responseJSON);
    }

    /**
     * @param assetID - the cloud ID of the file
     * @throws SocketTimeoutException
     * <p>
     * <p>
     * NOTE: This call must be made on the background thread
     * <p>
     * Updates the last access time for the file specified by assetID to server
     * Network errors are only logged
     */
    public static void updateLastAccessForAsset(String assetID) throws SocketTimeoutException, IOException, JSONException {

        // NOTE: This call is a potentially expensive call and must NOT be executed on the main thread
        if (SVConfig.PRE_RC_ONLY && BBThreadUtils.isUIThread()) {
            // The Error is thrown even when assertions are disabled, so the thread check only
            // depends on PRE_RC_ONLY.
            assert false;
            throw new java.lang.Error("update last access: called in the main thread");
        }
        try {
            HttpRequestBase request = SVBlueHeronAPI.getInstance().getHttpRequest(SVBlueHeronAPI.API_LIST.PUT_ASSETS_ID_METADATA_KEY, assetID,
                    "last_access");

            JSONObject requestBodyJson = new JSONObject();

            requestBodyJson.put("value", -1);
            StringEntity entity = new StringEntity(requestBodyJson.toString(), "UTF-8");

            // add the request body - the JSON contents
            ((HttpPut) request).setEntity(entity);

            SVCloudNetworkManager.getHttpMethodResponse(request, SVConstants.HTTP_METHOD_TYPE.PUT);
        } catch (IOException e) {
            BBLogUtils.logFlow("updateLastAccessForAsset failed :" + e);
        }

    }

    /**
     * Marks the asset as rooted on the server and renames the cached file if the server renamed it
     *
     * @param assetID : asset to promote
     * @return the new name given by the server, or null
     * @throws SocketTimeoutException
     * @throws IOException
     * @throws JSONException
     */
    public static String promoteAsset(String assetID) throws SocketTimeoutException, IOException, JSONException {

        // NOTE: This call is a potentially expensive call and must NOT be executed on the main thread
        if (SVConfig.PRE_RC_ONLY && BBThreadUtils.isUIThread()) {
            // The Error is thrown even when assertions are disabled, so the thread check only
            // depends on PRE_RC_ONLY.
            assert false;
            throw new java.lang.Error("promoteAsset: called in the main thread");
        }

        String renamedTo = null;
        try {
            HttpRequestBase request = SVBlueHeronAPI.getInstance().getHttpRequest(SVBlueHeronAPI.API_LIST.PUT_ROOTED, assetID);

            JSONObject json = new JSONObject();
            json.put("rooted", true);

            String requestBody = json.toString();

            StringEntity entity = new StringEntity(requestBody, "UTF-8");

            // add the request body - the JSON contents
            ((HttpPut) request).setEntity(entity);

            JSONObject jsonResponse = SVCloudNetworkManager.executeHttpRequest(request, SVConstants.HTTP_METHOD_TYPE.PUT);
            if (jsonResponse != null) {
                // A missing or non-string "renamed_to" lands in the empty catch, leaving renamedTo
                // null, and the rooted status below is still updated.
                try {
                    renamedTo = jsonResponse.getString("renamed_to");
                    if (renamedTo != null) {
                        String originalFilePath = SVBlueHeronCacheManager.getInstance().getFilePath(assetID);
                        String newFilePath = convertToAbsoluteCachedPath(assetID, renamedTo);

                        // Canonical paths resolve ".." segments and symbolic links, so a
                        // server-supplied name such as "../x.pdf" is caught here and the rename is
                        // skipped; an IOException from this check skips the rooted-status update
                        // below.
                        if (isPathInsideDirectory(new File(newFilePath), getCloudCacheDir())) {
                            BBFileUtils.renameFile(originalFilePath, newFilePath);
                            SVBlueHeronCacheManager.getInstance().renameAssetCacheEntryWithAssetID(assetID, false, originalFilePath, newFilePath);
                        } else {
                            BBLogUtils.logFlow("promoteAsset: renamed_to resolves outside the cloud cache");
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // update the root status of the file in cache
            SVBlueHeronCacheManager.getInstance().updateRootedStatus(assetID, true);

        } catch (IOException e) {
            BBLogUtils.logFlow("promoteAsset failed " + e);
        }
        return renamedTo;
    }
}
