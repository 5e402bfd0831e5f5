/*
 * Holds the one app-wide Android Context for the connectors library. register must run once before
 * getInstance, which throws until then, and register also hands the client handler to
 * CNConnectorManager. logit writes debug lines only when the build flag allows it.
 */
package com.adobe.libs.connectors;

import android.content.Context;
import android.util.Log;

public class CNContext {
    private static final boolean SHOW_LOGS_CONNECTORS = CNConfig.PRE_RC_ONLY;
    private static Context sGlobalAppContext;
    private static final CNContext sCNContext = new CNContext(); // singleton

    public static CNContext getInstance() {
        if (sGlobalAppContext == null) {
            throw new RuntimeException("Library not registered.");
        }
        return sCNContext;
    }

    private CNContext() {

    }

    public static void register(Context context, CNConnectorClientHandler connectorClientHandler) {
        // A second register call throws, so the context is stored and the handler registered at
        // most once.
        if (sGlobalAppContext != null) {
            throw new RuntimeException("Library already registered");
        }
        sGlobalAppContext = context;

        CNConnectorManager.getInstance().register(connectorClientHandler);
    }

    public Context getAppContext() {
        return sGlobalAppContext;
    }

    public static void logit(String logText) {
        if (SHOW_LOGS_CONNECTORS && logText != null)
            Log.d("connectors_debug",logText);

    }
}
