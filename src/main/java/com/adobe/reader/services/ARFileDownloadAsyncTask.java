/*
 * Downloads one cloud asset to its cache path for ARFileTransferService and reports the result
 * back to it. executeTask streams the response into a ".part" file and broadcasts progress per
 * chunk. It then renames the file into place and only afterwards updates the cache index, so an
 * interrupted download never leaves a partial file at the cached path. onPostExecute passes the
 * result and message to the service's onTransferFinished.
 */
package com.adobe.reader.services;

import android.net.Uri;

import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.blueheron.SVBlueHeronAPI;
import com.adobe.libs.services.blueheron.SVBlueHeronFileTransferAbstractAsyncTask;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVConstants.CLOUD_TASK_RESULT;
import com.adobe.libs.services.utils.SVUtils;
import com.adobe.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.json.JSONException;

/**
 * Fetches a cloud file into the cloud cache (GET assets/{id} with the session's download token),
 * then records it in the cache index with the cloud's modified date and marks it as accessed.
 */
public class ARFileDownloadAsyncTask extends SVBlueHeronFileTransferAbstractAsyncTask
{
    private final ARFileTransferService mService;

    /**
     * @param cachedFilePath where the file goes: SVUtils.convertToAbsoluteCachedPath(fileID, name)
     */
    public ARFileDownloadAsyncTask(ARFileTransferService service, String cachedFilePath, String fileID)
    {
        super(service, cachedFilePath, fileID, true);
        mService = service;
    }

    @Override
    protected void executeTask() throws IOException, JSONException
    {
        String downloadToken = SVCloudNetworkManager.getDownloadToken();
        mHttpRequest = SVBlueHeronAPI.getInstance().getHttpRequest(SVBlueHeronAPI.API_LIST.GET_ASSETS_ID, mFileID);
        // The token is URL-encoded so that characters such as & or = inside it cannot break the
        // query string.
        mHttpRequest.setURI(URI.create(mHttpRequest.getURI() + "?download_token=" + Uri.encode(downloadToken)));
        HttpEntity entity = SVCloudNetworkManager.getHttpMethodResponse(mHttpRequest, SVConstants.HTTP_METHOD_TYPE.GET).getEntity();

        File file = new File(mFilePathAbsolute);
        File partFile = new File(mFilePathAbsolute + ".part");
        // Creates the parent folder so that FileOutputStream does not fail for a new asset folder.
        file.getParentFile().mkdirs();
        // getContentLength is negative when the length is unknown; progress is still broadcast
        // with that total.
        long total = entity.getContentLength();
        long done = 0;
        try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(partFile))
        {
            // Reads 16 KiB at a time, and each read sends one progress broadcast.
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
                done += read;
                broadcastProgress(done, total);
            }
        }
        // The rename runs after both streams are closed. If it fails, the .part file stays and the
        // task fails with IOException.
        if (!partFile.renameTo(file))
        {
            throw new IOException("cannot move the download to " + mFilePathAbsolute);
        }
        // The cache index is updated only after a successful rename.
        SVUtils.updateCachedFile(mFilePathAbsolute, mFileID, SVUtils.getModifiedDateFromCloud(mFileID));
        SVUtils.updateLastAccessForAsset(mFileID);
    }

    @Override
    protected String getSystemNotificationMsg(CLOUD_TASK_RESULT result)
    {
        // For example, SUCCESS for ".../report.pdf" gives cloud_download_done formatted with
        // "report.pdf".
        return mService.getTransferMessage(result, mFilePathAbsolute, R.string.cloud_download_done, R.string.cloud_download_failed, mErrorCode);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // The base handling runs first. The service is told afterwards, and it broadcasts the end
        // and may stop itself.
        super.onPostExecute(result);
        mService.onTransferFinished(this, mResult, mFilePathAbsolute, mFileID, getSystemNotificationMsg(mResult));
    }
}
