/*
 * Background task that downloads the file formats the create-PDF service accepts. On success it
 * stores them in the SVCreatePDFAPI singleton and marks that list as cached. doInBackground checks
 * the network, runs GET_CREATEPDF_FILE_FORMATS and fills mFileFormats through
 * populateFormatsArray, recording problems in two flags. onPostExecute then reads those flags and
 * calls exactly one of the three handler methods.
 */
package com.adobe.libs.services.cpdf;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.content.SVContext;

import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SVCreatePDFPopulateFileFormatsAsyncTask extends BBAsyncTask<Void, Void, Void>
{
    private boolean mSuccess;

    /**
     * Set when there is no network or a socket timeout occurs. It is checked before mSuccess, so
     * it wins over every other outcome.
     */
    private boolean mIsOfflineOrTimeOutError;

    private Set<String> mFileFormats;

    public interface PopulateCreatePDFFormatsTaskHandler
    {
        void onCreatePDFFormatsTaskSuccess();
        void onCreatePDFFormatsTaskFailure();
        void onCreatePDFFormatsOfflineError();
    }

    private PopulateCreatePDFFormatsTaskHandler mTaskHandler;

    public SVCreatePDFPopulateFileFormatsAsyncTask(PopulateCreatePDFFormatsTaskHandler callback)
    {
        // Success is assumed until an exception clears it, so a null response still reports
        // success and caches an empty format set.
        mSuccess = true;
        mFileFormats = new HashSet<String>();
        mTaskHandler = callback;
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext()))
        {
            if (!this.isCancelled())
            {
                try
                {
                    JSONObject jsonResponse = SVCreatePDFAPI.getInstance().executeAPI(SVCreatePDFAPI.CPDF_API_LIST.GET_CREATEPDF_FILE_FORMATS);
                    if (null != jsonResponse)
                    {
                        populateFormatsArray(jsonResponse);
                    }
                }
                catch (SocketTimeoutException e)
                {
                    // A timeout is reported through the offline callback, not as a generic
                    // failure.
                    mIsOfflineOrTimeOutError = true;
                }
                catch (Exception e)
                {
                    // Any other exception, including a JSON error thrown by executeAPI, ends in
                    // onCreatePDFFormatsTaskFailure.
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
    protected void onPostExecute(Void result)
    {
        if (mIsOfflineOrTimeOutError)
        {
            mTaskHandler.onCreatePDFFormatsOfflineError();
        }
        else
        {
            if (mSuccess)
            {
                // The set is handed over only on success, so a partly filled set from a failed
                // parse never reaches the singleton.
                SVCreatePDFAPI.getInstance().setSupportedCreatePDFFileFormats(mFileFormats);
                SVCreatePDFAPI.getInstance().setIsSupportedCreatePDFFileFormatsCached(true);
                mTaskHandler.onCreatePDFFormatsTaskSuccess();
            }
            else
            {
                handleFailure();
            }
        }


    }

    /**
     * Each array entry contributes only one key, lower-cased, and the set drops duplicates. For
     * example, [{"DOCX":…},{"docx":…}] yields just "docx".
     */
    private void populateFormatsArray(JSONObject jsonResponse)
    {
        try
        {
            JSONArray fileFormatsJsonArray = jsonResponse.getJSONArray("file_formats");
            if (null != fileFormatsJsonArray)
            {
                mFileFormats.clear();
                int totalArrayIndices = fileFormatsJsonArray.length();
                for (int jsonArrayIndex = 0; jsonArrayIndex < totalArrayIndices; jsonArrayIndex++)
                {
                    JSONObject fileFormatsJsonArrayObject = fileFormatsJsonArray.getJSONObject(jsonArrayIndex);
                    // org.json does not define key order, so for an entry with several keys the
                    // one taken is not fixed.
                    Iterator<?> fileFormatsJsonArrayKeys = fileFormatsJsonArrayObject.keys();
                    if (fileFormatsJsonArrayKeys.hasNext())
                    {
                        String fileFormat = (String) fileFormatsJsonArrayKeys.next();
                        mFileFormats.add(fileFormat.toLowerCase());
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // Reported from onPostExecute on the main thread
            mSuccess = false;
        }

    }

    private void handleFailure()
    {
        mTaskHandler.onCreatePDFFormatsTaskFailure();
    }
}
