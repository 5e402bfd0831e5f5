/*
 * Shared constants for the e-sign network code: two header names, several error-code strings and
 * the HTTP status codes 400, 401, 403, 404 and 415 as ints.
 */
package com.adobe.libs.esignservices.utils;

/**
 * A class to store some constants used in ESIGN cloud lib
 */
public class ESConstants
{
    /**
     * Header name under which ESImageRequest and ESMultipartRequest put the server API client id
     * in getHeaders.
     */
    public static final String X_API_CLIENT_ID_KEY = "x-api-client-id";
    public static final String ACCESS_TOKEN_KEY = "Access-Token";

    public static final String NO_SIGNATURE_ASSOCIATED = "NO_SIGNATURE_ASSOCIATED";
    public static final String INVALID_IMAGE_TYPE = "INVALID_IMAGE_TYPE";
    public static final String NO_MEDIA_TYPE = "NO_MEDIA_TYPE";
    /**
     * Plain ints that can be compared with ESServicesUtils.getStatusCodeFromError, which returns 0
     * when an error has no network response.
     */
    public static final int STATUS_CODE_400 = 400;
    public static final int STATUS_CODE_401 = 401;
    public static final int STATUS_CODE_403 = 403;
    public static final int STATUS_CODE_404 = 404;
    public static final int STATUS_CODE_415 = 415;
    public static final String INVALID_ACCESS_TOKEN = "INVALID_ACCESS_TOKEN";
    public static final String UNSUPPORTED_MEDIA_TYPE = "UNSUPPORTED_MEDIA_TYPE";
    public static final String LARGE_FILE_SIZE = "LARGE_FILE_SIZE";
    public static final String TRANSIENT_RESOURCE_PROCESSING_FAILED = "TRANSIENT_RESOURCE_PROCESSING_FAILED";
    public static final String TRANSIENT_RESOURCE_VIRUS_DETECTED = "TRANSIENT_RESOURCE_VIRUS_DETECTED";
}
