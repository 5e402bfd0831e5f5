/*
 * Constants and enums shared across the services library: server base addresses for each
 * environment, HTTP status codes and header names, data keys, activity request codes, cache
 * limits, timeouts, MIME type pairs, and lookups from subscription names to service types. The
 * stage and test addresses and SHOW_LOGS_CLOUD take their values from SVConfig.PRE_RC_ONLY when
 * the class initializes, so code that uses them must allow for null.
 * SERVICES_VARIANTS.getVariantFromName turns a subscription name into a variant that carries its
 * display name and SERVICE_TYPE.
 */
package com.adobe.libs.services.utils;

import com.adobe.libs.services.config.SVConfig;

import java.io.File;

public final class SVConstants {
    public static final String MASTER_URI_KEY_PROD = "Prod";
    public static final String MASTER_URI_KEY_STAGE = "Stage";
    public static final String MASTER_URI_KEY_TEST = "Test";

    public static final String MASTER_URI_PRODUCTION = "https://files.acrobat.com/api";
    /**
     * When SVConfig.PRE_RC_ONLY is false this address is null, and so are the other stage and test
     * addresses; only the production ones are always set.
     */
    public static final String MASTER_URI_STAGE = SVConfig.PRE_RC_ONLY ? "https://files.stage.acrobat.com/api" : null;
    public static final String MASTER_URI_TEST = SVConfig.PRE_RC_ONLY ? "https://files.test.dexilab.acrobat.com/api" : null;
    public static final String CPDF_MASTER_URI_PRODUCTION = "https://createpdf.acrobat.com/createpdf/api";
    public static final String CPDF_MASTER_URI_STAGE = SVConfig.PRE_RC_ONLY ? "https://createpdf.stage.acrobat.com/createpdf/api" : null;
    public static final String CPDF_MASTER_URI_TEST = SVConfig.PRE_RC_ONLY ? "https://createpdf.test.dexilab.acrobat.com/createpdf/api" : null;
    public static final boolean SHOW_LOGS_CLOUD = SVConfig.PRE_RC_ONLY;

