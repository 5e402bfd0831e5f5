package com.adobe.libs.services.epdf;

import android.content.Context;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.R;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the export target formats and passes the handler a map from extension to display name.
 * The map keeps insertion order, so docx, doc, rtf and xlsx always come first.
 */
public class SVExportPDFPopulateFormatsAsyncTask extends BBAsyncTask<Void, Void, Void>
{
    private boolean mSuccess = true;

    /**
     * Static, so it is filled once at class load by setupLanguageMap and shared by every task.
     */
    private static HashMap<String, String> sLanguageMap = new HashMap<>();
    static
    {
        setupLanguageMap();
    }

    private static final String extensionDocx = "docx";
    private static final String extensionDoc = "doc";
    private static final String extensionRtf = "rtf";
    private static final String extensionXlsx = "xlsx";

    public interface PopulateExportFormatsTaskHandler
    {
        void onExportFormatsTaskStart();
        void onExportFormatsTaskCompletion(final Map<String, String> formatsMap);
        void onExportFormatsOfflineError();
    }
    private boolean mIsOfflineOrTimeOutError;
    private boolean mCloudAvailable;

    private Map<String, String> mFormatsMap;

    private PopulateExportFormatsTaskHandler mTaskHandler = null;

    public SVExportPDFPopulateFormatsAsyncTask(PopulateExportFormatsTaskHandler taskHandler)
    {
        // Insertion-ordered on purpose: the preferred formats go in first, then the other server
        // keys in the order JSONObject.keys() returns them.
        mFormatsMap = new LinkedHashMap<>();
        mTaskHandler = taskHandler;
    }

    @Override
    protected void onPreExecute()
    {
        Context context = SVContext.getInstance().getAppContext();
        // Checked on the main thread before the background step. With no network the start
        // callback is never sent and doInBackground only flags the offline error.
        mCloudAvailable = BBNetworkUtils.isNetworkAvailable(context);

        if (mCloudAvailable)
        {
            mTaskHandler.onExportFormatsTaskStart();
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
                    JSONObject responseJson = SVCreatePDFAPI.getInstance().executeAPI(SVCreatePDFAPI.CPDF_API_LIST.GET_EXPORTPDF_TARGET_FORMATS);
                    // A null response leaves the map empty, and completion is still reported with
                    // that empty map.
                    if (responseJson != null)
                    {
                        populateFormatsArray(responseJson);
                    }
                }
                catch (SocketTimeoutException socketTimeoutException)
                {
                    // A timeout is reported the same way as having no network.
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
        // An offline or timeout error takes priority over mSuccess, and completion is then not
        // reported.
        if (mIsOfflineOrTimeOutError)
        {
            mTaskHandler.onExportFormatsOfflineError();
        }
        else
        {
            if (!mSuccess)
            {
                handleFailure();
            }

            // Runs even after handleFailure, so the handler can get an error callback and then a
            // completion in the same run.
            handleCompletion();
        }
    }

    private void populateFormatsArray(final JSONObject jsonResponse)
    {
        mFormatsMap.clear();
        try
        {
            String currentLanguage = Locale.getDefault().getLanguage();
            // Only the bare language code is used. For example, "fr" becomes "fr-fr", and a code
            // not in the map, such as "pt", falls back to "en-us".
            String currentLanguageID = getLanguageIDWithDominantRegion(currentLanguage);

            if (currentLanguageID == null)
            {
                currentLanguageID = "en-us";//default language
            }

            String []formats = {extensionDocx, extensionDoc, extensionRtf, extensionXlsx};
            // This is for the formats we want at the top of the list.
            for (String entry : formats)
            {
                // optJSONObject returns null if a preferred key is missing, and that format is
                // then skipped while the rest of the parse goes on.
                JSONObject allLocalizedStrings = jsonResponse.optJSONObject(entry);
                String localizedFormat = getLocalizedFormatString(allLocalizedStrings, currentLanguageID);
                if (localizedFormat != null)
                    mFormatsMap.put(entry, localizedFormat);
                // Removed so the loop below does not visit the preferred formats again. This
                // changes the response object passed in.
                jsonResponse.remove(entry);
            }

            // Get the localized format name string from the Json object.
            Iterator<?> keys = jsonResponse.keys();
            while (keys.hasNext())
            {
                String formatEntry = (String) keys.next();
                JSONObject allLocalizedStrings = jsonResponse.getJSONObject(formatEntry);
                String localizedFormat = getLocalizedFormatString(allLocalizedStrings, currentLanguageID);
                if (localizedFormat != null)
                    mFormatsMap.put(formatEntry, localizedFormat);
            }
        }
        catch (JSONException e)
        {
            // JSON errors are handled here, so they never reach doInBackground and mSuccess stays
            // true.
            handleFailure();
        }
    }

    private String getLocalizedFormatString(final JSONObject allLocalizedStrings, final String currentLanguageID)
    {
        String localizedFormatString = null;
        // Get the localized format name string from the Json object,
        // falling back to the "en-us" string if the language has none.

        if (allLocalizedStrings != null)
        {
            // optString returns null for a missing key. If both are missing, the result is null. If
            // only the device language is missing, the "en-us" value is kept.
            localizedFormatString = allLocalizedStrings.optString("en-us", null);
            String localizedFormatStr = allLocalizedStrings.optString(currentLanguageID, null);
            if (localizedFormatStr != null)
            {
                localizedFormatString = localizedFormatStr;
            }

        }
        return localizedFormatString;
    }

    private void handleFailure()
    {
        if (mIsOfflineOrTimeOutError)
        {
            mTaskHandler.onExportFormatsOfflineError();
        }
        else
        {
            // Populate the formats hash with the
            // fallback hash table that has the formats hard coded.
            mFormatsMap.clear();
            Context context = SVContext.getInstance().getAppContext();
            // Fallback names come from string resources, with "$EXTENSION$" replaced by the
            // extension, for example "docx".
            mFormatsMap.put(extensionDocx, context.getString(R.string.IDS_MICROSOFT_WORD_DOCX_STR).replace("$EXTENSION$", extensionDocx));
            mFormatsMap.put(extensionDoc, context.getString(R.string.IDS_MICROSOFT_WORD_DOC_STR).replace("$EXTENSION$", extensionDoc));
            mFormatsMap.put(extensionRtf, context.getString(R.string.IDS_RICH_TEXT_FORMAT_DOC_STR).replace("$EXTENSION$", extensionRtf));
            mFormatsMap.put(extensionXlsx, context.getString(R.string.IDS_MICROSOFT_EXCEL_DOC_STR).replace("$EXTENSION$", extensionXlsx));
        }
    }

    private String getLanguageIDWithDominantRegion(final String languageCode)
    {
        return sLanguageMap.get(languageCode);
    }

    /**
     * Called once from the static initializer; the map is only read after that.
     */
    private static void setupLanguageMap()
    {
        //This map associates language codes with the language ID of language with most used region across the world
        //If the device language code is present in this map replace the language code with the corresponding value from the map
        sLanguageMap.put("en", "en-us");
        sLanguageMap.put("fr", "fr-fr");
        sLanguageMap.put("de", "de-de");
        sLanguageMap.put("es", "es-es");
        sLanguageMap.put("it", "it-it");
        sLanguageMap.put("ja", "ja-jp");
    }

    private void handleCompletion()
    {
        mTaskHandler.onExportFormatsTaskCompletion(mFormatsMap);
    }
}
