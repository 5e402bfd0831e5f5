// Stand-in for the maker's sign-in SDK (a sign-in service, not served): a social provider's sign-in token.
package com.adobe.creativesdk.foundation.adobeinternal.auth;

/**
 * Stand-in of the sign-in SDK: the token a social provider gave for the sign-in service.
 */
public abstract class AdobeSocialLoginParams
{
    public enum SocialProvider
    {
        FACEBOOK,
        GOOGLE
    }

    private final SocialProvider mProvider;
    private final String mToken;

    protected AdobeSocialLoginParams(SocialProvider provider, String token)
    {
        mProvider = provider;
        mToken = token;
    }

    public SocialProvider getProvider()
    {
        return mProvider;
    }

    public String getToken()
    {
        return mToken;
    }
}
