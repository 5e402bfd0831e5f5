/*
 * Holds process-wide state for the services library: the application context, server API client ID
 * and analytics helper, set once by register. getInstance lazily builds the singleton, and its
 * constructor throws unless register ran first, so register must come before getInstance or
 * isRunningOnTablet. A second register call throws as well.
 */
package com.adobe.libs.services.content;

import android.content.Context;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.libs.services.R;

/**
 * All Services-specific global data should be put in this class.
 */
public class SVContext
{
    private static SVContext sSVContext = null;
    private static Context sGlobalAppContext = null;
    private static DCMAnalytics sAnalyticsHelper = null;

    private static String sServerApiClientId;

    public static synchronized SVContext getInstance()
    {
        if (sSVContext == null)
        {
            sSVContext = new SVContext();
        }

        return sSVContext;
    }

    private SVContext()
    {
        if (sGlobalAppContext == null)
        {
            //Your-App must enforce register method requirement.
            throw new RuntimeException("Library not registered.");
        }
    }

    public static void register(Context context, String serverApiClientId, DCMAnalytics analyticsHelperObject)
    {
        if (sGlobalAppContext != null)
        {
            //Your-App must enforce register method requirement.
            throw new RuntimeException("Library already registered");
        }

        sGlobalAppContext = context;
        sServerApiClientId = serverApiClientId;
        sAnalyticsHelper = analyticsHelperObject;
    }

    public Context getAppContext()
    {
        return sGlobalAppContext;
    }

    public static boolean isRunningOnTablet()
    {
        // Goes through getInstance, so this throws RuntimeException if register has not yet been
        // called.
        return getInstance().getAppContext().getResources().getBoolean(R.bool.isRunningOnTablet);
    }

    public static String getServerApiClientId()
    {
        // Null until register runs, and then it holds whatever value was passed in, including
        // null.
        return sServerApiClientId;
    }

    public static DCMAnalytics getAnalyticsHelper()
    {
        return sAnalyticsHelper;
    }

}
