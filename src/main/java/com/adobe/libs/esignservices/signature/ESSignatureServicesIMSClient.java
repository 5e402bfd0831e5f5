package com.adobe.libs.esignservices.signature;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.esignservices.ESContext;
import com.adobe.libs.esignservices.ESServicesAccount;
import com.adobe.libs.esignservices.ESServicesManager;
import com.adobe.libs.esignservices.utils.ESConstants;
import com.adobe.libs.esignservices.utils.ESJSONObjectRequest;
import com.adobe.libs.esignservices.utils.ESServicesUtils;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class executes the signature service requests exposed by the
 * e-sign library.
 *
 */
public class ESSignatureServicesIMSClient {

    /**
     * Any actions which should be taken on the E-sign library based on info regarding the Exchange token
     * request.
     */
    public interface ExchangeTokenRequestInterface {

        /**
         * Notifies on the success of the Exchange Authorization android request.
         * @param esignAccessToken  The E-sign access token
         */
        void onSuccess(String esignAccessToken);

        /**
         * Notifies on the failure of the Exchange Authorization android request.
         * @param error The  exception associated with the failure
         */
        void onFailure(VolleyError error);
    }

    // IMS Client Interface Object
    private static ESContext.IMSClientAuthInterface sIMSClientHandler = null;

    /**
     * Seconds each blocking token request waits on its future before a TimeoutException ends it as
     * a failure.
     */
    private static final int FUTURE_REQUEST_TIMEOUT_DURATION = 30;

    private static final String GPS_EXCHANGE_TOKEN_URI_ENDPOINT = "/oauth/exchange/access_token_for_sync";
    private static final String ESIGN_REFRESH_TOKEN_URI_ENDPOINT = "/oauth/refresh";

    private static final String GPS_EXCHANGE_TOKEN_BASE_URI_PROD =  "https://gps.echosign.com";
    private static final String GPS_EXCHANGE_TOKEN_BASE_URI_DEMO =  "https://gps.echosigndemo.com";
    private static final String GPS_EXCHANGE_TOKEN_BASE_URI_STAGE =  "https://gps.echosignstage.com";
    private static final String GPS_EXCHANGE_TOKEN_BASE_URI_PREVIEW =  "https://gps.echosignpreview.com";
    private static final String GPS_EXCHANGE_TOKEN_BASE_URI_TEST =  "https://gps.echosigndr.com";

    private static final String GPS_EXCHANGE_TOKEN_API_TAG = "GPS exchange token request";
    private static final String ESIGN_REFRESH_TOKEN_API_TAG = "ESIGN refresh token request";

    private static final String PARAM_ENCODING = "UTF-8";

    /**
     * Sets the IMS CLient object
     *
     * @param imsClientHandler      IMS client object
     */
    public static void setIMSCLientHandler(ESContext.IMSClientAuthInterface imsClientHandler) {
        // Stored statically and shared by every instance. It must be set before any token request,
        // because both token paths dereference it to read the cloud environment and IMS
        // credentials.
        sIMSClientHandler = imsClientHandler;
    }

    /**
     * Executes the signature request
     *
     * @param signatureAPI          The signature API to be executed
     * @param requestHandler        Handler  that provide  any actions  to be taken on the e-sign-library based on info regarding the result of the
     *                              API request
     * @param file                  The file which needs to be uploaded
     * @param signatureData         The signature data which needs to be uploaded
     */
    public void executeSignatureRequest(final ESSignatureAPI.ESIGN_SIGNATURE_API signatureAPI, final ESSignatureServices.ESSignatureRequestInterface
            requestHandler, final File file, final JSONObject signatureData) {
        // Returns at once. The token lookup runs in the background, and the signature request
        // itself is started from onPostExecute.
        new ESExecuteSyncAPIAsyncTask(signatureAPI, requestHandler, file, signatureData).taskExecute();
    }

