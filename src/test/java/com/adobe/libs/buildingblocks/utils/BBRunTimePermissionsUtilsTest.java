/*
 * Tests the run-time permission helpers with Robolectric. The shadow application grants
 * permissions and the shadow activity records the last request, so the tests check that only
 * missing permissions are asked for. Separate cases check that a grant result counts only when it
 * is non-empty and wholly granted.
 */
package com.adobe.libs.buildingblocks.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BBRunTimePermissionsUtilsTest
{
    @Test
    public void onlyMissingPermissionsAreRequested()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // With only CAMERA granted, the pair counts as not held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        assertFalse(BBRunTimePermissionsUtils.checkPermissions(activity, both));
        // true means a request went out with code 7, and the recorded request holds only the
        // missing permission.
        assertTrue(BBRunTimePermissionsUtils.checkAndRequestPermissions(activity, both, 7));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(BBRunTimePermissionsUtils.checkPermissions(activity, both));
        // Once both permissions are held, nothing is requested and the helper returns false.
        assertFalse(BBRunTimePermissionsUtils.checkAndRequestPermissions(activity, both, 7));
    }

    @Test
    public void verifyNeedsEveryResultGranted()
    {
        // An empty results array is not treated as a grant.
        assertFalse(BBRunTimePermissionsUtils.verifyPermissions(new int[0]));
        assertFalse(BBRunTimePermissionsUtils.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(BBRunTimePermissionsUtils.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED}));
    }
}
