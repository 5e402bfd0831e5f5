/*
 * Fetches the list of export locale codes from the cloud service and caches it in the shared
 * SVCreatePDFAPI instance. onPreExecute records network availability, doInBackground calls the
 * locales API and fills mLocalesArray, and onPostExecute reads the flags set earlier to choose the
 * handler callbacks. A network or timeout error gets only the offline callback. Otherwise the
 * handler receives the completion callback, preceded by the error callback when the request or
 * parse failed.
 */
package com.adobe.libs.services.epdf;

import android.content.Context;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SVExportPDFPopulateLocalesAsyncTask extends BBAsyncTask<Void, Void, Void>
{

    /**
     * Cleared by any non-timeout exception from the request and by a JSON parse error; it is read
     * only when no offline or timeout error was recorded.
     */
    boolean mSuccess = true;

    public interface PopulateExportLocalesTaskHandler
    {
        void onExportLocalesTaskStart();
        void onExportLocalesTaskCompletion();
        void onExportLocalesOfflineError();
        void onExportLocalesError();
    }
    private boolean mIsOfflineOrTimeOutError;
    /**
     * Captured once in onPreExecute; when it is false, doInBackground sends no request and flags
     * an offline error instead.
     */
    private boolean mCloudAvailable;

    private ArrayList<String> mLocalesArray;

    private PopulateExportLocalesTaskHandler mTaskHandler = null;

    public SVExportPDFPopulateLocalesAsyncTask(PopulateExportLocalesTaskHandler taskHandler)
    {
        mLocalesArray = new ArrayList<>();
        mTaskHandler = taskHandler;
    }

    @Override
    protected void onPreExecute()
    {
        Context context = SVContext.getInstance().getAppContext();
        mCloudAvailable = BBNetworkUtils.isNetworkAvailable(context);

        if (mCloudAvailable)
        {
            // Skipped when offline, so the handler then sees the offline error with no start
            // callback before it.
            mTaskHandler.onExportLocalesTaskStart();
        }
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
        if (mCloudAvailable)
        {
            if (!isCancelled())
            {
                try
                {
                    JSONObject responseJson = SVCreatePDFAPI.getInstance().executeAPI(SVCreatePDFAPI.CPDF_API_LIST.GET_EXPORTPDF_LOCALES);
                    // A null response leaves the list empty while mSuccess stays true, so
                    // onPostExecute caches an empty list and marks it as cached.
                    if (responseJson != null)
                    {
                        populateLocalesArray(responseJson);
                    }
                }
                catch (SocketTimeoutException socketTimeoutException)
                {
                    mIsOfflineOrTimeOutError = true;
                }
                catch (Exception exception)
                {
                    mSuccess = false;
                }
            }
        }
        else
        {
            mIsOfflineOrTimeOutError= true;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void response)
    {
        if (mIsOfflineOrTimeOutError)
        {
            mTaskHandler.onExportLocalesOfflineError();
        }
        else
        {
            if (mSuccess)
            {
                SVCreatePDFAPI.getInstance().setExportLocaleArray(mLocalesArray);
                SVCreatePDFAPI.getInstance().setIsExportLocalesCached(true);

            }
            else
            {
                // mIsOfflineOrTimeOutError is false on this path, so handleFailure reports
                // onExportLocalesError, and completion is still called right after.
                handleFailure();
            }

            handleCompletion();
        }
    }

    private void populateLocalesArray(final JSONObject jsonResponse)
    {
        mLocalesArray.clear();
        try
        {
            // getJSONArray throws if "locales" is missing. A missing "code" stops the loop, and
            // mSuccess is cleared, so no partial list gets cached.
            JSONArray locales = jsonResponse.getJSONArray("locales");
            if (locales != null)
            {
                int count = locales.length();
                for (int i=0; i< count; i++)
                {
                    // For a response like {"locales":[{"code":"en-US"},{"code":"fr-FR"}]}, this
                    // adds "en-US" then "fr-FR", keeping the server's order.
                    JSONObject localeDict = locales.getJSONObject(i);
                    String localeCode = localeDict.getString("code");
                    if (localeCode != null)
                    {
                        mLocalesArray.add(localeCode);
                    }
                }
            }

        }
        catch (JSONException e)
        {
            mSuccess = false;
        }
    }

    private void handleFailure()
    {
        if (mIsOfflineOrTimeOutError)
        {
            mTaskHandler.onExportLocalesOfflineError();
        }
        else
        {
            mTaskHandler.onExportLocalesError();
        }
    }

    private void handleCompletion()
    {
        mTaskHandler.onExportLocalesTaskCompletion();
    }
}
