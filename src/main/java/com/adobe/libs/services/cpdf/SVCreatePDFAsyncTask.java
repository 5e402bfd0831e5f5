/*
 * Abstract task that asks the service to turn a file into a PDF asset. executeTask calls
 * createPDFFile with OCR on, which takes the prepared POST_CREATEPDF request, fills a JSON body,
 * posts it and hands the reply to the inherited parseResponse. The shape of the body depends on
 * whether create-PDF options were passed to the constructor. mHttpRequest, mCPDFOptions,
 * mConnectorAccessToken, mFileID and mFileName are shared with the base task, and the pre and post
 * hooks log the start and end of the transfer.
 */
package com.adobe.libs.services.cpdf;

import android.app.Service;
import android.content.Context;
import android.net.Uri;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SVCreatePDFAsyncTask extends SVCPDFBaseAsyncTask
{
    public SVCreatePDFAsyncTask(Context appContext, String inputFilePath, String fileID, boolean forOpen,
                             String source)
    {
        super(appContext, inputFilePath, fileID, forOpen,
                source);

        // This value is sent unchanged as the body's name field, with no format suffix added as
        // the export task does.
        mFileName = BBFileUtils.getFileNameFromPath(inputFilePath);
    }

    public SVCreatePDFAsyncTask(Service service, String inputFileAbsolutePath, String fileID,
                                 String userID, String connectorAccessToken, boolean forOpen, SVCPDFOptions createPDFOptions)
    {
        super(service, inputFileAbsolutePath, fileID,
                userID, connectorAccessToken, forOpen, createPDFOptions);

        mFileName = BBFileUtils.getFileNameFromPath(inputFileAbsolutePath);
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
        SVUtils.logit(mFilePathAbsolute + " transfer started : Create");
    }

    @Override
    public void executeTask() throws IOException, JSONException {
        // OCR is always requested on this path; a subclass can call createPDFFile(false) to leave
        // the doOCR field out of the body.
        createPDFFile(true);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // Logs by path when there is one, otherwise by file ID, and logs nothing if both are null.
        if (mFilePathAbsolute != null) {
            SVUtils.logit(mFilePathAbsolute + " transfer ended : Create");
        } else if (mFileID != null) {
            SVUtils.logit(mFileID + " transfer ended : Create");
        }
    }

    /**
     * Sends the create PDF request and parses the response.
     * @param enableOCR whether OCR is requested
     */
    protected void createPDFFile(boolean enableOCR) throws IOException, JSONException
    {
        // The HttpPost cast further down needs this request to be an HttpPost, otherwise it throws
        // ClassCastException.
        mHttpRequest = SVCreatePDFAPI.getInstance().getHttpRequest(SVCreatePDFAPI.CPDF_API_LIST.POST_CREATEPDF);

        JSONObject requestBodyJson = new JSONObject();
        requestBodyJson.put("output_mode", "asset");

        JSONObject asset = new JSONObject();

        // With options present, the connector token goes out as a bearer value in the
        // x-tp-authentication header, and the body gains outputType plus, for MODE1_PATH only,
        // provider path URIs for destination and source.
        if(mCPDFOptions != null)
        {
            String headerAuthValue = "Bearer " + mConnectorAccessToken;
            mHttpRequest.setHeader("x-tp-authentication", headerAuthValue);

            requestBodyJson.put("name", mFileName);
            requestBodyJson.put("sendEmailOnError", false);
            requestBodyJson.put("synchronous", "true");
            if (enableOCR)
                requestBodyJson.put("doOCR", "true");
            requestBodyJson.put("outputType", "asset");

            switch (mCPDFOptions.mURIType)
            {
                case MODE1_PATH:
                    String encodedURI = Uri.encode(mCPDFOptions.mDestinationFolderID, "/");
                    encodedURI = "vnd-adobe-sharedcloud.x-$PROVIDERID$://path".replace("$PROVIDERID$", mCPDFOptions.mExternalProviderName) + encodedURI;
                    requestBodyJson.put("destinationFolderId", encodedURI);

                    String encodeSrcID = Uri.encode(mCPDFOptions.mAssetSpec.mSource, "/");
                    encodeSrcID = "vnd-adobe-sharedcloud.x-$PROVIDERID$://path".replace("$PROVIDERID$", mCPDFOptions.mExternalProviderName) + encodeSrcID;
                    asset.put("source", encodeSrcID);
                    asset.put("sourceType", mCPDFOptions.mAssetSpec.mSourceType);
                    requestBodyJson.put("asset", asset);
                    break;
                // For any other URI type, the body carries no asset and no destination folder.
                default:
                    break;
            }

        }
        else
        {
            requestBodyJson.put("name", mFileName);
            requestBodyJson.put("sendEmailOnError", false);
            requestBodyJson.put("synchronous", "true");
            if (enableOCR)
                requestBodyJson.put("doOCR", "true");

            // Without options, the file is named only by mFileID, with no source type, destination
            // or connector header.
            asset.put("source", mFileID);
            requestBodyJson.put("asset", asset);
        }

        // Encoding the entity as UTF-8 keeps non-ASCII file names intact in the body.
        org.apache.http.entity.StringEntity params = new org.apache.http.entity.StringEntity(requestBodyJson.toString(),
                "UTF-8");

        // set http entity
        ((HttpPost) mHttpRequest).setEntity(params);

        JSONObject jsonResponseObject = SVCloudNetworkManager.executeHttpRequest(mHttpRequest,
                SVConstants.HTTP_METHOD_TYPE.POST,
                1020000);

        this.parseResponse(jsonResponseObject);
    }
}
