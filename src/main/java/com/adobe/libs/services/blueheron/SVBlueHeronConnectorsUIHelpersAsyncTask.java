/*
 * Fetches the connector UI-helpers API in the background, turns its "connectors" object into
 * SVBlueHeronConnector objects, passes them to the connector manager and then reports the result
 * through CompletionHandler. Any failure in the request, including no network, comes back as a
 * null response and ends in onFailure. A parse error does too, and then the manager is left
 * untouched.
 */
package com.adobe.libs.services.blueheron;

import com.adobe.libs.buildingblocks.utils.BBAsyncTask;
import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.buildingblocks.utils.BBNetworkUtils;
import com.adobe.libs.services.SVCloudNetworkManager;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class SVBlueHeronConnectorsUIHelpersAsyncTask extends BBAsyncTask<Void, Void, JSONObject> {
    private CompletionHandler mCompletionHandler;

    public SVBlueHeronConnectorsUIHelpersAsyncTask(CompletionHandler completionHandler) {
        mCompletionHandler = completionHandler;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        JSONObject jsonResponse = null;
        try {
            // With no network a SocketTimeoutException is thrown on purpose, so it is logged like
            // other network errors and a null result reaches onPostExecute.
            if(!BBNetworkUtils.isNetworkAvailable(SVContext.getInstance().getAppContext()))
                throw new SocketTimeoutException("Network not available");

            HttpRequestBase httpRequest = SVBlueHeronAPI.getInstance().getHttpRequest(SVBlueHeronAPI.API_LIST.CONNECTOR_UI_HELPERS);
            jsonResponse = SVCloudNetworkManager.executeHttpRequest(httpRequest, SVConstants.HTTP_METHOD_TYPE.GET);

        } catch (SocketTimeoutException ex) {
            BBLogUtils.logException("ui_helpers API failed due to network error", ex);
        } catch (SSLPeerUnverifiedException ex) {
            BBLogUtils.logException("ui_helpers API failed due to network error", ex);
        } catch (Exception ex) {
            BBLogUtils.logException("ui_helpers API failed", ex);
        }
        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response != null)   // Success
        {
            try {
                // Expects each key of "connectors" to map to an object with a string "label" and a
                // "supported" object holding boolean "tracked_send". A missing field throws
                // JSONException, and the whole list is dropped.
                JSONObject connectors = response.getJSONObject("connectors");
                Iterator<?> connectorNames = connectors.keys();
                ArrayList<SVBlueHeronConnector> connectorList = new ArrayList<SVBlueHeronConnector>();
                while( connectorNames.hasNext() ){
                    String connectorName = (String)connectorNames.next();
                    JSONObject connectorProperties = connectors.getJSONObject(connectorName);
                    String connectorLabel = connectorProperties.getString("label");
                    boolean isTrackedSendSupported = connectorProperties.getJSONObject("supported").getBoolean("tracked_send");
                    // The server key "root" is stored under the name "native"; other keys are used
                    // as they are.
                    if (connectorName.equals("root")) {
                        connectorName = "native";
                    }

                    connectorList.add(new SVBlueHeronConnector(connectorLabel, connectorName, isTrackedSendSupported));
                }

                // The manager is updated before the handler runs, so code reacting to onSuccess
                // already sees the new connectors.
                SVBlueHeronConnectorManager.getInstance().updateConnectorsList(connectorList);
                mCompletionHandler.onSuccess(connectorList);
            } catch (JSONException exc) {
                BBLogUtils.logFlow("Error Parsing ui helpers response JSON object");
                mCompletionHandler.onFailure();
            }
        } else {
            mCompletionHandler.onFailure();
        }
    }

    public interface CompletionHandler {
        void onSuccess(ArrayList<SVBlueHeronConnector> connectorsList);
        void onFailure();
    }
}
