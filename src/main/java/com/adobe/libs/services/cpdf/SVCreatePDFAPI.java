/*
 * Builds and runs HTTP requests for a document conversion cloud service's export, create and
 * user-account endpoints, all held in one lazily created singleton. The constructor registers, for
 * each API, its base URI kind, HTTP method, whether it needs a bearer token and its headers. It
 * also fills default locales, source file formats and error-code-to-message tables. Before any API
 * request is built, getHttpRequest fetches the service's base URIs from a master URI once and
 * keeps them in mBaseURI until invalidateBaseURI clears the flag. executeAPI builds the request
 * and passes it, with its method, to the network manager, which returns parsed JSON.
 */
package com.adobe.libs.services.cpdf;

import android.content.Context;

import com.adobe.libs.services.R;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.config.SVConfig;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants.HTTP_METHOD_TYPE;
import com.adobe.libs.services.utils.SVUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SVCreatePDFAPI
{
    /**
     * Kinds of base URI returned by the base_uris call; each constant's ordinal indexes mBaseURI,
     * so the three keys read in populateBaseURIs map one to one onto these slots.
     */
    public enum BASE_URI_TYPE
    {
        API,
        USERS,
        IMS
    }

    /**
     * One constant per service operation; each needs an entry in registerAPIs, since
     * getHttpRequest, getMethodType and requiresAccessToken all look it up in mApiMap and use the
     * result directly, and a case in getApiUriEndpoint to get a path.
     */
    public enum CPDF_API_LIST
    {
    	POST_EXPORTPDF,
    	GET_EXPORTPDF_LOCALES,
    	GET_EXPORTPDF_TARGET_FORMATS,
        GET_USERS_ME_STORAGE_DC,
        POST_CREATEPDF,
    	GET_CREATEPDF_FILE_FORMATS,
    	GET_USERS_ME_LIMITS_CONVERSIONS,
    	GET_USERS_ME_LIMITS_ACROBAT,
    	GET_USERS_ME_SUBSCRIPTIONS,
    	GET_USERS_ME_PREFS_RFE,
    	PUT_USERS_ME_PREFS_RFE,
    	GET_USERS_ME,
    }

    /**
     * Versioned media type sent as Accept on every registered call and on the base URI lookup; the
     * Content-Type variant adds a charset and is set only on the two POST calls.
     */
    private static final String ACCEPT_HEADER_VALUE = "application/vnd.adobe.dex+json;version=1";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/vnd.adobe.dex+json;version=1; charset=UTF-8";

    /**
     * Base URI strings indexed by BASE_URI_TYPE ordinal; entries stay null until populateBaseURIs
     * succeeds.
     */
    private String[] mBaseURI = new String[BASE_URI_TYPE.values().length];
    private Map<CPDF_API_LIST, SVCreatePDFAPICall> mApiMap = new HashMap<CPDF_API_LIST, SVCreatePDFAPICall>();
    /**
     * Set only after all three base URIs are stored; getHttpRequest fetches them again while this
     * is false.
     */
    private boolean mBaseURIpopulated = false;
    /**
     * The cached flags are kept apart from their collections: they start false even though the
     * constructor fills built-in defaults, and only the public setters change them.
     */
    private boolean mExportLocalesCached = false;
    private ArrayList<String> mExportLocales = new ArrayList<String>();
    private boolean mSupportedCreatePDFFileFormatsCached = false;
    private Set<String> mSupportedCreatePDFFileFormats = new HashSet<String>();
    /**
     * Maps a service error code to a localized message, with one table per operation; lookups that
     * miss fall back to a generic failure string.
     */
    private Map<String, String> mExportErrorCodes = new HashMap<String, String>();
    private Map<String, String> mCreateErrorCodes = new HashMap<String, String>();

    /**
     * initErrorCodesArray reads the application context, so SVContext must already hold one before
     * the first getInstance call.
     */
    private SVCreatePDFAPI()
    {
        this.registerAPIs();
        this.initLocalesArray();
        this.initCreatePDFFileFormatsArray();
        this.initErrorCodesArray();
    }

    private static SVCreatePDFAPI sInstance;

    /**
     * Creates the single instance on first use; synchronized so that concurrent first calls build
     * only one.
     */
    public static synchronized SVCreatePDFAPI getInstance()
    {
    	if (sInstance == null)
        {
    		sInstance = new SVCreatePDFAPI();
        }
        return sInstance;
    }

    /**
     * Every call except the locales and file-formats GETs requires an access token; the users/me
     * calls use the USERS base and the rest use the API base. The same headers list is cleared and
     * refilled before each registration.
     */
    private void registerAPIs()
    {
        List<NameValuePair> headers = new ArrayList<NameValuePair>();

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.POST_EXPORTPDF, new SVCreatePDFAPICall(BASE_URI_TYPE.API, HTTP_METHOD_TYPE.POST, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_EXPORTPDF_LOCALES, new SVCreatePDFAPICall(BASE_URI_TYPE.API, HTTP_METHOD_TYPE.GET, false, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_EXPORTPDF_TARGET_FORMATS, new SVCreatePDFAPICall(BASE_URI_TYPE.API, HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        headers.add(new BasicNameValuePair("Content-Type", CONTENT_TYPE_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.POST_CREATEPDF, new SVCreatePDFAPICall(BASE_URI_TYPE.API, HTTP_METHOD_TYPE.POST, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_CREATEPDF_FILE_FORMATS, new SVCreatePDFAPICall(BASE_URI_TYPE.API, HTTP_METHOD_TYPE.GET, false, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_USERS_ME_LIMITS_CONVERSIONS, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_USERS_ME_LIMITS_ACROBAT, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_USERS_ME_SUBSCRIPTIONS, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_USERS_ME_PREFS_RFE, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        // PUT on the prefs path; it shares its endpoint string with GET_USERS_ME_PREFS_RFE and
        // differs only in method.
        mApiMap.put(CPDF_API_LIST.PUT_USERS_ME_PREFS_RFE, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.PUT, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_USERS_ME_STORAGE_DC, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.GET, true, headers));

        headers.clear();
        headers.add(new BasicNameValuePair("Accept", ACCEPT_HEADER_VALUE));
        mApiMap.put(CPDF_API_LIST.GET_USERS_ME, new SVCreatePDFAPICall(BASE_URI_TYPE.USERS, HTTP_METHOD_TYPE.GET, true, headers));
    }

    /**
     * Relative path appended to the base URI. getHttpRequest concatenates the two with no
     * separator, so paths have no leading slash and rely on the base to end in one. The target
     * formats path carries its own query, and the empty default makes getHttpRequest leave the URI
     * unchanged.
     */
    public static String getApiUriEndpoint(CPDF_API_LIST apiName)
    {
    	String endpoint	= "";
    	switch (apiName)
    	{
    		case POST_EXPORTPDF: 						endpoint = "exportpdf";							break;
    		case GET_EXPORTPDF_LOCALES:					endpoint = "exportpdf/locales";					break;
    		case GET_EXPORTPDF_TARGET_FORMATS:			endpoint = "exportpdf/target_formats?validated=1"; break;
    		case POST_CREATEPDF:						endpoint = "createpdf"; 						break;
    		case GET_CREATEPDF_FILE_FORMATS:			endpoint = "createpdf/file_formats";			break;
    		case GET_USERS_ME_LIMITS_CONVERSIONS:		endpoint = "users/me/limits/conversions";		break;
    		case GET_USERS_ME_LIMITS_ACROBAT:			endpoint = "users/me/limits/acrobat";			break;
    		case GET_USERS_ME_SUBSCRIPTIONS:			endpoint = "users/me/subscriptions";			break;
    		case GET_USERS_ME_PREFS_RFE:				endpoint = "users/me/prefs/rfe";				break;
    		case PUT_USERS_ME_PREFS_RFE:				endpoint = "users/me/prefs/rfe";				break;
    		case GET_USERS_ME_STORAGE_DC:				endpoint = "users/me/storage/document_cloud";	break;
    		case GET_USERS_ME:							endpoint = "users/me";							break;
			default:									endpoint = "";									break;
    	}

    	return endpoint;
    }

    /**
     * Initialize Accepted Locales Array
     */
    private void initLocalesArray()
    {
        // Built-in default list of export locales; setExportLocaleArray can replace its contents
        // later.
        mExportLocales.clear();

        mExportLocales.add("en-us");
        mExportLocales.add("en-gb");
        mExportLocales.add("de-de");
        mExportLocales.add("es-es");
        mExportLocales.add("fr-fr");
        mExportLocales.add("it-it");
        mExportLocales.add("ja-jp");
        mExportLocales.add("da-dk");
        mExportLocales.add("fi-fi");
        mExportLocales.add("nb-no");
        mExportLocales.add("nl-nl");
        mExportLocales.add("pt-br");
        mExportLocales.add("sv-se");
    }

    /**
     * Initialize supported CreatePDF File Formats Array
     */
    private void initCreatePDFFileFormatsArray()
    {
        // Extensions are stored lowercase and without a dot, and HashSet membership is
        // case-sensitive, so callers must match that form: for example, a name ending in ".DOCX"
        // has to be checked as "docx".
        mSupportedCreatePDFFileFormats.clear();

        mSupportedCreatePDFFileFormats.add("doc");
        mSupportedCreatePDFFileFormats.add("docx");
        mSupportedCreatePDFFileFormats.add("xls");
        mSupportedCreatePDFFileFormats.add("xlsx");
        mSupportedCreatePDFFileFormats.add("ppt");
        mSupportedCreatePDFFileFormats.add("pptx");

        mSupportedCreatePDFFileFormats.add("odf");
        mSupportedCreatePDFFileFormats.add("odt");
        mSupportedCreatePDFFileFormats.add("odp");
        mSupportedCreatePDFFileFormats.add("ods");
        mSupportedCreatePDFFileFormats.add("odg");
        mSupportedCreatePDFFileFormats.add("sxd");
        mSupportedCreatePDFFileFormats.add("sxc");
        mSupportedCreatePDFFileFormats.add("sxi");
        mSupportedCreatePDFFileFormats.add("sxw");
        mSupportedCreatePDFFileFormats.add("stw");

        mSupportedCreatePDFFileFormats.add("pub");
        mSupportedCreatePDFFileFormats.add("ps");

        mSupportedCreatePDFFileFormats.add("txt");
        mSupportedCreatePDFFileFormats.add("text");
        mSupportedCreatePDFFileFormats.add("rtf");

        mSupportedCreatePDFFileFormats.add("bmp");
        mSupportedCreatePDFFileFormats.add("gif");
        mSupportedCreatePDFFileFormats.add("jpg");
        mSupportedCreatePDFFileFormats.add("jpeg");
        mSupportedCreatePDFFileFormats.add("png");
        mSupportedCreatePDFFileFormats.add("tif");
        mSupportedCreatePDFFileFormats.add("tiff");

        mSupportedCreatePDFFileFormats.add("indd");

        mSupportedCreatePDFFileFormats.add("ai");
        mSupportedCreatePDFFileFormats.add("psd");

        mSupportedCreatePDFFileFormats.add("form");
    }

    private void initErrorCodesArray()
    {
        // Messages are resolved once here in the context's current locale and stored as strings,
        // so a later locale change is not reflected until the tables are rebuilt.
        Context context = SVContext.getInstance().getAppContext();

        mExportErrorCodes.clear();

        // Populate exportpdf error codes
        mExportErrorCodes.put("Error", context.getString(R.string.IDS_EXPORT_FAILED_ERROR));
        mExportErrorCodes.put("StorageQuotaExceeded", context.getString(R.string.IDS_EXPORT_FAILED_STORAGE_QUOTA_EXCEEDED));
        // CloudError shares the generic failure message with Error.
        mExportErrorCodes.put("CloudError", context.getString(R.string.IDS_EXPORT_FAILED_ERROR));

        mExportErrorCodes.put("DocumentCorrupted", context.getString(R.string.IDS_EXPORT_FAILED_DOCUMENT_CORRUPTED));
        mExportErrorCodes.put("ExportPDFQuotaExceeded", context.getString(R.string.IDS_EXPORT_FAILED_QUOTA_EXCEEDED));
        mExportErrorCodes.put("PDFIsPortfolio", context.getString(R.string.IDS_EXPORT_FAILED_PDF_PORTFOLIO));
        mExportErrorCodes.put("PDFNoTables", context.getString(R.string.IDS_EXPORT_FAILED_PDF_NOTABLES));
        mExportErrorCodes.put("SourceIsEncrypted", context.getString(R.string.IDS_EXPORT_FAILED_PASSWORD_PROTECTED));
        mExportErrorCodes.put("TimeOut", context.getString(R.string.IDS_EXPORT_FAILED_TIME_OUT));

        mExportErrorCodes.put("PDFIsEncryptedOrForm", context.getString(R.string.IDS_EXPORT_FAILED_ENCRYPTED_OR_FORM));
        mExportErrorCodes.put("PDFPolicyProtected", context.getString(R.string.IDS_EXPORT_FAILED_POLICY_PROTECTED));
        mExportErrorCodes.put("PDFIsXFAForm", context.getString(R.string.IDS_EXPORT_FAILED_XFA_FORM));


        // Populate general API error codes
        mExportErrorCodes.put("StorageLimitExceeded", context.getString(R.string.IDS_EXPORT_FAILED_STORAGE_QUOTA_EXCEEDED));
        mExportErrorCodes.put("UploadTooLarge", context.getString(R.string.IDS_EXPORT_FAILED_TOO_LARGE));
        mExportErrorCodes.put("VirusDetected", context.getString(R.string.IDS_EXPORT_FAILED_VIRUS_DETECTED));

        // A missing parameter and a missing object both show the file-not-found message;
        // QuotaExceeded maps to the forbidden message rather than to a quota message.
        mExportErrorCodes.put("MissingParameter", context.getString(R.string.IDS_EXPORT_FAILED_FILE_NOT_FOUND));
        mExportErrorCodes.put("ObjectNotFound", context.getString(R.string.IDS_EXPORT_FAILED_FILE_NOT_FOUND));
        mExportErrorCodes.put("QuotaExceeded", context.getString(R.string.IDS_EXPORT_FAILED_FORBIDDEN));
        mExportErrorCodes.put("UserEncrypted", context.getString(R.string.IDS_EXPORT_FAILED_USER_ENCRYPTED));


        // The create table covers fewer codes than the export table; codes found only in the
        // export table, such as DocumentCorrupted, fall back to the generic create failure.
        mCreateErrorCodes.clear();

        // Populate createpdf error codes
        mCreateErrorCodes.put("Error", context.getString(R.string.IDS_CREATE_FAILED_ERROR));
        mCreateErrorCodes.put("StorageQuotaExceeded", context.getString(R.string.IDS_CREATE_FAILED_STORAGE_QUOTA_EXCEEDED));
        mCreateErrorCodes.put("CloudError", context.getString(R.string.IDS_CREATE_FAILED_ERROR));

        mCreateErrorCodes.put("SourceIsEncrypted", context.getString(R.string.IDS_CREATE_FAILED_PASSWORD_PROTECTED));
        mCreateErrorCodes.put("TimeOut", context.getString(R.string.IDS_CREATE_FAILED_TIME_OUT));

        // Populate general API error codes
        mCreateErrorCodes.put("StorageLimitExceeded", context.getString(R.string.IDS_CREATE_FAILED_STORAGE_QUOTA_EXCEEDED));
        mCreateErrorCodes.put("UploadTooLarge", context.getString(R.string.IDS_CREATE_FAILED_TOO_LARGE));
        mCreateErrorCodes.put("VirusDetected", context.getString(R.string.IDS_CREATE_FAILED_VIRUS_DETECTED));
        mCreateErrorCodes.put("UnsupportedType", context.getString(R.string.IDS_CREATE_FAILED_UNSUPPORTED_TYPE));
        mCreateErrorCodes.put("CreatePDFQuotaExceeded", context.getString(R.string.IDS_CREATE_FAILED_QUOTA_EXCEEDED));

        mCreateErrorCodes.put("MissingParameter", context.getString(R.string.IDS_CREATE_FAILED_FILE_NOT_FOUND));
        mCreateErrorCodes.put("ObjectNotFound", context.getString(R.string.IDS_CREATE_FAILED_FILE_NOT_FOUND));
        mCreateErrorCodes.put("QuotaExceeded", context.getString(R.string.IDS_CREATE_FAILED_FORBIDDEN));
        mCreateErrorCodes.put("UserEncrypted", context.getString(R.string.IDS_CREATE_FAILED_USER_ENCRYPTED));
    }

    /**
     * Looks up the export message. A null or unknown code gets the generic export failure string,
     * because HashMap.get returns null for both, so the result is non-null as long as the resource
     * resolves.
     */
    public String getExportPDFErrorReasonFromCode(String errorCode)
    {
        String errorDesc = mExportErrorCodes.get(errorCode);

        if (errorDesc == null)
        {
            errorDesc = SVContext.getInstance().getAppContext().getString(R.string.IDS_EXPORT_FAILED_ERROR);
        }

        return errorDesc;
    }

    /**
     * Same lookup as for export, but against the create table and its own generic fallback.
     */
    public String getCreatePDFErrorReasonFromCode(String errorCode)
    {
        String errorDesc = mCreateErrorCodes.get(errorCode);

        if (errorDesc == null)
        {
            errorDesc = SVContext.getInstance().getAppContext().getString(R.string.IDS_CREATE_FAILED_ERROR);
        }

        return errorDesc;
    }

    // Generic method to return HttpRequest.
    public HttpRequestBase getHttpRequest(CPDF_API_LIST apiName, String... params) throws IOException
    {
        // Lazy base URI fetch: the first request, or the first after invalidateBaseURI, performs a
        // blocking GET to the master URI and passes any IOException on to the caller.
        if (!this.isBaseURIPopulated())
        {
            this.getBaseURIs();
        }

        // Takes the request object from the registered call; its URI at this point is the prefix
        // that the endpoint is appended to.
        HttpRequestBase httpRequest = mApiMap.get(apiName).getHttpRequest();
        String endpoint = SVCreatePDFAPI.getApiUriEndpoint(apiName);

        URI finalURI = null;
        if (endpoint != null && endpoint.length() > 0)
        {
            try
            {
                // Plain string concatenation: a prefix ending in "api/" plus "exportpdf" yields
                // "api/exportpdf".
                finalURI = new URI(httpRequest.getURI() + endpoint);

                // Special processing for /api/users/me URI
                if (apiName == CPDF_API_LIST.GET_USERS_ME)
                {
                    String query = "fields=subscriptions,limits/conversions,limits/acrobat,storage/document_cloud";
                    // Rebuilds the URI with a fixed fields query that asks for subscriptions, both
                    // limits and document cloud storage in one response. Any query already on the
                    // URI is replaced, and the multi-argument constructor quotes characters that
                    // are not legal in a query.
                    finalURI = new URI(finalURI.getScheme(), finalURI.getAuthority(), finalURI.getPath(), query, finalURI.getFragment());
                }

                if (finalURI != null)
                {
                    httpRequest.setURI(finalURI);
                }
            }
            catch (URISyntaxException e)
            {
                // On a malformed URI the request keeps its earlier URI and is still returned.
                e.printStackTrace();
            }
        }

        boolean needsTokenHeader = this.requiresAccessToken(apiName);

        if (needsTokenHeader)
        {
            // The token is read when the request is built, so a request built before a token
            // refresh carries the old token.
            String bearerToken = "Bearer " + SVCloudNetworkManager.getAccessToken();
            httpRequest.setHeader("Authorization", bearerToken);
        }

        return httpRequest;
    }

    // Generic method to build and execute the HttpRequest for an API.
    public JSONObject executeAPI(CPDF_API_LIST apiName, String... params) throws IOException
    {
        // Builds the request, including any base URI fetch, then hands it with the registered
        // method to the network manager, which returns the parsed JSON response.
        HttpRequestBase httpRequest = this.getHttpRequest(apiName);
        HTTP_METHOD_TYPE methodType = this.getMethodType(apiName);

        JSONObject jsonResponse = SVCloudNetworkManager.executeHttpRequest(httpRequest, methodType);
        return jsonResponse;
    }

    public HTTP_METHOD_TYPE getMethodType(CPDF_API_LIST apiName)
    {
        return mApiMap.get(apiName).getMethodType();
    }

    public boolean requiresAccessToken(CPDF_API_LIST apiName)
    {
        return mApiMap.get(apiName).requiresAcessToken();
    }

    /**
     * Sends a GET without an Authorization header, carrying the client id header, to the master
     * URI's base_uris path, then stores the three returned URIs.
     */
    public void getBaseURIs() throws IOException
    {
        String targetUrl = this.getMasterUri() + "/base_uris";
        HttpGet httpRequest = new HttpGet(targetUrl);
        httpRequest.addHeader("Accept", ACCEPT_HEADER_VALUE);
        httpRequest.addHeader("x-api-client-id", SVContext.getServerApiClientId());

        JSONObject jsonBaseURIs = SVCloudNetworkManager.executeHttpRequest(httpRequest, HTTP_METHOD_TYPE.GET);
        this.populateBaseURIs(jsonBaseURIs);
    }

    private static String PROD_CPDF_MASTER_URI_PRODUCTION = "https://createpdf.acrobat.com/createpdf/api";
    private static String PROD_CPDF_MASTER_URI_STAGE = "https://createpdf.stage.acrobat.com/createpdf/api";
    private static String PROD_CPDF_MASTER_URI_TEST = "https://createpdf.test.dexilab.acrobat.com/createpdf/api";

    /**
     * Production is the default. Only pre-RC builds consult the account, and there a custom URI
     * takes priority over the named environment. Example: with no custom URI, a master URI of
     * "Stage" selects the stage constant, while an unrecognized name keeps the production default.
     */
    private static String getMasterUri()
    {
        String uri = PROD_CPDF_MASTER_URI_PRODUCTION;
        if (SVConfig.PRE_RC_ONLY)
        {
            String customURI = SVServicesAccount.getInstance().getCustomURI();
            // if Account has a custom URI
            if (customURI != null)
            {
                uri = customURI;
            }
            else
            {
                String masterURI = SVServicesAccount.getInstance().getMasterURI();
                
                if (masterURI.equals("Prod"))
                {
                    uri = PROD_CPDF_MASTER_URI_PRODUCTION;
                }
                else if (masterURI.equals("Stage"))
                {
                    uri = PROD_CPDF_MASTER_URI_STAGE;
                }
                else if (masterURI.equals("Test"))
                {
                    uri = PROD_CPDF_MASTER_URI_TEST;
                }
            }
        }

        return uri;
    }

    private void populateBaseURIs(JSONObject jsonBaseURIs) throws IOException
    {
        try
        {
            // getString throws JSONException when any of the three keys is missing, and that is
            // rethrown below as IOException. A partial response therefore leaves the flag false
            // and the old URIs in place.
            String imsStr = jsonBaseURIs.getString("ims");
            String apiStr = jsonBaseURIs.getString("api");
            String usersStr = jsonBaseURIs.getString("users");

            boolean ignoreHTTPS = false;
            if (SVConfig.PRE_RC_ONLY)
            {
                String customURI = SVServicesAccount.getInstance().getCustomURI();

                // if Account has a custom URI
                if (customURI != null)
                {
                    ignoreHTTPS = true;
                }
            }

            // All three base URIs must use HTTPS unless a pre-RC build uses a custom URI;
            // otherwise the whole response is refused before anything is stored.
            if (ignoreHTTPS == false)
            {
                if (SVUtils.isHttpsURI(imsStr) == false || SVUtils.isHttpsURI(apiStr) == false || SVUtils.isHttpsURI(usersStr) == false)
                {
                    throw new IOException();
                }
            }

            mBaseURI[BASE_URI_TYPE.IMS.ordinal()] = imsStr;
            mBaseURI[BASE_URI_TYPE.API.ordinal()] = apiStr;
            mBaseURI[BASE_URI_TYPE.USERS.ordinal()] = usersStr;

            // Set last, so the flag is true only once every slot holds a value from the same
            // response.
            mBaseURIpopulated = true;
        }
        catch (JSONException e)
        {
            throw new IOException();
        }
    }

    public String getBaseURI(BASE_URI_TYPE baseURIType)
    {
        // Returns null until the first successful populateBaseURIs.
        return mBaseURI[baseURIType.ordinal()];
    }

    public boolean isBaseURIPopulated()
    {
        return mBaseURIpopulated;
    }

    /**
     * Only clears the flag; the stored URIs stay readable through getBaseURI until the next
     * getHttpRequest fetches and overwrites them.
     */
    public void invalidateBaseURI() {
        mBaseURIpopulated = false;
    }

    public boolean isExportLocalesCached()
    {
        return mExportLocalesCached;
    }

    /**
     * This flag is independent of the list; callers set it after they replace the contents.
     */
    public void setIsExportLocalesCached(boolean value)
    {
        mExportLocalesCached = value;
    }

    /**
     * Replaces the contents in place rather than swapping the reference, so a list obtained
     * earlier from getExportLocalesArray sees the new values.
     */
    public void setExportLocaleArray(ArrayList<String> exportLocales)
    {
        mExportLocales.clear();
        mExportLocales.addAll(exportLocales);
    }

    public ArrayList<String> getExportLocalesArray()
    {
        // Returns the live internal list, so changes made by a caller alter what later callers
        // read.
        return mExportLocales;
    }

    public boolean isSupportedCreatePDFFileFormatsCached()
    {
        return mSupportedCreatePDFFileFormatsCached;
    }

    /**
     * Independent of the set's contents; callers set it after setSupportedCreatePDFFileFormats to
     * record that the set is current.
     */
    public void setIsSupportedCreatePDFFileFormatsCached(boolean value)
    {
        mSupportedCreatePDFFileFormatsCached = value;
    }

    /**
     * Refills the existing set in place, so references from getSupportedCreatePDFFileFormats see
     * the replacement.
     */
    public void setSupportedCreatePDFFileFormats(Set<String> createPDFFileFormats)
    {
        mSupportedCreatePDFFileFormats.clear();
        mSupportedCreatePDFFileFormats.addAll(createPDFFileFormats);
    }

    public Set<String> getSupportedCreatePDFFileFormats()
    {
        // Returns the live internal set; callers that add or remove entries change what every
        // other user of the singleton sees.
        return mSupportedCreatePDFFileFormats;
    }
}
