// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the social sign-in launcher.
package com.adobe.creativesdk.foundation.adobeinternal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;

/**
 * Stand-in of the sign-in SDK: a sign-in launcher that carries a social provider's token.
 */
public class AdobeAuthSocialSessionLauncher extends AdobeAuthSessionLauncher
{
    private AdobeSocialLoginParams mSocialLoginParams;

    public AdobeSocialLoginParams getSocialLoginParams()
    {
        return mSocialLoginParams;
    }

    public static class Builder extends LauncherBuilder<AdobeAuthSocialSessionLauncher, Builder>
    {
        public Builder()
        {
            super(new AdobeAuthSocialSessionLauncher());
        }

        public Builder withSocialLoginParams(AdobeSocialLoginParams params)
        {
            mLauncher.mSocialLoginParams = params;
            return this;
        }
    }
}
