// Stand-in for the maker's sign-in SDK (a sign-in service, not served): the SDK's set-up with the application context.
package com.adobe.creativesdk.foundation;

import android.content.Context;

/**
 * Stand-in for the maker's sign-in SDK (not served): keeps the application context that the
 * auth manager stand-in stores its session with.
 */
public final class AdobeCSDKFoundation
{
    private static Context sApplicationContext;

    private AdobeCSDKFoundation()
    {
    }

    public static void initializeCSDKFoundation(Context context)
    {
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext()
    {
        return sApplicationContext;
    }
}