    /**
     * These are the standard HTTP statuses: 415 Unsupported Media Type, 403 Forbidden, 401
     * Unauthorized (here taken to mean an invalid token), 400 Bad Request and 404 Not Found.
     */
    public static final int UNSUPPORTED_MEDIA_TYPE_STATUS_CODE_415 = 415;
    public static final int STATUS_CODE_FORBIDDEN = 403;
    public static final int STATUS_CODE_INVALID_TOKEN = 401;
    public static final int STATUS_CODE_400 = 400;
    public static final int STATUS_CODE_404 = 404;
    public static final String X_API_CLIENT_ID_KEY = "x-api-client-id";
    public static final String AUTHORIZATION_TAG = "Authorization";
    /**
     * The trailing space matters, because BEARER_TAG + token gives "Bearer <token>", the form
     * expected in the Authorization header.
     */
    public static final String BEARER_TAG = "Bearer ";
    public static final String AUTHENTICATION_TYPE = "device";
    public static final String ETAG_FILE_SUFFIX = "_ETag";
    /**
     * In a standard conditional GET, a stored ETag sent in If-None-Match gets a 304 reply when the
     * server copy is unchanged, so the cached file can be kept.
     */
    public static final String IF_NONE_MATCH_HEADER = "If-None-Match";
    public static final int NOT_MODIFIED_STATUS_CODE_304 = 304;
    public static final int SERVICE_UNAVAILABLE_CODE_503 = 503;
    public static final int PRECONDITION_FAILED_STATUS_CODE_412 = 412;
    /**
     * Each tag ends with an underscore so that a code can be appended to it, for example
     * "StatusCode_" + 404 gives "StatusCode_404".
     */
    public static final String STATUS_CODE_TAG = "StatusCode_";
    public static final String ERROR_CODE_TAG = "ErrorCode_";
    public static final String RETRY_AFTER_TAG = "Retry-After_";
    public static final String ERROR_CODE_DUPLICATE_NAME = "DuplicateName";
    /**
     * These keys are matched case-sensitively, so their spelling has to match the data exactly.
     */
    public static final String LAST_PAGEINDEX_TAG = "last_pagenum";
    public static final String ASSETS_TAG = "assets";
    public static final String BOOKMARK_TAG = "bookmarks";
    public static final String ASSET_TAG = "asset";
    public static final String LAST_ACCESS_TAG = "last_access";
    public static final String ROOTED_TAG = "rooted";
    public static final String PARENT_ID_TAG = "parent_id";
    public static final String MODIFIED_TAG = "modified";
    public static final String SIZE_TAG = "size";
    public static final String ID_TAG = "id";
    public static final String NAME_TAG = "name";
    public static final String MD5_DIGEST_TAG = "md5_digest";
    public static final String OBJECT_TYPE_TAG = "object_type";
    public static final String SHARE_LINK_NOT_ALLOWED_ERROR_CODE = "NonNativeFilesNotAllowed";
    public static final String RENAMED_TO_TAG = "renamed_to";
    public static final String RFE_UI_VISIBLE_TAG = "ui_visible";
    public static final String RFE_ENABLED_TAG = "enabled";
    public static final String RFE_AUTOUPLOAD_ALLOWED_TAG = "autoupload_allowed";
    public static final String READER_CUSTOM_PROTOCOL = "readermobile://";
    public static final String SOURCE_TAG = "source";
    public static final String DEVICE_TOKEN_PARAM_STRING = "device_token";
    public static final String HTTPS_STR = "https";
    public static final String HTTP_STR = "http";
    /**
     * The request codes 2001 to 2004, 2500 to 2502 and 9001 are all distinct, so a returned result
     * can be traced back to the request that started it.
     */
    public static final int FACEBOOK_SIGN_IN_REQUEST_CODE = 2001;
    public static final int IMS_SIGN_IN_REQUEST_CODE = 2002;
    public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 2003;
    public static final int IMS_SIGN_UP_REQUEST_CODE = 2004;
    public static final int RC_SIGN_IN = 9001;
    public static final int SERVICES_LOGIN_REQ_CODE = 2500;
    public static final int SERVICES_FB_REQ_CODE = 2501;
    public static final int SERVICES_GOOGLE_REQ_CODE = 2502;
    /**
     * This is one comma-separated list of scopes in a single string.
     */
    public static final String IMS_SCOPE_STRING = "AdobeID,openid,skybox";
    public static final String IMS_STATE_STRING = "ReaderMobileAndroid4:Login";
    public static final int OUTBOX_MAX_RETRY_ATTEMPTS = 4;
    public static final String CACHE_LOCATION_KEY = "cacheLocationKey";
    public static final String CACHE_SIZE_KEY = "cacheSizeLimit";
    /**
     * This is a fraction, so 0.5 means half.
     */
    public static final double AVAILABLE_CACHE_PERCENT = 0.5;
    public static final String CLOUD_LOCAL_DIRECTORY = ".Skybox.Cache";

    /**
     * A value of -1 marks a transfer whose progress can't be measured, and 0 marks one whose
     * progress can.
     */
    public static final int INDETERMINANT_FILE_TRANSFER = -1;
    public static final int DETERMINANT_FILE_TRANSFER = 0;
    /**
     * The product is computed in int and then widened to long: 100*1024*1024 = 104,857,600 bytes
     * fits in int, and so does the 10,485,760 minimum below. A factor above 2047 MB would overflow
     * before widening.
     */
    public static final long CLOUD_CACHE_SIZE_LIMIT = 100 * 1024 * 1024;
    public static final long CLOUD_CACHE_MIN_LIMIT = 10 * 1024 * 1024;
    // Default Timeout value in Ms
    public static final int EPDF_TIMEOUT = 17 * 60 * 1000;
    public static final int CPDF_TIMEOUT = 14 * 60 * 1000;
    public static final int CONNECTION_TIMEOUT = 20 * 1000;
    public static final int SOCKET_TIMEOUT = 20 * 1000;
    public static final int TOAST_MSG_DISPLAY_TIME_IN_MS = 1500;

    /**
     * This is the platform path separator, so the cloud root is the single string "/" on Android.
     */
    public static final String CLOUD_ROOT_DIRECTORY = File.separator;
    public static final String CLOUD_UPLOAD_FOLDER = "";
    public static final String RFE_UPLOAD_DIR = "auto_upload";
    public static final String CLOUD_UPDATE_COPY_FILE = "temp_file";

