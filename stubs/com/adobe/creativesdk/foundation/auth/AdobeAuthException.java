// Stand-in for the maker's sign-in SDK (a sign-in service, not served): a sign-in error.
package com.adobe.creativesdk.foundation.auth;

/**
 * Stand-in of the sign-in SDK: a sign-in error with its code.
 */
public class AdobeAuthException extends Exception
{
    private final AdobeAuthErrorCode mErrorCode;

    public AdobeAuthException(AdobeAuthErrorCode errorCode, String description)
    {
        super(description);
        mErrorCode = errorCode;
    }

    public AdobeAuthErrorCode getErrorCode()
    {
        return mErrorCode;
    }

    public String getDescription()
    {
        return getMessage();
    }
}
