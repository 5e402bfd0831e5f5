package com.adobe.reader.misc;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.adobe.reader.R;

/**
 * Tells a signed-in user who shares usage data that the privacy policy has changed; once shown,
 * the app records it and does not show it again.
 */
public class ARPolicyUpdateDialog
{
    private final Activity mActivity;

    private ARPolicyUpdateDialog(Activity activity)
    {
        mActivity = activity;
    }

    public static ARPolicyUpdateDialog getInstance(Activity activity)
    {
        return new ARPolicyUpdateDialog(activity);
    }

    public void show()
    {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.IDS_POLICY_UPDATE_TITLE)
                .setMessage(R.string.IDS_POLICY_UPDATE_MESSAGE)
                .setPositiveButton(R.string.IDS_OK_STR, null)
                .show();
        ARApp.setPolicyUpdateShownPreference(true);
    }
}
