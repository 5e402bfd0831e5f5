package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/**
 * Stand-in of the sign-in SDK: which activity starts the sign-in screen, with which request code.
 */
public class AdobeAuthSessionLauncher
{
    /** The request code of a continuable event, which the caller does not choose. */
    public static final int DEFAULT_REQUEST_CODE = 2002;

    protected Activity mActivity;
    protected int mRequestCode = DEFAULT_REQUEST_CODE;
    protected AdobeAuthErrorCode mContinuableErrorCode;

    public Activity getActivity()
    {
        return mActivity;
    }

    public int getRequestCode()
    {
        return mRequestCode;
    }

    public AdobeAuthErrorCode getContinuableErrorCode()
    {
        return mContinuableErrorCode;
    }

    public static class Builder
    {
        private final AdobeAuthSessionLauncher mLauncher = new AdobeAuthSessionLauncher();

        public Builder withActivity(Activity activity)
        {
            mLauncher.mActivity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode)
        {
            mLauncher.mRequestCode = requestCode;
            return this;
        }

        public Builder withContinuableErrorCode(AdobeAuthErrorCode errorCode)
        {
            mLauncher.mContinuableErrorCode = errorCode;
            return this;
        }

        public AdobeAuthSessionLauncher build()
        {
            return mLauncher;
        }
    }
}
