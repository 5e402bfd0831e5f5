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
