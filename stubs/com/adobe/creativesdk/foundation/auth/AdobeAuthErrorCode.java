// Stand-in for the maker's sign-in SDK (a sign-in service, not served): sign-in error codes.
package com.adobe.creativesdk.foundation.auth;

/**
 * Stand-in of the sign-in SDK: why a sign-in did not complete.
 */
public enum AdobeAuthErrorCode
{
    ADOBE_AUTH_ERROR_CODE_USER_CANCELLED,
    ADOBE_AUTH_ERROR_CODE_AGE_VERIFICATION,
    ADOBE_AUTH_ERROR_CODE_UPDATED_TOU,
    ADOBE_AUTH_ERROR_CODE_EMAIL_VERIFICATION,
    ADOBE_AUTH_ERROR_CODE_USER_INTERACTION_REQUIRED,
    ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR
}