    /**
     * Each pair maps the platform name for a type to its standard name, and
     * SVFileUtils.getBlueHeronMimeTypeForFile swaps the first name of each pair for the second.
     */
    public static final String BMP_ANDROID_MIMETYPE_STR = "image/x-ms-bmp";
    public static final String BMP_MIMETYPE_STR = "image/bmp";
    public static final String PHOTOSHOP_ANDROID_MIMETYPE_STR = "image/x-photoshop";
    public static final String PHOTOSHOP_MIMETYPE_STR = "image/vnd.adobe.photoshop";

    /**
     * The private constructor keeps this holder of static members from being instantiated.
     */
    private SVConstants()
    {
        
    }

    /**
     * Several subscription names share one SERVICE_TYPE (PDFPack and AcrobatStd both map to
     * CREATEPDF_SERVICE), so a variant can't be recovered from its service type alone.
     */
    public enum SERVICES_VARIANTS
    {
        ADC_SUBSCRIPTION("Acrobat.com", "Adobe Document Cloud", SERVICE_TYPE.ADC_SERVICE),
        EXPORT_PDF_SUBSCRIPTION("ExportPDF", "Adobe Export PDF", SERVICE_TYPE.EXPORTPDF_SERVICE),
        CREATE_PDF_SUBSCRIPTION("CreatePDF", "Adobe Create PDF", SERVICE_TYPE.CREATEPDF_SERVICE),
        PDF_PACK_SUBSCRIPTION("PDFPack", "Adobe PDF Pack", SERVICE_TYPE.CREATEPDF_SERVICE),
        ACROBAT_STANDARD_SUBSCRIPTION("AcrobatStd", "Adobe Acrobat Standard", SERVICE_TYPE.CREATEPDF_SERVICE),
        ACROBAT_PRO_SUBSCRIPTION("AcrobatPlus", "Adobe Acrobat Pro DC", SERVICE_TYPE.ACROBATPRO_SERVICE),
        /**
         * Send & Track is a known name, but it maps to UNAVAILABLE_SERVICE.
         */
        ACROBAT_SEND_SUBSCRIPTION("SendNow", "Adobe Send & Track", SERVICE_TYPE.UNAVAILABLE_SERVICE);

        public final String mName;
        public final SERVICE_TYPE mServiceType;
        public final String mDisplayName;

        SERVICES_VARIANTS(String name, String displayName, SERVICE_TYPE serviceType)
        {
            mName = name;
            mServiceType = serviceType;
            mDisplayName = displayName;
        }

        /**
         * The method scans values() in declaration order and compares mName with a case-sensitive
         * equals. "PDFPack" gives PDF_PACK_SUBSCRIPTION, while "pdfpack", an unknown name or null
         * (equals(null) is false) all fall through to ADC_SUBSCRIPTION.
         */
        public static SERVICES_VARIANTS getVariantFromName(String subscriptionName)
        {
            SERVICES_VARIANTS retValue = null;

            SVConstants.SERVICES_VARIANTS[] variants = values();
            for (SVConstants.SERVICES_VARIANTS variant : variants)
            {
                if (variant.mName.equals(subscriptionName))
                {
                    retValue = variant;
                    break;
                }
            }

            if (retValue == null)
            {
                // The assert only fires when JVM assertions are enabled, and otherwise execution
                // goes on to the default.
                assert (false);
                retValue = ADC_SUBSCRIPTION; // default
            }
            return retValue;
        }
    }

    public enum HTTP_METHOD_TYPE
    {
        GET,
        POST,
        DELETE,
        PUT
    }

    public enum SERVICE_AUTH_SIGNIN_TYPE
    {
        IMS,
        IMS_SIGNUP,
        FACEBOOK,
        GOOGLE,
        UNKNOWN,
    }

    public enum ACCOUNT_TYPE
    {
        ADOBEID,
        ENTERPRISE,
        FEDERATED,
        UNKNOWN,
    }

    public enum SERVICE_TYPE
    {
        ADC_SERVICE,
        EXPORTPDF_SERVICE,
        CREATEPDF_SERVICE,
        ACROBATPRO_SERVICE,
        UNAVAILABLE_SERVICE
    }

    // Result when a service tries to perform a task
    public enum CLOUD_TASK_RESULT
    {
        SUCCESS,
        FAILURE,
        QUOTA_EXCEEDED,
        OFFLINE,
        LOW_MEMORY,
        ENCRYPTION_KEY_REVOKED
    }
}
