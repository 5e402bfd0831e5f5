/*
 * Abstract task that asks the service to export a file to another format. executeTask calls
 * exportPDFFile, which takes the prepared POST_EXPORTPDF request and builds a JSON body. The body
 * comes either from SVEPDFOptions or, failing that, from getFormat, getLocale and mFileID. The
 * task posts it with SVConstants.EPDF_TIMEOUT and passes the reply to the inherited parseResponse.
 * The pre and post hooks log the start and end of the transfer.
 */
package com.adobe.libs.services.epdf;

import android.app.Service;
import android.net.Uri;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.cpdf.SVCPDFBaseAsyncTask;
import com.adobe.libs.services.cpdf.SVCPDFOptions;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends export PDF API request
 */
public abstract class SVExportPDFAsyncTask extends SVCPDFBaseAsyncTask
{
    private final String FORMAT_TAG = "format";

    private final String OCR_LANG_TAG = "ocrLang";

    public SVExportPDFAsyncTask(Service context, String inputFileAbsolutePath, String fileID,
                                boolean forOpen, String format, String ocrLang, String source)
    {
        super(context, inputFileAbsolutePath, fileID,
                forOpen, format, ocrLang, source);

        // exportPDFFile appends "." plus the format to this value to form the request name.
        mFileName = BBFileUtils.getFileNameWithoutExtensionFromFileName
                (BBFileUtils.getFileNameFromPath(inputFileAbsolutePath));
    }

    public SVExportPDFAsyncTask(Service service,
                                String inputFileAbsolutePath,
                                String fileID,
                                String userID,
                                String connectorAccessToken,
                                boolean forOpen,
                                SVCPDFOptions createPDFOptions)
    {
        super(service, inputFileAbsolutePath, fileID, userID, connectorAccessToken, forOpen, createPDFOptions);

        mFileName = BBFileUtils.getFileNameWithoutExtensionFromFileName
                (BBFileUtils.getFileNameFromPath(inputFileAbsolutePath));
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
        SVUtils.logit(mFilePathAbsolute + " transfer started : Export ");
    }

    @Override
    public void executeTask() throws IOException, JSONException {
        exportPDFFile();
    }

    private void exportPDFFile() throws IOException, JSONException
    {
        // The HttpPost cast below needs this request to be an HttpPost, otherwise it throws
        // ClassCastException.
        mHttpRequest = SVCreatePDFAPI.getInstance().getHttpRequest(SVCreatePDFAPI.CPDF_API_LIST.POST_EXPORTPDF);

        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("output_mode", "asset");

        SVEPDFOptions epdfOptions = null;
        // Options of the plain SVCPDFOptions type fail this test and fall to the mFileID branch,
        // so no connector header is sent for them.
        if(mCPDFOptions != null && mCPDFOptions instanceof SVEPDFOptions)
            epdfOptions = (SVEPDFOptions) mCPDFOptions;

        JSONObject asset = new JSONObject();
        if(epdfOptions != null)
        {
            String headerAuthValue = "Bearer " + mConnectorAccessToken;
            mHttpRequest.setHeader("x-tp-authentication", headerAuthValue);

            // With a stored name of "report" and format "docx", the request name is "report.docx".
            requestBodyJson.put("name", mFileName + "." + epdfOptions.mFormat);
            requestBodyJson.put("sendEmailOnError", epdfOptions.mSendEmailOnError);
            requestBodyJson.put(FORMAT_TAG, epdfOptions.mFormat);
            // In this branch doOCR and sendEmailOnError come from the options as booleans, while
            // the fallback branch sends fixed values.
            requestBodyJson.put("doOCR", epdfOptions.mDoOCR);
            requestBodyJson.put(OCR_LANG_TAG, epdfOptions.mOCRLang);
            requestBodyJson.put("outputType", "asset");

            switch (epdfOptions.mURIType)
            {
                case MODE1_PATH:
                    String encodedURI = Uri.encode(epdfOptions.mDestinationFolderID, "/");
                    encodedURI = "vnd-adobe-sharedcloud.x-$PROVIDERID$://path".replace("$PROVIDERID$", epdfOptions.mExternalProviderName) + encodedURI;
                    requestBodyJson.put("destinationFolderId", encodedURI);

                    String encodeSrcID = Uri.encode(epdfOptions.mAssetSpec.mSource, "/");
                    encodeSrcID = "vnd-adobe-sharedcloud.x-$PROVIDERID$://path".replace("$PROVIDERID$", epdfOptions.mExternalProviderName) + encodeSrcID;
                    asset.put("source", encodeSrcID);
                    asset.put("sourceType", epdfOptions.mAssetSpec.mSourceType);
                    requestBodyJson.put("asset", asset);
                    break;

                // For any other URI type, the body has no asset and no destination folder.
                default:
                    break;
            }

        }
        else
        {
            requestBodyJson.put("name", mFileName + "." + getFormat());
            requestBodyJson.put("sendEmailOnError", false);
            requestBodyJson.put(FORMAT_TAG, getFormat());
            // OCR is always requested here, as the string "true", and the language comes from
            // getLocale.
            requestBodyJson.put("doOCR", "true");
            requestBodyJson.put(OCR_LANG_TAG, getLocale());

            asset.put("source", mFileID);
            requestBodyJson.put("asset", asset);
        }

        // UTF-8 keeps non-ASCII names and OCR language values intact in the body.
        org.apache.http.entity.StringEntity params = new StringEntity(requestBodyJson.toString(), "UTF-8");

        // set http entity
        ((HttpPost) mHttpRequest).setEntity(params);

        JSONObject jsonResponseObject = SVCloudNetworkManager.executeHttpRequest(mHttpRequest,
                SVConstants.HTTP_METHOD_TYPE.POST,
                SVConstants.EPDF_TIMEOUT);

        this.parseResponse(jsonResponseObject);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // Logs by path when there is one, otherwise by file ID, and logs nothing if both are null.
        if (mFilePathAbsolute != null) {
            SVUtils.logit(mFilePathAbsolute + " transfer ended : Export");
        } else if (mFileID != null) {
            SVUtils.logit(mFileID + " transfer ended : Export");
        }
    }
}
