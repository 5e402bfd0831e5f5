// Stand-in for the maker's sign-in SDK (a sign-in service, not served): a Google sign-in token.
package com.adobe.creativesdk.foundation.adobeinternal.auth;

/**
 * Stand-in of the sign-in SDK: a Google ID token.
 */
public class AdobeGoogleLoginParams extends AdobeSocialLoginParams
{
    public AdobeGoogleLoginParams(String token)
    {
        super(SocialProvider.GOOGLE, token);
    }
}
