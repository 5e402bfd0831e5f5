// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the sign-in screen's launcher.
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

    public static class Builder extends LauncherBuilder<AdobeAuthSessionLauncher, Builder>
    {
        public Builder()
        {
            super(new AdobeAuthSessionLauncher());
        }

        public Builder withContinuableErrorCode(AdobeAuthErrorCode errorCode)
        {
            mLauncher.mContinuableErrorCode = errorCode;
            return this;
        }
    }

    /**
     * What the builders of this and the social launcher both set; B is the builder's own class, so
     * that its calls chain with its own ones.
     */
    @SuppressWarnings("unchecked")
    public abstract static class LauncherBuilder<L extends AdobeAuthSessionLauncher, B extends LauncherBuilder<L, B>>
    {
        protected final L mLauncher;

        protected LauncherBuilder(L launcher)
        {
            mLauncher = launcher;
        }

        public B withActivity(Activity activity)
        {
            mLauncher.mActivity = activity;
            return (B) this;
        }

        public B withRequestCode(int requestCode)
        {
            mLauncher.mRequestCode = requestCode;
            return (B) this;
        }

        public L build()
        {
            return mLauncher;
        }
    }
}
