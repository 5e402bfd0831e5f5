// Stand-in for the maker's sign-in SDK (a sign-in service, not served): a Facebook sign-in token.
package com.adobe.creativesdk.foundation.adobeinternal.auth;

/**
 * Stand-in of the sign-in SDK: a Facebook access token.
 */
public class AdobeFacebookLoginParams extends AdobeSocialLoginParams
{
    public AdobeFacebookLoginParams(String token)
    {
        super(SocialProvider.FACEBOOK, token);
    }
}
