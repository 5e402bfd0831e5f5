/*
 * Builds and sends HTTP requests for a fixed set of remote file-service operations named by
 * API_LIST. A lazily created singleton registers an SVBlueHeronAPICall for every operation,
 * holding its base URI type, HTTP method, token requirement and default headers. Before the first
 * request, getHttpRequest fetches a JSON map of base URIs from a master URI and stores them in an
 * array indexed by BASE_URI_TYPE ordinal; invalidateBaseURI forces a refetch on the next request.
 * Each request is then the base URI plus a path from getApiUriEndpoint, with a Bearer token added
 * where the registration asks for one.
 */
package com.adobe.libs.services.blueheron;

import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.config.SVConfig;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVConstants.HTTP_METHOD_TYPE;
import com.adobe.libs.services.utils.SVUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SVBlueHeronAPI {

    private static SVBlueHeronAPI sInstance = null;
    /**
     * Accept value sent to the base_uris lookup and registered for most operations;
     * GET_SYSTEM_FOLDERS uses the version 2 value below instead.
     */
    private static final String ACCEPT_HEADER_VALUE = "application/vnd.adobe.skybox+json;version=1";
    private static final String ACCEPT_HEADER_VALUE_VERSION2 = "application/vnd.adobe.skybox+json;version=2";
    /**
     * Registered as Content-Type for the POST and PUT operations POST_FOLDERS_ID, POST_SEARCH,
     * PUT_ASSETS_ID_METADATA_KEY, PUT_FOLDERS_ID_METADATA_KEY, PUT_ROOTED, PUT_SHARING and
     * POST_BATCH_METADATA.
     */
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/vnd.adobe.skybox+json;version=1; charset=UTF-8";
    /**
     * Candidate hosts for the base_uris lookup; getMasterUri picks one and falls back to the
     * production value.
     */
    private static final String MASTER_URI_PRODUCTION = "https://files.acrobat.com/api";
    private static final String MASTER_URI_STAGE = "https://files.stage.example/api";
    private static final String MASTER_URI_TEST = "https://files.test.example/api";



    /**
     * Kinds of base URI returned by the base_uris lookup; each constant's ordinal is its slot in
     * mBaseURI, and populateBaseURIs fills one slot per constant from a JSON key (API from "api",
     * SEND from "send_api", CONNECTORS_UI_HELPERS from "ui_helpers", and so on).
     */
    public enum BASE_URI_TYPE {
        API, DOWNLOAD, UPLOAD, IMS, USERS, SEND, CONNECTORS_UI_HELPERS
    };


    /**
     * Maps an operation to the relative path appended to its base URI, putting params into the
     * path in order. The asserts check the argument count only when the JVM runs with assertions
     * enabled; otherwise too few params throws ArrayIndexOutOfBoundsException and extra params are
     * ignored. For example, GET_ASSETS_ID_METADATA_KEY with ("a1", "title") yields
     * "assets/a1/metadata/title". A null apiName throws NullPointerException from the switch.
     */
    public static String getApiUriEndpoint(API_LIST apiName, String ... params) {

        int paramSize = params.length;
        String endpoint = "";
        switch(apiName) {
            case GET_ROOT:
                assert (paramSize == 0);
                endpoint = "root";
                break;

            case GET_SYSTEM_FOLDERS:
                assert (paramSize == 0);
                endpoint = "system_folders";
                break;

            case GET_USER_ME:
                assert (paramSize == 0);
                endpoint = "users/me";
                break;

            case GET_FOLDERS_ID:
                assert (paramSize == 1);
                // The query string is part of the returned path, so it is appended to the URI
                // along with the folder id.
                endpoint = "folders/" + params[0] + "?metadata=name,content_type,object_type,size,modified,shared,source";
                break;

            case GET_SESSION_DOWNLOAD_TOKEN:
                assert (paramSize == 0);
                endpoint = "session/download_token";
                break;

            case GET_ASSETS_ID:
                assert (paramSize == 1);
                endpoint = "assets/" + params[0];
                break;

            case POST_ASSETS:
                assert (paramSize == 0);
                endpoint = "assets";
                break;

            case PUT_ASSETS_ID:
                assert (paramSize == 1);
                endpoint = "assets/" + params[0];
                break;

            case POST_FOLDERS_ID:
                assert (paramSize == 1);
                endpoint = "folders/" + params[0];
                break;

            case DELETE_ASSETS_ID:
                assert (paramSize == 1);
                endpoint = "assets/" + params[0];
                break;

            case GET_ASSETS_ID_METADATA_KEY:
                assert (paramSize == 2);
                endpoint = "assets/" + params[0] + "/metadata/" + params[1];
                break;

            case GET_USERS_ME_QUOTAS_STORAGE:
                assert (paramSize == 0);
                endpoint = "users/me/quotas/storage";
                break;

            case POST_SEARCH:
                assert (paramSize == 0);
                endpoint = "search";
                break;

            case PUT_ASSETS_ID_METADATA_KEY:
                assert (paramSize == 2);
                endpoint = "assets/" + params[0] + "/metadata/" + params[1];
                break;

            case DELETE_FOLDERS_ID:
                assert (paramSize == 1);
                endpoint = "folders/" + params[0];
                break;

            case PUT_FOLDERS_ID_METADATA_KEY:
                assert (paramSize == 2);
                endpoint = "folders/" + params[0] + "/metadata/" + params[1];
                break;

            case POST_UNMANAGED:
                assert (paramSize == 0);
                endpoint = "unmanaged";
                break;

            // GET_ROOTED and PUT_ROOTED share one path and differ only in the method and headers
            // registered for them.
            case GET_ROOTED:
            case PUT_ROOTED:
                assert (paramSize == 1);
                endpoint = "assets/" + params[0] + "/rooted";
                break;

            case PUT_SHARING:
                assert(paramSize ==1);
                endpoint = "assets/" + params[0] + "/sharing";
                break;

            case GET_SHARING:
                assert(paramSize == 1);
                endpoint = "assets/" + params[0] + "/sharing";
                break;

            case GET_COHORTS:
                assert (paramSize == 1);
                endpoint = "users/anon/cohorts";
                break;

            case SEND_LINK:
                assert(paramSize == 1);
                endpoint = "parcels";
                break;

            case CONNECTOR_UI_HELPERS:
                assert (paramSize == 0);
                endpoint = "ui_helpers/connectors";
                break;

            case GET_USERS_ME_IDENTITY:
                assert (paramSize == 0);
                endpoint = "users/me/identity";
                break;

            case POST_BATCH_METADATA:
                assert (paramSize == 0);
                endpoint = "batch/metadata";
                break;

			default:
            	break;
        }
        return endpoint;
    }

    /**
     * Builds a ready-to-send request: it loads base URIs if needed, takes a fresh request with
     * default headers from the operation's registration, appends the endpoint path and adds an
     * Authorization header when one is required. The load must come first because the registration
     * reads its URL from mBaseURI, whose slots hold null until populated. Throws IOException if
     * the base URI lookup fails, the combined URI is malformed, or a required access token is
     * null.
     */
    public HttpRequestBase getHttpRequest(API_LIST apiName, String ... params) throws IOException {

        if ( isBaseURIPopulated() == false) {
            getBaseURIs();
        }

        HttpRequestBase httpRequest = mApiMap.get(apiName).getHttpRequest();

        String endpoint= getApiUriEndpoint(apiName, params);
        if ( endpoint != null && endpoint.length() > 0) {
            try {
                // The path is joined by plain string concatenation with no separator, so any slash
                // between them must already end the server's base URI; e.g. a base "B/" and
                // endpoint "users/me" give "B/users/me". URISyntaxException is rewrapped so
                // callers handle a single IOException type.
                httpRequest.setURI(new URI(httpRequest.getURI() + endpoint));
            } catch (URISyntaxException e) {
                throw new IOException("Invalid URI : cannot execute API " + apiName, e);
            }
        }

        // Registrations with false (GET_ASSETS_ID, GET_COHORTS, CONNECTOR_UI_HELPERS) go out
        // without an Authorization header, and no token is fetched for them.
        boolean requiresAcessToken = requiresAccessToken(apiName);
        if ( requiresAcessToken == true) {
            String accessToken = SVCloudNetworkManager.getAccessToken();
            if ( accessToken == null) {
                throw new IOException("Access token is null : cannot execute API " + apiName);
            }
            String headerValue = "Bearer " + accessToken;
            // setHeader rather than addHeader leaves a single Authorization header on the request.
            httpRequest.setHeader("Authorization", headerValue);
        }

        return httpRequest;
    }




    /**
     * Builds the request for apiName and runs it through SVCloudNetworkManager with the registered
     * method type, returning the parsed JSON response. No request body is attached here.
     */
    public JSONObject executeAPI(API_LIST apiName, String ... params) throws IOException {
        HttpRequestBase httpRequest = getHttpRequest(apiName, params);

        HTTP_METHOD_TYPE methodType = getMethodType(apiName);

        JSONObject jsonResponse = SVCloudNetworkManager.executeHttpRequest (httpRequest, methodType );

        return jsonResponse;
    }


    /**
     * Both lookups depend on a registration in registerAPIs for the given constant; mApiMap.get
     * would return null for an unregistered one and these calls would throw NullPointerException.
     */
    public HTTP_METHOD_TYPE getMethodType(API_LIST apiName) {
        return mApiMap.get(apiName).getMethodType();
    }

    public boolean requiresAccessToken(API_LIST apiName) {
        return mApiMap.get(apiName).requiresAcessToken();
    }


    /**
     * Fetches the base URI map from the master URI's base_uris resource and stores it via
     * populateBaseURIs. This request carries the version 1 Accept header and the client id, and no
     * access token is looked up for it.
     */
    public void getBaseURIs() throws IOException {
        String targetUrl = getMasterUri () + "/base_uris";

        HttpGet httpRequest = new HttpGet(targetUrl);
        httpRequest.addHeader("Accept", ACCEPT_HEADER_VALUE);
        httpRequest.addHeader("x-api-client-id", SVContext.getServerApiClientId());

        JSONObject jsonBaseURIs  = SVCloudNetworkManager.executeHttpRequest(httpRequest, SVConstants.HTTP_METHOD_TYPE.GET );

        populateBaseURIs(jsonBaseURIs);
    }

    /**
     * Picks the host for the base_uris lookup, defaulting to production. Only when the SVConfig
     * check returns true does the account's custom URI win; without a custom URI, the account's
     * master URI name "Prod", "Stage" or "Test" selects the matching host, and any other name
     * keeps production.
     */
    private static String getMasterUri() {
        String masterURI = MASTER_URI_PRODUCTION;

        if(SVConfig.isGoogleWalletTestingEnabledOrPreRC()) {
            String customURI = SVServicesAccount.getInstance().getCustomURI();
            if (customURI != null) {
                masterURI = customURI;
            } else {
                String serverURI = SVServicesAccount.getInstance().getMasterURI();
                if (serverURI.equals("Prod")) {
                    masterURI = MASTER_URI_PRODUCTION;
                } else if (serverURI.equals("Stage")) {
                    masterURI = MASTER_URI_STAGE;
                } else if (serverURI.equals("Test")) {
                    masterURI = MASTER_URI_TEST;
                }
            }
        }
        return masterURI;
    }


    /**
     * Reads all seven base URIs from the lookup response and stores them only if every key is
     * present and, unless a custom URI is in effect, every value passes SVUtils.isHttpsURI. A
     * missing key raises JSONException and a failed check raises IOException, both surfacing as an
     * IOException without a message. In either case nothing is stored and mBaseURIpopulated keeps
     * its previous value, so if it was false the next getHttpRequest retries the lookup.
     */
    public void populateBaseURIs(JSONObject jsonBaseURIs) throws IOException {

        try {
            String imsStr = jsonBaseURIs.getString("ims");

            String apiStr = jsonBaseURIs.getString("api");

            String downloadStr = jsonBaseURIs.getString("download");

            String uploadStr = jsonBaseURIs.getString("upload");

            String usersStr = jsonBaseURIs.getString("users");

            String sendApi = jsonBaseURIs.getString("send_api");

            String ui_helpers = jsonBaseURIs.getString("ui_helpers");

            // HTTPS checking is skipped under the same condition that makes getMasterUri use the
            // custom URI, so a custom host may return non-HTTPS base URIs.
            boolean ignoreHTTPS = false;
            if(SVConfig.isGoogleWalletTestingEnabledOrPreRC()) {
                String customURI  = SVServicesAccount.getInstance().getCustomURI();
                if(customURI != null) {
                    ignoreHTTPS  = true;
                }
            }
            if (!ignoreHTTPS && ( !SVUtils.isHttpsURI ( imsStr ) || !SVUtils.isHttpsURI ( apiStr )      ||
                    !SVUtils.isHttpsURI ( downloadStr )   || !SVUtils.isHttpsURI ( uploadStr )   ||
                    !SVUtils.isHttpsURI ( usersStr )       || !SVUtils.isHttpsURI ( sendApi )  || !SVUtils.isHttpsURI( ui_helpers ) ) )
                throw new IOException ();

            // Slots are written only after every value has been read and checked, so a failure
            // above leaves mBaseURI untouched.
            mBaseURI[ BASE_URI_TYPE.IMS.ordinal() ]= imsStr;
            mBaseURI[ BASE_URI_TYPE.API.ordinal() ]= apiStr;
            mBaseURI[ BASE_URI_TYPE.DOWNLOAD.ordinal() ]= downloadStr;
            mBaseURI[ BASE_URI_TYPE.UPLOAD.ordinal() ]= uploadStr;
            mBaseURI[ BASE_URI_TYPE.USERS.ordinal() ]= usersStr;
            mBaseURI[ BASE_URI_TYPE.SEND.ordinal() ]= sendApi;
            mBaseURI[ BASE_URI_TYPE.CONNECTORS_UI_HELPERS.ordinal() ]= ui_helpers;

            // Set only after every slot is filled; getHttpRequest relies on it to skip the lookup.
            mBaseURIpopulated = true;
            return;
        } catch (JSONException e) {
            throw new IOException ();
        }

    }

    /**
     * One base URI per BASE_URI_TYPE, indexed by ordinal; entries are null until populateBaseURIs
     * succeeds. getBaseURI returns whatever is stored, including values kept after
     * invalidateBaseURI.
     */
    private String [] mBaseURI = new String[BASE_URI_TYPE.values().length];
    public String getBaseURI( BASE_URI_TYPE uriType) {
        return mBaseURI [ uriType.ordinal()];
    }

    /**
     * Registration for each API_LIST constant, filled once in the constructor and only read
     * afterwards.
     */
    private Map<API_LIST, SVBlueHeronAPICall> mApiMap;

    /**
     * Creates the single instance on first call; synchronized so concurrent first calls cannot
     * create two. SVBlueHeronAPICall reaches mBaseURI through this instance.
     */
    public static synchronized SVBlueHeronAPI getInstance() {
        if(sInstance == null) {
            sInstance = new SVBlueHeronAPI();
        }

        return sInstance;
    }

    /**
     * Registers every operation up front; base URIs are not fetched here but on the first
     * getHttpRequest.
     */
    private SVBlueHeronAPI() {
        mApiMap = new HashMap<>();
        registerAPIs();
        mBaseURIpopulated = false;
    }

    /**
     * Registers method, base URI type, token requirement and default headers for each operation.
     * One headers list is cleared and refilled for each entry; this works because the
     * SVBlueHeronAPICall constructor copies the list, otherwise every registration would share the
     * last set of headers. An entry whose list stays empty after clear gets only the
     * x-api-client-id header.
     */
    private void registerAPIs () {
        List <NameValuePair> headers = new ArrayList<>();


        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_ROOT, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        // The only registration using the version 2 Accept value.
        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE_VERSION2));
        mApiMap.put(API_LIST.GET_SYSTEM_FOLDERS, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_USER_ME, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_FOLDERS_ID, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));


        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_SESSION_DOWNLOAD_TOKEN, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        // Asset content comes from the DOWNLOAD base URI with no Accept header and no access
        // token.
        headers.clear();
        mApiMap.put(API_LIST.GET_ASSETS_ID, new SVBlueHeronAPICall(BASE_URI_TYPE.DOWNLOAD,
                HTTP_METHOD_TYPE.GET, false, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.POST_ASSETS, new SVBlueHeronAPICall(BASE_URI_TYPE.UPLOAD,
                HTTP_METHOD_TYPE.POST, true, headers));

        // PUT_ASSETS_ID, DELETE_ASSETS_ID and DELETE_FOLDERS_ID likewise register no extra
        // headers.
        headers.clear();
        mApiMap.put(API_LIST.PUT_ASSETS_ID, new SVBlueHeronAPICall(BASE_URI_TYPE.UPLOAD,
                HTTP_METHOD_TYPE.PUT, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.POST_FOLDERS_ID, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.POST, true, headers));

        headers.clear();
        mApiMap.put(API_LIST.DELETE_ASSETS_ID, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.DELETE, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_ASSETS_ID_METADATA_KEY, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_USERS_ME_QUOTAS_STORAGE, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.POST_SEARCH, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.POST, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.PUT_ASSETS_ID_METADATA_KEY, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.PUT, true, headers));




        headers.clear();
        mApiMap.put(API_LIST.DELETE_FOLDERS_ID, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.DELETE, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.PUT_FOLDERS_ID_METADATA_KEY, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.PUT, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.POST_UNMANAGED, new SVBlueHeronAPICall(BASE_URI_TYPE.UPLOAD,
                HTTP_METHOD_TYPE.POST, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_ROOTED, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.PUT_ROOTED, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.PUT, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.PUT_SHARING, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.PUT, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_SHARING, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        // Like GET_ASSETS_ID and CONNECTOR_UI_HELPERS, registered without an access token; it uses
        // the USERS base URI.
        mApiMap.put(API_LIST.GET_COHORTS, new SVBlueHeronAPICall(BASE_URI_TYPE.USERS,
                HTTP_METHOD_TYPE.GET, false, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.SEND_LINK, new SVBlueHeronAPICall(BASE_URI_TYPE.SEND,
                HTTP_METHOD_TYPE.POST, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.CONNECTOR_UI_HELPERS, new SVBlueHeronAPICall(BASE_URI_TYPE.CONNECTORS_UI_HELPERS,
                HTTP_METHOD_TYPE.GET, false, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(API_LIST.GET_USERS_ME_IDENTITY, new SVBlueHeronAPICall(BASE_URI_TYPE.USERS,
                HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(API_LIST.POST_BATCH_METADATA, new SVBlueHeronAPICall(BASE_URI_TYPE.API,
                HTTP_METHOD_TYPE.POST, true, headers));
    }

    /**
     * True once populateBaseURIs has stored a full set of base URIs; false at construction and
     * after invalidateBaseURI.
     */
    private boolean mBaseURIpopulated;

    public boolean isBaseURIPopulated() {
        return mBaseURIpopulated;
    }

    /**
     * Only clears the flag; the stored URIs stay readable through getBaseURI until the next
     * getHttpRequest refetches and overwrites them.
     */
    public void invalidateBaseURI() {
        mBaseURIpopulated = false;
    }

    /**
     * Operations this class can build; each constant has a path case in getApiUriEndpoint and
     * needs a registration in registerAPIs, since the lookups dereference mApiMap.get without a
     * null check.
     */
    public enum API_LIST{
        GET_ROOT,
        GET_SYSTEM_FOLDERS,
        GET_FOLDERS_ID,
        GET_SESSION_DOWNLOAD_TOKEN,
        GET_ASSETS_ID,
        GET_USER_ME,
        POST_ASSETS,
        PUT_ASSETS_ID,
        POST_FOLDERS_ID,
        DELETE_ASSETS_ID,
        GET_ASSETS_ID_METADATA_KEY,
        GET_USERS_ME_QUOTAS_STORAGE,
        POST_SEARCH,
        PUT_ASSETS_ID_METADATA_KEY,
        DELETE_FOLDERS_ID,
        PUT_FOLDERS_ID_METADATA_KEY,
        POST_UNMANAGED,
        GET_ROOTED,
        PUT_ROOTED,
        PUT_SHARING,
        GET_SHARING,
        GET_COHORTS,
        SEND_LINK,
        CONNECTOR_UI_HELPERS,
        GET_USERS_ME_IDENTITY,
        POST_BATCH_METADATA
    }






}
