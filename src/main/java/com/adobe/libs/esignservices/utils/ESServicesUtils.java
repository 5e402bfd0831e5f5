/*
 * Static helpers shared by the e-sign network code: debug logging to logcat and to a text file,
 * reading the status code and JSON fields from a Volley error, server date parsing, connectivity
 * checks, the common retry policy and MIME lookup by extension. Each error helper reparses the
 * error's response body through getErrorBody, so calling several of them on one error parses it
 * several times. Logging needs ESConfig to allow it and ESContext to hold an app context.
 */
package com.adobe.libs.esignservices.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.adobe.libs.buildingblocks.utils.BBRunTimePermissionsUtils;
import com.adobe.libs.esignservices.ESConfig;
import com.adobe.libs.esignservices.ESContext;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ESServicesUtils
{
    /**
     * Result of getAvailableNetworkType; a connected network that is neither mobile nor Wi-Fi is
     * also reported as NO_NETWORK.
     */
    public static enum NETWORK_AVAILABILITY_STATUS
    {
        NO_NETWORK, DATA_PLAN, WIFI
    }


    private static final String LOG_TAG = "esign_cloud_debug";

    private static MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * The default socket timeout in milliseconds
     */
    private static final int DEFAULT_TIMEOUT_MS = 1000 * 120;

    /**
     * The default number of retries
     */
    private static final int DEFAULT_MAX_RETRIES = 1;

    /**
     * The default backoff multiplier
     */
    private static final float DEFAULT_BACKOFF_MULT = 1f;

    /** Log function
     *
     * @param  logText text to log
     */
    public static void logit(String logText)
    {
        if (ESConfig.showLogs())
        {
            // Logcat gets a timestamp, while the file below receives only the bare text.
            Log.d(LOG_TAG, "At time:" + new Date(System.currentTimeMillis()).toString() + " " + logText);
            dumpLogsInTextFile(logText);
        }
    }

    private static void dumpLogsInTextFile(String text)
    {
        // The file is in the app's internal files directory, yet lines are appended only while the
        // WRITE_EXTERNAL_STORAGE check passes.
        File logtextStorage = ESContext.getInstance().getAppContext().getFilesDir();
        if (logtextStorage != null
                && BBRunTimePermissionsUtils.checkPermissions(ESContext.getInstance().getAppContext(),
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }))
        {
            // The file is only appended to, never cleared, so it grows with every logged line.
            File logFile = new File(logtextStorage, "ESignLogs.txt");
            if (!logFile.exists())
            {
                try
                {
                    logFile.createNewFile();
                }
                catch (IOException e)
                {
                    Log.d(LOG_TAG, "Failed to write logs to textfile");
                }
            }
            try
            {
                // Append mode; if createNewFile failed above, FileWriter still tries to create the
                // file itself.
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(text);
                buf.newLine();
                buf.close();
            }
            catch (IOException e)
            {
                Log.d(LOG_TAG, "Failed to write logs to textfile");
            }
        }
    }
    /**
     **  This returns the details about the error in String form
     */
    public static String getErrorDetails(VolleyError error)
    {
        JSONObject errorBody = getErrorBody(error);

        // Example: a 401 with body {"code":"INVALID_ACCESS_TOKEN"} gives StatusCode:401 followed
        // by that JSON; an error without a response gives StatusCode:0 with the exception message,
        // or with unknown error when that message is null or empty.
        int statusCode = getStatusCodeFromError(error);
        String errorDetails = null;
        if (errorBody != null)
        {
            errorDetails = errorBody.toString();
        }
        else
        {
            errorDetails = error.getMessage();
        }

        if(TextUtils.isEmpty(errorDetails))
        {
            errorDetails = "unknown error";
        }

        return "StatusCode:" + statusCode + " " + errorDetails;
    }

    /**
     **  This returns the statuscode from network exception
     */
    public static int getStatusCodeFromError(VolleyError error)
    {
        // 0 means the error carries no network response.
        int statusCode = 0;
        if (error.networkResponse != null)
        {
            statusCode = error.networkResponse.statusCode;
        }
        return statusCode;
    }

    /**
     **  This returns the 'code' attribute from the response json
     */
    public static String getErrorCode(VolleyError error)
    {
        JSONObject errorBody = getErrorBody(error);
        String errorCode = null;
        if (errorBody != null)
        {
            try
            {
                // getString throws when "code" is missing, so null is returned after logging; a
                // non-string value is returned as its string form.
                errorCode = errorBody.getString("code");
            }
            catch (JSONException je)
            {
                logit("Failed to retrieve code from errorbody: " + errorBody + " with exception: " + je.getMessage());
            }
        }
        return errorCode;
    }

    /**
     **  This returns the 'message' attribute from the response json
     */
    public static String getErrorMessage(VolleyError error)
    {
        JSONObject errorBody = getErrorBody(error);
        String errorMessage = null;
        if (errorBody != null)
        {
            try
            {
                // Same rule as getErrorCode: missing "message" gives null.
                errorMessage = errorBody.getString("message");
            }
            catch (JSONException je)
            {
                logit("Failed to retrieve message from errorbody: " + errorBody + " with exception: " + je.getMessage());
            }
        }
        return errorMessage;
    }

    /**
     **  This returns the 'updatedOn' attribute from the response json
     */
    public static String getUpdatedOnAttribute(VolleyError error)
    {
        JSONObject errorBody = getErrorBody(error);
        String updatedOn = null;
        if (errorBody != null)
        {
            try
            {
                // Missing "updatedOn" gives null, after logging.
                updatedOn = errorBody.getString("updatedOn");
            }
            catch (JSONException je)
            {
                logit("Failed to retrieve updatedOn from errorbody: " + errorBody + " with exception: " + je.getMessage());
            }
        }
        return updatedOn;
    }

    /**
     **  This returns the errorbody from network exception
     **
     **  @param  error - the error received
     **  @return error body as JSON, or null
     */
    private static JSONObject getErrorBody(VolleyError error)
    {
        // Stays null when there is no response; Response.error leaves result null as well, so an
        // unsupported charset or a body that is not a JSON object also yields null.
        Response<JSONObject> errorResponse = null;
        NetworkResponse response = error.networkResponse;
        if (response != null)
        {
            try
            {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                errorResponse
                = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e)
            {
                errorResponse = Response.error(new ParseError(e));
            }
            catch (JSONException je)
            {
                errorResponse = Response.error(new ParseError(je));
            }
        }
        return (errorResponse != null) ? errorResponse.result : null;
    }

    /** Function to convert server datetime format to epoch time in milliseconds
     *
     *  @param  modified Date modified in server datetimeformat
     *  @return Epoch time in milliseconds
     */
    public static long convertServerDateToEpoch(String modified)
    {
        // Z accepts offsets such as +0530, but a literal Z or +05:30 fails to parse and yields 0.
        SimpleDateFormat dfModified = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // 0 is returned for null or unparsable input, which cannot be told apart from the epoch
        // itself.
        long modifiedTime = 0;
        try
        {
            Date date = (modified != null) ? dfModified.parse(modified) : null;
            modifiedTime = (date != null) ? date.getTime() : 0;
        }
        catch (ParseException e)
        {
        }
        return modifiedTime;
    }

    /**
     **  Static method to determine network type
     */
    public static NETWORK_AVAILABILITY_STATUS getAvailableNetworkType(Context context)
    {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
        {
            // Types other than mobile and Wi-Fi, such as Ethernet, fall through to NO_NETWORK.
            int type = activeNetwork.getType();
            if(type == ConnectivityManager.TYPE_MOBILE)
            {
                return NETWORK_AVAILABILITY_STATUS.DATA_PLAN; //Mobile data
            }
            else if (type == ConnectivityManager.TYPE_WIFI)
            {
                return NETWORK_AVAILABILITY_STATUS.WIFI; //WIFI
            }
        }

        return NETWORK_AVAILABILITY_STATUS.NO_NETWORK; // No network available
    }

    public static boolean isNetworkAvailable(Context context)
    {
        boolean result = getAvailableNetworkType(context) != NETWORK_AVAILABILITY_STATUS.NO_NETWORK;
        return result;
    }

    /**
     * Get the default retry policy
     */
    public static DefaultRetryPolicy getDefaultRetryPolicy()
    {
        return new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    public static String getMimeTypeForFile(String path)
    {
        // Returns "" when the path is null or has no dot, but null when MimeTypeMap does not know
        // the extension, so callers must handle both.
        String mimeType = "";
        int index = -1;
        if (path != null && (index = path.lastIndexOf('.')) >= 0)
        {
            // Everything after the last dot, lowercased: /sdcard/Scan.PDF gives pdf; for
            // /a.b/file, with no dot in the file name, it gives b/file.
            String extension = path.substring(index + 1).toLowerCase();
            mimeType = sMimeTypeMap.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

}
