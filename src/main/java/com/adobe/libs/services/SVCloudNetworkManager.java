/*
 * Sends GET, POST, PUT or DELETE requests through a thread-safe HTTP client with a fixed
 * connection timeout and a configurable socket timeout. Any status of 300 or more becomes an
 * IOException whose message packs the status, the server error code and any Retry-After value into
 * comma-separated "Name_value" pairs. The static getters parse those pairs back out, so callers
 * can branch on status or error code after catching. Error statuses also update the shared account
 * singleton, and the token helpers return cached access and download tokens, refreshing or
 * fetching them when absent.
 */
package com.adobe.libs.services;

import android.text.TextUtils;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class SVCloudNetworkManager {

    /**
     * Connection timeout of 40 seconds, used for every request regardless of the caller's timeout.
     */
    private static final int CONNECTION_TIMEOUT = 40 * 1000;
    /**
     * Default socket (read) timeout of 120 seconds, used when the caller passes -1.
     */
    private static final int SOCKET_TIMEOUT = 120 * 1000;

    /**
     * Error statuses throw inside getHttpMethodResponse, so the body is parsed to JSON only for
     * statuses below 300.
     */
    public static JSONObject executeHttpRequest(HttpRequestBase httpRequest,
                                                SVConstants.HTTP_METHOD_TYPE methodType) throws IOException {
        HttpResponse response = getHttpMethodResponse(httpRequest, methodType);
        JSONObject jsonResponse = BBServicesUtils.getResponseBodyJson(response);
        return jsonResponse;
    }

    /**
     * Same as the two-argument form, but with a caller-chosen socket timeout in milliseconds.
     */
    public static JSONObject executeHttpRequest(HttpRequestBase httpRequest,
                                                SVConstants.HTTP_METHOD_TYPE methodType, int timeout) throws IOException {
        HttpResponse response = getHttpMethodResponse(httpRequest, methodType, timeout);
        JSONObject jsonResponse = BBServicesUtils.getResponseBodyJson(response);
        return jsonResponse;
    }

    public static HttpResponse getHttpMethodResponse(HttpRequestBase httpRequest,
                                                     SVConstants.HTTP_METHOD_TYPE methodType) throws IOException, SocketTimeoutException {
        return getHttpMethodResponse(httpRequest, methodType, -1);
    }

    public static HttpResponse getHttpMethodResponse(HttpRequestBase httpRequest,
                                                     SVConstants.HTTP_METHOD_TYPE methodType, int timeout) throws IOException, SocketTimeoutException {
        SVUtils.logit("HttpRequest : " + httpRequest.getRequestLine().getMethod() + " | "
                + httpRequest.getRequestLine().getUri());
        HttpClient httpclient;
        BasicHttpParams params = new BasicHttpParams();
        // -1 is the sentinel for the default; any other value is used as-is, and 0 means an
        // infinite read timeout in HttpConnectionParams.
        if (timeout != -1) {
            HttpConnectionParams.setSoTimeout(params, timeout);
        } else {
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        }
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        httpclient = BBNetworkUtils.getThreadSafeHttpClient(params);

        HttpContext httpContext = new BasicHttpContext();
        HttpResponse response = null;
        // The cast must match methodType, so an HttpPost passed with GET throws
        // ClassCastException; a method type outside these four leaves response null, which the
        // check below turns into an IOException.
        switch (methodType) {
            case GET:
                response = httpclient.execute((HttpGet) httpRequest, httpContext);
                break;
            case POST:
                response = httpclient.execute((HttpPost) httpRequest, httpContext);
                break;
            case PUT:
                response = httpclient.execute((HttpPut) httpRequest, httpContext);
                break;
            case DELETE:
                response = httpclient.execute((HttpDelete) httpRequest, httpContext);
                break;
        }

        if (response == null || response.getStatusLine() == null) {
            throw new IOException("Invalid http response !");
        }
        // Redirects count as failures too: for example a 404 becomes an IOException with message
        // "StatusCode_404", plus an error code if the body has one.
        if ((response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // A 401 removes the account before the exception is raised, so the caller finds the
            // user signed out.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                SVServicesAccount.getInstance().removeAccount();
            }
            // Reading the error body to build the message consumes the response entity before the
            // exception is thrown.
            IOException e = getIOExceptionForStatusCode(response);
            String errorCode = getErrorCodeFromException(e);

            // The error code comes from the message built just above; for example
            // "StatusCode_403,ErrorCode_UserEncrypted" marks the shared cloud as not accessible.
            if (statusCode == HttpStatus.SC_FORBIDDEN && errorCode != null) {
                if (errorCode.equals("UserEncrypted")) {
                    SVServicesAccount.getInstance().setSharedCloudAccessible(false);
                }
            }
            SVUtils.logit("HttpResponse : for HttpRequest : " +
                    httpRequest.getRequestLine().getMethod() + " | " +
                    httpRequest.getRequestLine().getUri() +
                    " status code = " + Integer.toString(response.getStatusLine().getStatusCode()));
            throw e;
        }

        SVUtils.logit("HttpResponse : for HttpRequest : " + httpRequest.getRequestLine().getMethod() + " | " +
                httpRequest.getRequestLine().getUri() +
                " status code = " + Integer.toString(response.getStatusLine().getStatusCode()));
        // A success writes true only when the flag already reads true, so a false set by a
        // UserEncrypted 403 is left unchanged.
        if (SVServicesAccount.getInstance().isSharedCloudAccessible()) {
            //Only if we already know that the shared cloud is accessible do we set it to true
            SVServicesAccount.getInstance().setSharedCloudAccessible(true);
        }
        return response;
    }

    /**
     * Returns the cached access token. If it is null while the user is still signed in, one
     * refresh is attempted, which throws IOException on failure; if the user is not signed in,
     * null is returned.
     */
    public static String getAccessToken() throws IOException {
        SVServicesAccount servicesAccount = SVServicesAccount.getInstance();
        String validAccessToken = servicesAccount.getAccessToken();
        if (validAccessToken == null && servicesAccount.isSignedIn()) {
            //Access token has expired, we should try to refresh it using the device token once
            validAccessToken = SVCloudNetworkManager.refreshTokens();
        }
        return validAccessToken;
    }

    /**
     * When no token is cached, one is fetched and cached. If the reply has no "download_token",
     * the JSONException is only printed and null is returned.
     */
    public static String getDownloadToken() throws IOException {
        String downloadToken = SVServicesAccount.getInstance().getDownloadToken();
        if (downloadToken == null) {
            // If the download token has been invalidated/is not present, then get a new one.
            JSONObject object = SVBlueHeronAPI.getInstance().executeAPI(
                    SVBlueHeronAPI.API_LIST.GET_SESSION_DOWNLOAD_TOKEN);
            try{
                downloadToken = object.getString("download_token");
                SVServicesAccount.getInstance().setDownloadToken(downloadToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return downloadToken;
    }

    /**
     * Any refresh failure throws IOException, whether or not the user is still signed in. On
     * success, a signed-in account is re-initiated; a failed subscription-status update is logged
     * and ignored, so the new token is still returned.
     */
    public static String refreshTokens() throws IOException {
        SVUtils.logit("Refreshing access token using Device Token");
        SVServicesAccount serviceAccount = SVServicesAccount.getInstance();
        boolean isAccountRefreshed = serviceAccount.refreshAccount();
        if (!isAccountRefreshed) {
            if (!serviceAccount.isSignedIn()) {
                //We need to ask the user to manually Sign in again
                SVUtils.logit("refreshTokens: failed to auto-refresh access token, require user input to proceed");
            }
            throw new IOException("Unable to refresh User's Access Token");
        } else if (serviceAccount.isSignedIn()) {
            serviceAccount.initiateAccount();
            try {
                SVUtils.updateSubscriptionStatus();
            } catch (Exception e) {
                SVUtils.logit("refreshTokens: failed to get subscription status for the user account");
            }
        }
        return serviceAccount.getAccessToken();
    }

    /**
     * Example: status 503 with body {"error":{"code":"Busy"}} and header Retry-After: 30 gives
     * message "StatusCode_503,ErrorCode_Busy,Retry-After_30". A null response or status line gives
     * an IOException with a null message.
     */
    public static IOException getIOExceptionForStatusCode(HttpResponse response) {
        IOException e = new IOException();
        String finalErrorString = "";
        if ((response != null) && (response.getStatusLine() != null)) {
            try {
                int statusCode = response.getStatusLine().getStatusCode();
                finalErrorString = "StatusCode_" + String.valueOf(statusCode);
                JSONObject jsonResponse = BBServicesUtils.getResponseBodyJson(response);
                if ((jsonResponse != null) && (!jsonResponse.isNull("error"))) {
                    JSONObject errorCodeObj =
                            jsonResponse.getJSONObject("error");
                    if ((errorCodeObj != null) && (!errorCodeObj.isNull("code"))) {
                        finalErrorString = finalErrorString + ",ErrorCode_" +
                                errorCodeObj.getString("code");
                    }
                }
                if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    // Send Retry-After value in exception if available.
                    Header header = response.getFirstHeader("Retry-After");
                    if (header != null) {
                        String retryAfterValue = header.getValue();
                        if (!TextUtils.isEmpty(retryAfterValue)) {
                            finalErrorString = finalErrorString + ",Retry-After_" + retryAfterValue;
                        }
                    }
                }
            } catch (Exception exception) {
                BBLogUtils.logError(exception.getMessage());
            } finally {
                // Runs even after a parse failure, so the exception carries whatever was built
                // before it, at least "StatusCode_N".
                e = new IOException(finalErrorString);
            }
        }
        return e;
    }

    /**
     * Returns -1 when the message has no "StatusCode_" pair or its value is not an integer.
     */
    public static int getStatusCodeFromException(Exception exception) {
        int statusCode = -1;
        try {
            String statusCodeStr =
                    getValueForNameFromException(exception, "StatusCode_");
            if (statusCodeStr != null) {
                statusCode = Integer.parseInt(statusCodeStr);
            }
        } catch (NumberFormatException e) {
        }
        return statusCode;
    }

    public static String getErrorCodeFromException(Exception exception) {
        return getValueForNameFromException(exception, "ErrorCode_");
    }

    /**
     * Splits the message on commas and returns the text after the first pair starting with name;
     * if several match, the last one wins. For example, "ErrorCode_" on
     * "StatusCode_403,ErrorCode_UserEncrypted" gives "UserEncrypted". A value that itself contains
     * a comma is cut at that comma, and a null message gives null.
     */
    public static String getValueForNameFromException(Exception ex, String name) {
        String value = null;
        String msg = ex.getMessage();
        if (msg != null) {
            String[] pairs = msg.split(",");
            for (String pair : pairs) {
                if (!TextUtils.isEmpty(pair)) {
                    if (pair.startsWith(name)) {
                        value = pair.substring(name.length());
                    }
                }
            }
        }
        return value;
    }
}
