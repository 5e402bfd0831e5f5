package com.adobe.libs.signature.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBUtils;
import com.adobe.libs.signature.R;
import com.adobe.libs.signature.SGContext;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleVectorData;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Helpers shared by the signature screens and SGSignatureManager.
 */
public class SGSignatureUtils {
    private static final String TAG = "Signature";

    public static void logit(String message) {
        BBLogUtils.logWithTag(TAG, message);
    }

    /**
     * Reads back the Gson JSON that SGSignatureManager writes for a VECTOR signature, in the same
     * default charset. Returns null when the file cannot be read or holds no vector data.
     */
    public static DCScribbleVectorData getVectorDataFromPath(String path) {
        DCScribbleVectorData vectorData = null;
        try (Reader reader = new InputStreamReader(new FileInputStream(path))) {
            vectorData = new Gson().fromJson(reader, DCScribbleVectorData.class);
        } catch (Exception e) {
            BBLogUtils.logException("SGSignatureUtils:getVectorDataFromPath", e);
        }
        if (vectorData != null && (vectorData.getScribbleProperties() == null || vectorData.getSequences() == null)) {
            vectorData = null;
        }
        return vectorData;
    }

    public static boolean isRunningOnChromebook(Context context) {
        return BBUtils.isRunningOnChromebook(context);
    }

    /**
     * Samsung DeX devices add the desktop mode fields to Configuration; elsewhere they are absent.
     */
    public static boolean isInSamsungDesktopMode(Context context) {
        try {
            Configuration config = context.getResources().getConfiguration();
            Class<?> configClass = config.getClass();
            int desktopModeEnabled = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass);
            return desktopModeEnabled == configClass.getField("semDesktopModeEnabled").getInt(config);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRunningOnTablet() {
        return SGContext.getInstance().getAppContext().getResources().getBoolean(R.bool.isRunningOnTablet);
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
