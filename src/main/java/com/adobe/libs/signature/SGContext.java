/*
 * Keeps library-wide state in statics: the app context, analytics helper, app name and an optional
 * file provider. register sets them once and throws if called again. getInstance then hands out
 * one shared object whose getters read those statics, and it throws if register has not run yet.
 */
package com.adobe.libs.signature;

import android.content.Context;

import com.adobe.dcmanalytics.DCMAnalytics;

public class SGContext {
    private static Context sGlobalAppContext = null;
    private static SGContext sSGContext = null;
    private static DCMAnalytics sAnalyticsHelper = null;
    private static String sAppName;
    private static String sFileProvider;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SGContext getInstance() {
        if (sSGContext == null) {
            sSGContext = new SGContext();
        }
        return sSGContext;
    }

    private SGContext () {
        if (sGlobalAppContext == null) {
            throw new RuntimeException("Library not registered.");
        }
    }

    public static void register (Context context, DCMAnalytics analyticsHelper, String appName){
        // The check looks only at the context, so a register call with a null context leaves
        // registration open.
        if(sGlobalAppContext != null)  {
            throw new RuntimeException("Library already registered");
        }
        sGlobalAppContext = context;
        sAnalyticsHelper = analyticsHelper;
        sAppName = appName;
    }

    public static void register (Context context, DCMAnalytics analyticsHelper, String appName, String fileProvider){
        if(sGlobalAppContext != null)  {
            throw new RuntimeException("Library already registered");
        }
        sGlobalAppContext = context;
        sAnalyticsHelper = analyticsHelper;
        sAppName = appName;
        sFileProvider = fileProvider;
    }



    public Context getAppContext() {
        return sGlobalAppContext;
    }

    public DCMAnalytics getAnalyticsHelper() {
        return sAnalyticsHelper;
    }

    public String getAppName() {
        return sAppName;
    }

    /**
     * Null unless the four-argument register was used.
     */
    public String getFileProvider () {return sFileProvider;}
}
