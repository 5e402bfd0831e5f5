/*
 * Reads the signed-in user's RFE preferences from the cloud and copies them onto the shared
 * SVServicesAccount. doInBackground fills an SVRFEUserStatus from three boolean keys of the
 * response and returns it. onPostExecute applies it and calls the optional handler only when
 * neither the network/timeout flag nor the failure flag was set.
 */
package com.adobe.libs.services.rfe;

import android.content.Context;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class SVFetchUsersRFEPreferences extends BBAsyncTask<Void, Void, SVRFEUserStatus>
{
    private SVFetchUsersRFEPrefsHandler mRFEPrefsHandler;
    private boolean mCloudAvailable;
    private boolean mIsOfflineOrTimeOutError;
    /**
     * Set false by any non-timeout exception; onPostExecute checks the offline flag first, so a
     * timeout never reaches this check.
     */
    private boolean mSuccess = true;

    public interface SVFetchUsersRFEPrefsHandler
    {
        void success();
    }

    public SVFetchUsersRFEPreferences(final SVFetchUsersRFEPrefsHandler handler)
    {
        mRFEPrefsHandler = handler;
    }

    @Override
    protected void onPreExecute()
    {
        Context context = SVContext.getInstance().getAppContext();
        mCloudAvailable = BBNetworkUtils.isNetworkAvailable(context);

    }

    @Override
    protected SVRFEUserStatus doInBackground(Void... params)
    {
        // A null response or a signed-out user leaves all three values false with no flag set, so
        // onPostExecute applies false to the three account values and reports success.
        SVRFEUserStatus rfeStatus = new SVRFEUserStatus();

        if (mCloudAvailable)
        {
            if (SVServicesAccount.getInstance().isSignedIn())
            {
                try
                {
                    JSONObject responseJSON = SVCreatePDFAPI.getInstance().executeAPI(SVCreatePDFAPI.CPDF_API_LIST.GET_USERS_ME_PREFS_RFE);
                    // Each getBoolean below throws if its key is missing or not a boolean; the
                    // generic catch then marks failure, so a partly filled status is never
                    // applied.
                    if (responseJSON != null)
                    {
                        //get rfe status of the user
                        rfeStatus.mEnabled = responseJSON.getBoolean("enabled");

                        //check if auto upload is enabled or not
                        rfeStatus.mAutoUploadAllowed = responseJSON.getBoolean("autoupload_allowed");

                        //check whether ui is shown or not
                        rfeStatus.mUIVisible = responseJSON.getBoolean("ui_visible");
                    }
                }
                catch (SocketTimeoutException socketTimeoutException)
                {
                    BBLogUtils.logException("users api for rfe failed", socketTimeoutException);
                    // Auto upload is switched off right away, from the background step, on either
                    // kind of failure, while the other two account values keep their previous
                    // state.
                    SVServicesAccount.getInstance().setAutoUploadAllowed(false);
                    mIsOfflineOrTimeOutError = true;
                }
                catch (Exception exception)
                {
                    BBLogUtils.logException("users api for rfe failed", exception);
                    SVServicesAccount.getInstance().setAutoUploadAllowed(false);
                    mSuccess = false;
                }
            }
        }
        else
        {
            mIsOfflineOrTimeOutError = true;
        }

        return rfeStatus;
    }

    @Override
    protected void onPostExecute(SVRFEUserStatus rfeStatus)
    {
        super.onPostExecute(rfeStatus);

        if (mIsOfflineOrTimeOutError)
        {
            BBLogUtils.logError("users api for rfe failed due to network connection");
        }
        else if (mSuccess)
        {
            //set rfe status of the user
            SVServicesAccount.getInstance().setMobileLinkOn(rfeStatus.mEnabled);

            //check whether ui is shown or not
            SVServicesAccount.getInstance().setMobileLinkUIVisible(rfeStatus.mUIVisible);

            //check if auto upload is enabled or not
            SVServicesAccount.getInstance().setAutoUploadAllowed(rfeStatus.mAutoUploadAllowed);

            // The handler may be null, and it is notified only on success, never on failure.
            if (mRFEPrefsHandler != null)
                mRFEPrefsHandler.success();
        }
        else
        {
            BBLogUtils.logError("users api for rfe failed");

        }
    }
}
