/*
 * Sends a single RFE preference, either "enabled" or "ui_visible", to the cloud as a JSON PUT and
 * mirrors the result onto SVServicesAccount. Tasks are built only through the two static starters,
 * which fix the preference name. For "enabled", the account value is set optimistically in
 * onPreExecute and set to the opposite value if the request fails, while "ui_visible" is written
 * only after success. Failures call the optional handler's failure callback, log, and may show a
 * toast.
 */
package com.adobe.libs.services.rfe;

import android.content.Context;
import android.widget.Toast;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.R;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.auth.SVServicesAccount;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.utils.SVConstants;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SVUpdateUsersRFEPreferences extends BBAsyncTask<Void, Void, Void>
{
    private boolean mCloudAvailable;
    private boolean mIsOfflineOrTimeOutError;
    private boolean mSuccess = true;

    private String mPrefsName;
    /**
     * Value sent in the request body and applied to the account; its negation is used when
     * reverting "enabled".
     */
    private boolean mPrefsValue;

    private SVUpdateUsersRFEPrefsHandler mRFEPrefsHandler;

    public interface SVUpdateUsersRFEPrefsHandler
    {
        void success();
        void failure();
    }

    public static void updateEnabledPrefs(final boolean prefsOn, final SVUpdateUsersRFEPrefsHandler handler)
    {
        SVUpdateUsersRFEPreferences taskObj = new SVUpdateUsersRFEPreferences("enabled", prefsOn, handler);
        taskObj.taskExecute();
    }

    public static void updateUIVisiblePrefs(final boolean prefsOn, final SVUpdateUsersRFEPrefsHandler handler)
    {
        // When the account already shows the UI, no task runs and the handler is never called,
        // whatever prefsOn is.
        if (!SVServicesAccount.getInstance().isMobileLinkUIVisible())
        {
            SVUpdateUsersRFEPreferences taskObj = new SVUpdateUsersRFEPreferences("ui_visible", prefsOn, handler);
            taskObj.taskExecute();
        }
    }

    /**
     * Private, so mPrefsName is always one of the two literal names passed by the static starters.
     */
    private SVUpdateUsersRFEPreferences(final String prefsName, final boolean prefsOn, final SVUpdateUsersRFEPrefsHandler handler)
    {
        mRFEPrefsHandler = handler;
        mPrefsName = prefsName;
        mPrefsValue = prefsOn;
    }

    @Override
    protected void onPreExecute()
    {
        Context context = SVContext.getInstance().getAppContext();
        mCloudAvailable = BBNetworkUtils.isNetworkAvailable(context);

        //if mobilelinkon switch is turned on/off, then toggle the mobile link status of the user and make a cloud call
        //otherwise wait for the cloud call to complete before setting the status
        if (mPrefsName.equals("enabled"))
        {
            // Optimistic: the switch reflects the new value before the request finishes, and
            // onPostExecute sets it back on any failure.
            SVServicesAccount.getInstance().setMobileLinkOn(mPrefsValue);
        }

    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (mCloudAvailable)
        {
            // A signed-out user sends nothing and sets no flag, so onPostExecute takes the success
            // path and applies the value locally.
            if (SVServicesAccount.getInstance().isSignedIn())
            {
                try
                {
                    HttpRequestBase request = SVCreatePDFAPI.getInstance().getHttpRequest(SVCreatePDFAPI.CPDF_API_LIST.PUT_USERS_ME_PREFS_RFE);
                    JSONObject json = new JSONObject();
                    try
                    {
                        // For example, updateEnabledPrefs(true, h) produces the body
                        // {"enabled":true}, encoded as UTF-8.
                        json.put(mPrefsName, mPrefsValue);
                        String requestBody = json.toString();

                        // Add request body
                        StringEntity entity = new StringEntity(requestBody,"UTF-8");
                        ((HttpPut)request).setEntity(entity);

                        // The result of this call is not read; success here means only that it
                        // returned without throwing.
                        SVCloudNetworkManager.executeHttpRequest(request, SVConstants.HTTP_METHOD_TYPE.PUT);
                    }
                    catch (JSONException ex)
                    {
                        mSuccess = false;
                        BBLogUtils.logException("update users api for rfe failed", ex);
                    }
                }
                catch (SSLPeerUnverifiedException ex)
                {
                    // A peer-verification failure is grouped with timeouts as a network error, so
                    // the user sees the generic network toast.
                    BBLogUtils.logException("update users api for rfe failed", ex);
                    mIsOfflineOrTimeOutError = true;
                }
                catch (SocketTimeoutException socketTimeoutException)
                {
                    BBLogUtils.logException("update users api for rfe failed", socketTimeoutException);
                    mIsOfflineOrTimeOutError = true;
                }
                catch (Exception exception)
                {
                    BBLogUtils.logException("update users api for rfe failed", exception);
                    mSuccess = false;
                }
            }
        }
        else
        {
            mIsOfflineOrTimeOutError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
        super.onPostExecute(v);

        Context context = SVContext.getInstance().getAppContext();

        // The network branch is checked first, so a timeout never shows the activation or
        // deactivation error toast.
        if (mIsOfflineOrTimeOutError)
        {
            if (mRFEPrefsHandler != null)
            {
                mRFEPrefsHandler.failure();
            }

            //If mobilelinkon was updated before the cloud call, revert the status
            if (mPrefsName.equals("enabled"))
            {
                // Undoes the optimistic value set in onPreExecute.
                SVServicesAccount.getInstance().setMobileLinkOn(!mPrefsValue);
            }

            Toast toast = Toast.makeText(context, R.string.IDS_NETWORK_ERROR, SVConstants.TOAST_MSG_DISPLAY_TIME_IN_MS);
            toast.show();

            BBLogUtils.logError("update users api for rfe failed due to network connection");
        }
        else if (mSuccess)
        {
            if (mPrefsName.equals("enabled"))
            {
                // Repeats the value already set in onPreExecute, so "enabled" ends unchanged,
                // while "ui_visible" is stored only here.
                SVServicesAccount.getInstance().setMobileLinkOn(mPrefsValue);
            }
            else if (mPrefsName.equals("ui_visible"))
            {
                SVServicesAccount.getInstance().setMobileLinkUIVisible(mPrefsValue);
            }

            if (mRFEPrefsHandler != null)
            {
                mRFEPrefsHandler.success();
            }
        }
        else
        {
            // Unlike the network branch, a failed "ui_visible" update shows no toast; only the log
            // and the handler report it.
            if (mPrefsName.equals("enabled"))
            {
                SVServicesAccount.getInstance().setMobileLinkOn(!mPrefsValue);
            }

            if (mRFEPrefsHandler != null)
            {
                mRFEPrefsHandler.failure();
            }

            BBLogUtils.logError("update users api for rfe failed");

            if (mPrefsName.equals("enabled"))
            {
                // Example: if enabling fails, the activation-failed message shows; if disabling
                // fails, the deactivation message shows.
                int errorMsgID = (mPrefsValue) ? R.string.IDS_CLOUD_RFE_ACTIVATION_FAILED_ERROR : R.string.IDS_CLOUD_RFE_DEACTIVATION_FAILED_ERROR;
                Toast toast = Toast.makeText(context, errorMsgID, SVConstants.TOAST_MSG_DISPLAY_TIME_IN_MS);
                toast.show();
            }

        }
    }

}
