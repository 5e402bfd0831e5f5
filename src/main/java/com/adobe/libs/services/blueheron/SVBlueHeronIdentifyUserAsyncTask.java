/*
 * Calls the users-me identity API in the background and hands the raw JSON response to a
 * completion handler, or reports failure. Network absence, timeouts, SSL peer errors and any other
 * exception are all logged and turned into a null result, which onPostExecute maps to onFailure.
 * No parsing is done here; the handler gets the response object as returned.
 */
package com.adobe.libs.services.blueheron;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class SVBlueHeronIdentifyUserAsyncTask extends BBAsyncTask<Void, Void, JSONObject> {

    private IdentifyUserAsyncTaskCompletionHandler mCompletionHandler;

    public SVBlueHeronIdentifyUserAsyncTask(IdentifyUserAsyncTaskCompletionHandler completionHandler) {
        mCompletionHandler = completionHandler;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        JSONObject jsonResponse = null;
        try {
            // Throwing here lets the no-network case share the network-error log path below and
            // end as a null response.
            if (!BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext())) {
                throw new SocketTimeoutException("Network not available");
            }

            HttpRequestBase httpRequest = SVBlueHeronAPI.getInstance().getHttpRequest(SVBlueHeronAPI.API_LIST.GET_USERS_ME_IDENTITY);
            jsonResponse = SVCloudNetworkManager.executeHttpRequest(httpRequest, SVConstants.HTTP_METHOD_TYPE.GET);

        } catch (SocketTimeoutException ex) {
            BBLogUtils.logException("users_me_identity API failed due to network error", ex);
        } catch (SSLPeerUnverifiedException ex) {
            BBLogUtils.logException("users_me_identity API failed due to network error", ex);
        } catch (Exception ex) {
            BBLogUtils.logException("users_me_identity API failed", ex);
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(final JSONObject response) {
        // Only null counts as failure; any non-null response, whatever its content, goes to
        // onSuccess.
        if (response != null) {   // Success
            mCompletionHandler.onSuccess(response);
        } else {
            mCompletionHandler.onFailure();
        }
    }

    public interface IdentifyUserAsyncTaskCompletionHandler {
        void onFailure();
        void onSuccess(JSONObject identity);
    }
}
