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
