package com.adobe.creativesdk.foundation.adobeinternal.auth;

import android.app.Activity;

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

    public static class Builder
    {
        private final AdobeAuthSocialSessionLauncher mLauncher = new AdobeAuthSocialSessionLauncher();

        public Builder withActivity(Activity activity)
        {
            mLauncher.mActivity = activity;
            return this;
        }

        public Builder withSocialLoginParams(AdobeSocialLoginParams params)
        {
            mLauncher.mSocialLoginParams = params;
            return this;
        }

        public Builder withRequestCode(int requestCode)
        {
            mLauncher.mRequestCode = requestCode;
            return this;
        }

        public AdobeAuthSocialSessionLauncher build()
        {
            return mLauncher;
        }
    }
}
