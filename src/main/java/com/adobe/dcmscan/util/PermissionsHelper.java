package com.adobe.dcmscan.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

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
        ArrayList<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (showRationale) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * @return true when the answer grants every permission asked for; otherwise shows deniedMessage
     * and returns false.
     */
    public static boolean checkPermissionGranted(Activity activity, String[] permissions, int[] grantResults, @StringRes int deniedMessage) {
        boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            Toast.makeText(activity, deniedMessage, Toast.LENGTH_LONG).show();
        }
        return granted;
    }
}
