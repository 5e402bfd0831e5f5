package com.adobe.dcmscan.util;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.adobe.libs.buildingblocks.utils.BBRunTimePermissionsUtils;

/**
 * Runtime permissions of the scan screens.
 */
public class PermissionsHelper {

    /**
     * @return true when every permission is granted; otherwise asks for the missing ones (with
     * the rationale shown first when the system advises it) and returns false: the answer arrives
     * in the activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean ensurePermissions(Activity activity, String[] permissions, @StringRes int rationale, int requestCode) {
        if (BBRunTimePermissionsUtils.checkPermissions(activity, permissions)) {
            return true;
        }
        boolean showRationale = false;
        for (String permission : permissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (showRationale) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        BBRunTimePermissionsUtils.checkAndRequestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * @return true when the answer grants every permission asked for; otherwise shows deniedMessage
     * and returns false.
     */
    public static boolean checkPermissionGranted(Activity activity, String[] permissions, int[] grantResults, @StringRes int deniedMessage) {
        boolean granted = grantResults.length == permissions.length && BBRunTimePermissionsUtils.verifyPermissions(grantResults);
        if (!granted) {
            Toast.makeText(activity, deniedMessage, Toast.LENGTH_LONG).show();
        }
        return granted;
    }
}