    /**
     * Executes refresh token request which in-turn retrieves  APIAccessPoint and E-sign access token and stores them
     * For future use.
     *
     * @param requestHandler        An interface which defines what actions are taken on the e-sign library based on data sent back by the
     *                              Exchange refresh token request.
     */
    private void executeRefreshTokenRequest(final ExchangeTokenRequestInterface requestHandler, final String apiAccessPoint, final String refreshToken) {

        // This method blocks on the future, so it must run off the main thread. Here it is only
        // called from doInBackground.
        boolean isNetworkAvailable = ESServicesUtils.isNetworkAvailable(ESContext.getInstance().getAppContext());

        if (isNetworkAvailable) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            Map<String, String> params = new HashMap<String, String>();

            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshToken);
            params.put("client_id", ESServicesAccount.getInstance().getActiveClientID(sIMSClientHandler.getCloudEnvironment()));
            params.put("client_secret", ESServicesAccount.getInstance().getActiveClientSecret(sIMSClientHandler.getCloudEnvironment()));

            // The refresh parameters travel in the query string, and the request body is null.
            // buildURL leaves a trailing '&', e.g. "...?grant_type=refresh_token&".
            String url = apiAccessPoint + ESIGN_REFRESH_TOKEN_URI_ENDPOINT + "?" + buildURL(params);

            ESJSONObjectRequest request = new ESJSONObjectRequest(Request.Method.POST, url,
                    null, future, future) {

                @Override
                public String getBodyContentType() {
                    // The form-encoded type is declared although the body is null; the parameters
                    // are carried in the URL.
                    return "application/x-www-form-urlencoded";
                }
            };

            ESServicesManager.getInstance().addToRequestQueue(request, ESIGN_REFRESH_TOKEN_API_TAG);

