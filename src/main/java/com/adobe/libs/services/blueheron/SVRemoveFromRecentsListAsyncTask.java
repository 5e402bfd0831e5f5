/*
 * Removes a batch of files from the cloud recents list by deleting the last_access metadata key of
 * each asset in one batch request. doInBackground sends the request and returns the parsed
 * response, recording offline/timeout errors and general failure in two flags. onPostExecute then
 * scans the response's per-asset statuses, which may clear the success flag, and reports both
 * flags to the handler.
 */
package com.adobe.libs.services.blueheron;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.buildingblocks.utils.BBServicesUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;

import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task to remove a batch of recent files from the recents list
 */
public class SVRemoveFromRecentsListAsyncTask extends BBAsyncTask<Void, Void, JSONObject> {

    /**
     * The two per-asset statuses counted as success; any other value in multistatus fails the
     * batch.
     */
    private static final int STATUS_CODE_200 = 200;
    private static final int STATUS_CODE_204 = 204;

    /**
     * Set on timeout or missing network, so callers can tell connectivity problems apart from
     * other failures.
     */
    private boolean mIsOfflineOrTimeOutError = false;
    /**
     * Starts true and is only ever cleared: by an exception, by missing network, or by a bad
     * per-asset status.
     */
    private boolean mBatchTaskSuccess = true;
    private final SVRemoveFromRecentsListHandler mRemoveFromRecentsListHandler;
    /**
     * Asset IDs sent in one request; an empty list still sends a request with an empty resources
     * array.
     */
    private final List<String> mAssets;

    public SVRemoveFromRecentsListAsyncTask( List<String> assets,
                                                SVRemoveFromRecentsListHandler removeFromRecentsListHandler){
        super();
        mRemoveFromRecentsListHandler = removeFromRecentsListHandler;
        mAssets = assets;
    }

    @Override
    protected JSONObject doInBackground(Void... p) {

        // Stays an empty object when the request is skipped or throws.
        JSONObject jsonResponse = new JSONObject();

        if(BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext()))
        {
            try
            {
                HttpRequestBase batchMetadataPostRequest = SVBlueHeronAPI.getInstance().getHttpRequest(
                        SVBlueHeronAPI.API_LIST.POST_BATCH_METADATA);
                JSONObject requestBodyJson = new JSONObject();
                // Deleting last_access takes each asset out of recents, since the recents search
                // in SVFetchRecentsFileList filters on that key.
                requestBodyJson.put("operation", "DELETE");
                JSONArray jsonArray = new JSONArray();
                for(String assetID: mAssets )
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("asset_id", assetID);
                    jsonObject.put("key", "last_access");
                    jsonArray.put(jsonObject);
                }
                requestBodyJson.put("resources", jsonArray);

                StringEntity requestEntity = new StringEntity(requestBodyJson.toString(), "UTF-8");
                ((HttpPost)batchMetadataPostRequest).setEntity(requestEntity);

                HttpResponse response = SVCloudNetworkManager.getHttpMethodResponse( batchMetadataPostRequest,
                        SVConstants.HTTP_METHOD_TYPE.POST);
                jsonResponse = BBServicesUtils.getResponseBodyJson(response);
                BBLogUtils.logFlow("SVRemoveFromRecentsListAsyncTask: response is:");
                BBServicesUtils.printJSON(jsonResponse);
            }
            catch (SocketTimeoutException e)
            {
                // A timeout is reported the same way as having no network.
                mIsOfflineOrTimeOutError = true;
                mBatchTaskSuccess = false;
                BBLogUtils.logFlow("SVRemoveFromRecentsListAsyncTask failed with exception " + e.getMessage());
            }
            catch (Exception e)
            {
                mBatchTaskSuccess = false;
                BBLogUtils.logFlow("SVRemoveFromRecentsListAsyncTask failed with exception " + e.getMessage());
            }
        }
        else
        {
            mIsOfflineOrTimeOutError = true;
            mBatchTaskSuccess = false;
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute (JSONObject result)
    {
        super.onPostExecute(result);
        try
        {
            // An empty response has no multistatus key, so JSONException is logged and the flags
            // from doInBackground are reported unchanged. A reply without multistatus after a
            // successful request therefore still counts as success.
            JSONArray multistatus = result.getJSONArray("multistatus");
            for(int i = 0; i < multistatus.length(); i++)
            {
                JSONObject obj = multistatus.getJSONObject(i);
                int statusCode = obj.getInt("status");
                // Statuses 200 and 204 keep success; 200 followed by 404 clears it and stops the
                // scan at the 404.
                if(statusCode != STATUS_CODE_200 &&
                        statusCode != STATUS_CODE_204) {
                    mBatchTaskSuccess = false;
                    break;
                }
            }
        }
        catch (JSONException e)
        {
            BBLogUtils.logFlow("SVRemoveFromRecentsListAsyncTask: Failed to parse JSON Response with exception " + e.getMessage());
        }
        // Called after parsing whether or not parsing succeeded; the handler is used without a
        // null check, so it must be non-null.
        mRemoveFromRecentsListHandler.onCompletion(mBatchTaskSuccess, mIsOfflineOrTimeOutError);
    }


    public interface SVRemoveFromRecentsListHandler
    {
        void onCompletion(boolean success, boolean isOfflineOrTimeOutError);
    }
}
