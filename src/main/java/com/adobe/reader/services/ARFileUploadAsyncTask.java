/*
 * Uploads a local file to the cloud asset service as a one-part multipart request. It creates a
 * new asset when no file ID is held and otherwise targets the held asset. executeTask builds the
 * request and wraps its body so that each chunk written to the network reports progress. It then
 * sends the request and stores the ID from the JSON reply. onPostExecute hands the result, path,
 * ID and a notification text to the service.
 */
package com.adobe.reader.services;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;
import com.adobe.libs.services.blueheron.SVBlueHeronFileTransferAbstractAsyncTask;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.reader.R;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts a file into the cloud: a new asset (POST assets) when no asset ID is given, else a new
 * version of that asset (PUT assets/{id}). The file goes as the "file" part of a multipart body;
 * the reply names the asset, whose ID the task then holds.
 */
public class ARFileUploadAsyncTask extends SVBlueHeronFileTransferAbstractAsyncTask
{
    /**
     * Used to build the notification text and to report the finished transfer.
     */
    private final ARFileTransferService mService;

    public ARFileUploadAsyncTask(ARFileTransferService service, String filePath, String fileID)
    {
        super(service, filePath, fileID, true);
        mService = service;
    }

    @Override
    protected void executeTask() throws IOException, JSONException
    {
        // The null test on mFileID picks the endpoint here, and the same test below decides
        // whether the ID is passed as a path argument, so the two must stay in step.
        SVBlueHeronAPI.API_LIST api = mFileID == null ? SVBlueHeronAPI.API_LIST.POST_ASSETS : SVBlueHeronAPI.API_LIST.PUT_ASSETS_ID;
        mHttpRequest = mFileID == null ? SVBlueHeronAPI.getInstance().getHttpRequest(api)
                : SVBlueHeronAPI.getInstance().getHttpRequest(api, mFileID);
        File file = new File(mFilePathAbsolute);
        // If no MIME type is known for the file, the part goes as application/octet-stream.
        String mimeType = BBFileUtils.getMimeTypeForFile(mFilePathAbsolute);
        final HttpEntity body = MultipartEntityBuilder.create().addBinaryBody("file", file,
                ContentType.create(mimeType != null ? mimeType : "application/octet-stream"), file.getName()).build();
        ((HttpEntityEnclosingRequestBase) mHttpRequest).setEntity(new HttpEntityWrapper(body)
        {
            // The wrapper keeps the body's length and content type and only reroutes the write
            // through a counting stream.
            @Override
            public void writeTo(OutputStream out) throws IOException
            {
                // The bulk write is overridden because FilterOutputStream's own version would pass
                // bytes one at a time. Here each chunk goes straight to out and its length is then
                // added.
                body.writeTo(new FilterOutputStream(out)
                {
                    private long mWritten = 0;

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        out.write(b, off, len);
                        mWritten += len;
                        // Progress is the running count against the body's total length; after
                        // 4096 of 10000 bytes the listener gets (4096, 10000).
                        broadcastProgress(mWritten, body.getContentLength());
                    }
                });
            }
        });
        // Sends the request synchronously with the chosen API's method type and returns the reply
        // as JSON.
        JSONObject asset = SVCloudNetworkManager.executeHttpRequest(mHttpRequest, SVBlueHeronAPI.getInstance().getMethodType(api));
        // A reply without an id throws JSONException, so the held file ID is not updated.
        updateFileID(asset.getString("id"));
    }

    @Override
    protected String getSystemNotificationMsg(CLOUD_TASK_RESULT result)
    {
        // Hands the result, the path, both message string IDs and the recorded error code to the
        // service, which composes the text.
        return mService.getTransferMessage(result, mFilePathAbsolute, R.string.cloud_upload_done, R.string.cloud_upload_failed, mErrorCode);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // The base task's post-execution step runs before the service hears of the finish. After a
        // successful upload, mFileID holds the ID from the reply.
        super.onPostExecute(result);
        mService.onTransferFinished(this, mResult, mFilePathAbsolute, mFileID, getSystemNotificationMsg(mResult));
    }
}