            try {
                // A Volley failure arrives as an ExecutionException whose cause is the
                // VolleyError. The error handlers rely on that by inspecting getCause().
                JSONObject response = future.get(FUTURE_REQUEST_TIMEOUT_DURATION, TimeUnit.SECONDS);

                ESServicesUtils.logit("E_SIGN Token exchange API succeeded");

                if (response != null) {
                    String esignAccessToken = response.getString("access_token");
                    long expirationDuration = response.getLong("expires_in");

                    // expires_in is in seconds and is added to the current time in whole seconds.
                    // For example, getTime() of 5,000,000 ms gives 5,000 s, and expires_in 3600
                    // stores 8,600.
                    long tokenExpirationTime = new Date().getTime() / 1000 + expirationDuration;

                    if (esignAccessToken != null) {
                        // Only the access token, access point and expiry come from this response.
                        // The refresh-token slot is passed null.
                        ESServicesAccount.getInstance().addAccount(esignAccessToken, null, apiAccessPoint, tokenExpirationTime);
                        if (requestHandler != null) {
                            requestHandler.onSuccess(esignAccessToken);
                        }
                    } else {
                        throw new JSONException("E_SIGN Access Token is null");
                    }

                } else {
                    throw new JSONException("E_SIGN JSON response body is null");
                }

            } catch (Exception ex) {
                // Every failure lands here, including timeouts and the JSONExceptions thrown
                // above. The stored account is cleared only on a 401.
                handleRefreshTokenRequestError(ex, requestHandler);
            }
        } else {
            ESServicesUtils.logit("executeRefreshTokenRequest not initiated due to no network");
            if (requestHandler != null) {
                // The handler is told of the missing network directly; no request is queued.
                requestHandler.onFailure(new NetworkError());
            }
        }
    }

    /**
     * Executes the GPS exchange token request which in-turn retrieves refresh token, APIAccessPoint and E-sign access token and stores them
     * For future use.
     *
     * @param requestHandler        An interface which defines what actions are taken on the e-sign library based on data sent back by the
     *                              Exchange refresh token request.
     */
    private void executeGPSExchangeTokenRequest(final ExchangeTokenRequestInterface requestHandler) {

        boolean isNetworkAvailable = ESServicesUtils.isNetworkAvailable(ESContext.getInstance().getAppContext());

        if (isNetworkAvailable) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // This is null when the cloud environment matches none of the cases.
            String baseURI = getBaseURIForGPSExchangeApi();
            String url = baseURI + GPS_EXCHANGE_TOKEN_URI_ENDPOINT;

            Map<String, String> params = new HashMap<String, String>();
            params.put("ims_client_id", sIMSClientHandler.getIMSCLientID());
            params.put("ims_access_token", sIMSClientHandler.getIMSAccessToken());
            params.put("es_client_id", ESServicesAccount.getInstance().getActiveClientID(sIMSClientHandler.getCloudEnvironment()));
            params.put("es_client_secret", ESServicesAccount.getInstance().getActiveClientSecret(sIMSClientHandler.getCloudEnvironment()));

            // Unlike the refresh request, these parameters are sent as a JSON body.
            JSONObject jsonParams = new JSONObject(params);

            ESJSONObjectRequest request = new ESJSONObjectRequest(Request.Method.POST, url,
                    jsonParams, future, future);
            ESServicesManager.getInstance().addToRequestQueue(request, GPS_EXCHANGE_TOKEN_API_TAG);
            try {

                JSONObject response = future.get(FUTURE_REQUEST_TIMEOUT_DURATION, TimeUnit.SECONDS);

                ESServicesUtils.logit("GPS Token exchange API succeeded");

                if (response != null) {

                    String esignAccessToken = response.getString("access_token");
                    String refreshToken  = response.getString("refresh_token");
                    String apiAccessPoint = response.getString("api_access_point");
                    long expirationDuration = response.getLong("expires_in");

                    long tokenExpirationTime = new Date().getTime() / 1000 + expirationDuration;

                    // All three values are required before the account is stored.
                    if (esignAccessToken != null && refreshToken != null && apiAccessPoint != null) {
                        ESServicesAccount.getInstance().addAccount(esignAccessToken, refreshToken, apiAccessPoint, tokenExpirationTime);
                        if (requestHandler != null) {
                            requestHandler.onSuccess(esignAccessToken);
                        }
                    } else {
                        throw new JSONException("E_SIGN some variables in extracted information is null");
                    }

                } else {
                    throw new JSONException("JSON response body is null");
                }

            } catch (Exception ex) {
                // Any failure here also removes the stored account, so the next attempt starts
                // from a fresh exchange.
                handleExchangeTokenRequestError(ex, requestHandler);
            }

        } else {
            ESServicesUtils.logit("executeGPSExchangeTokenRequest not initiated due to no network");
            if (requestHandler != null) {
                requestHandler.onFailure(new NetworkError());
            }
        }
    }

    /**
     * Method returns base URI for GPS exchange API
     *
     * @return             Base URI for GPS exchange API
     */
    private static String getBaseURIForGPSExchangeApi() {
        // This stays null, and is returned as null, for an environment with no case.
        String baseURI = null;
        switch (sIMSClientHandler.getCloudEnvironment()) {
            case TEST:
                baseURI =  GPS_EXCHANGE_TOKEN_BASE_URI_TEST;
                break;
            case PREVIEW:
                baseURI =  GPS_EXCHANGE_TOKEN_BASE_URI_PREVIEW;
                break;
            case DEMO:
                baseURI =  GPS_EXCHANGE_TOKEN_BASE_URI_DEMO;
                break;
            case STAGE:
                baseURI =  GPS_EXCHANGE_TOKEN_BASE_URI_STAGE;
                break;
            case PROD:
                baseURI =  GPS_EXCHANGE_TOKEN_BASE_URI_PROD;
                break;
        }
        return baseURI;
    }

    /**
     * Method returns the encoded URI obtained from the params Map.
     *
     * @param params        Look up table containing the key value pair for refresh token API request
     * @return              String representing encoded URI obtained from the params Map
     */
    private String buildURL(Map<String, String> params) {

        StringBuilder encodedParams = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are UTF-8 percent-encoded, with spaces as '+'. HashMap order is
                // unspecified, so parameter order in the URL can vary. An empty map yields "".
                encodedParams.append(URLEncoder.encode(entry.getKey(), PARAM_ENCODING));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), PARAM_ENCODING));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support UTF-8, so this wrapper is not expected to run.
            throw new RuntimeException("Encoding not supported: " + PARAM_ENCODING, uee);
        }
    }

    /**
     * Handles the error arising out of exchange token request
     *
     * @param ex          Exception object containing information regarding the error
     * @param requestHandler        An interface which handles any events taken based on the result of Exchange Token request API
     */
    private void handleExchangeTokenRequestError(Exception ex, final ExchangeTokenRequestInterface requestHandler) {
        ESServicesUtils.logit("Exchange Token API failed with exception: " + ex.getMessage());
        VolleyError exception;
        // When the cause is not a VolleyError, such as a JSONException or a timeout, only its
        // message is kept in a new VolleyError.
        if (ex.getCause() instanceof VolleyError) {
            exception = ((VolleyError) ex.getCause());
        } else {
            exception = new VolleyError(ex.getMessage());
        }
        // The handler is notified before the account is removed.
        if (requestHandler != null) {
            requestHandler.onFailure(exception);
        }
        //reset account
        ESServicesAccount.getInstance().removeAccount();
    }

    /**
     * Handles the error arising out of refresh token request
     *
     * @param ex          Exception object containing information regarding the error
     * @param requestHandler        An interface which handles any events taken based on the result of Refresh Token request API
     */
    private void handleRefreshTokenRequestError(Exception ex, final ExchangeTokenRequestInterface requestHandler) {
        ESServicesUtils.logit("Refresh Token API failed with exception: " + ex.getMessage());
        VolleyError exception;
        if (ex.getCause() instanceof VolleyError) {
            exception = ((VolleyError) ex.getCause());
            //check if it is a auth issue.if yes, we need to re-auth the user
            if (ESServicesUtils.getStatusCodeFromError(exception) == ESConstants.STATUS_CODE_401) {
                // Other failures, such as timeouts or server errors, keep the stored refresh
                // token, so a later call retries the refresh.
                ESServicesAccount.getInstance().removeAccount();
            }
        } else {
            exception = new VolleyError(ex.getMessage());
        }
        if (requestHandler != null) {
            requestHandler.onFailure(exception);
        }
    }

    /**
     * Executes the signature request with the given access token and access point
     *
     * @param signatureAPI          The signature API to be executed
     * @param requestHandler        Handler  that provide  any actions  to be taken on the e-sign-library based on info regarding the result of the
     *                              API request
     * @param file                  The file which needs to be uploaded
     * @param signatureData         The signature data which needs to be uploaded
     * @param esignAccessToken      The E-sign access token for accessing  signature services apis
     * @param apiAccessPoint        The APIAccessPoint of the account
     */
    private void executeSignatureRequest(final ESSignatureAPI.ESIGN_SIGNATURE_API signatureAPI, final ESSignatureServices.ESSignatureRequestInterface
            requestHandler, final File file, final JSONObject signatureData, final String esignAccessToken, final String apiAccessPoint) {


        // signatureData takes precedence over file for PUT. A PUT with neither, or
        // POST_TRANSIENT_DOCUMENT, sends no request and calls no handler.
        switch (signatureAPI) {
            case GET_PROFILE_SIGNATURE:
                ESSignatureServices.getProfileSignature(apiAccessPoint, esignAccessToken, requestHandler);
                break;

            case GET_IMAGE_SIGNATURE:
                ESSignatureServices.getProfileImageSignature(apiAccessPoint, esignAccessToken, requestHandler);
                break;

            case PUT_PROFILE_SIGNATURE:
                if (signatureData != null) {
                    ESSignatureServices.putProfileSignature(apiAccessPoint, esignAccessToken, signatureData, requestHandler);
                } else if (file != null) {
                    ESSignatureServices.putProfileImageSignature(apiAccessPoint, esignAccessToken, file, requestHandler);
                }
                break;

            case DELETE_PROFILE_SIGNATURE:
                ESSignatureServices.deleteProfileSignature(apiAccessPoint , esignAccessToken, requestHandler);
                break;

        }
    }

    /**
     * The Async Task implementation which creates a background task for signature request API
     *
     */
    private class ESExecuteSyncAPIAsyncTask extends BBAsyncTask<Void, Void, String> {

        /**
         * This is written in doInBackground, including from the token callback, and read
         * afterwards in onPostExecute.
         */
        private String mAccessToken;
        /**
         * Set only when no network is found before a token request. A failed request is kept in
         * mRequestError instead.
         */
        private boolean mOfflineFailure = false;
        /**
         * Set in doInBackground when a token request fails, and reported from onPostExecute.
         */
        private VolleyError mRequestError;
        private ESSignatureAPI.ESIGN_SIGNATURE_API mSignatureAPI;
        private ESSignatureServices.ESSignatureRequestInterface mRequestHandler;
        private File mFile;
        private JSONObject mSignatureData;

        public ESExecuteSyncAPIAsyncTask(ESSignatureAPI.ESIGN_SIGNATURE_API signatureAPI, final ESSignatureServices.ESSignatureRequestInterface
                requestHandler, final File file, final JSONObject signatureData) {
            mAccessToken = null;
            mSignatureAPI = signatureAPI;
            mRequestHandler = requestHandler;
            mFile = file;
            mSignatureData = signatureData;
        }

        @Override
        protected String doInBackground(Void... params) {

            // null means a token must be obtained through the refresh or exchange request below.
            mAccessToken = ESServicesAccount.getInstance().getAccessToken();

            //if the access token is not available then get it from the refresh or exchange token API
            if (mAccessToken == null) {

                boolean isNetworkAvailable = ESServicesUtils.isNetworkAvailable(ESContext.getInstance().getAppContext());

                if (isNetworkAvailable) {

                    // The token requests call this handler synchronously on this background
                    // thread, so mAccessToken is set before doInBackground returns.
                    ExchangeTokenRequestInterface exchangeTokenHandler = new ExchangeTokenRequestInterface() {

                        @Override
                        public void onSuccess(String esignAccessToken) {
                            mAccessToken = esignAccessToken;
                        }

                        @Override
                        public void onFailure(VolleyError error) {
                            ESServicesUtils.logit("Parsing of Exchange Token API failed with exception: "
                                    + error.getMessage());
                            // The error is kept here and the caller's failure callback fires from
                            // onPostExecute, on the same thread as success and offline failures.
                            mRequestError = error;
                        }
                    };

                    String apiAccessPoint = ESServicesAccount.getInstance().getAPIAccessPoint();
                    String refreshToken = ESServicesAccount.getInstance().getRefreshToken();

                    // A stored access point and refresh token allow the lighter refresh. Otherwise
                    // a full GPS exchange is run with the IMS credentials.
                    if (apiAccessPoint != null && refreshToken != null) {
                        executeRefreshTokenRequest(exchangeTokenHandler, apiAccessPoint, refreshToken);
                    } else {
                        executeGPSExchangeTokenRequest(exchangeTokenHandler);
                    }
                } else {
                    // The offline failure is reported later from onPostExecute.
                    mOfflineFailure = true;
                }
            }
            return mAccessToken;
        }

        @Override
        protected void onPostExecute(String esignAccessToken) {
            super.onPostExecute(esignAccessToken);

            // Read after the token requests, so an access point stored during them is seen here.
            String apiAccessPoint = ESServicesAccount.getInstance().getAPIAccessPoint();

            // A token without a stored access point also leads to no request and no callback.
            if (esignAccessToken != null && apiAccessPoint != null) {
                executeSignatureRequest(mSignatureAPI, mRequestHandler, mFile, mSignatureData, esignAccessToken, apiAccessPoint);
            } else if (mOfflineFailure) {
                ESServicesUtils.logit(mSignatureAPI + " request not initiated due to no network");
                if (mRequestHandler != null) {
                    mRequestHandler.onFailure(new NetworkError());
                }
            } else if (mRequestError != null) {
                if (mRequestHandler != null) {
                    mRequestHandler.onFailure(mRequestError);
                }
            }
        }
    }
}
