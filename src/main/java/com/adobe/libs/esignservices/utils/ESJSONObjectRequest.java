/*
 * Base class for the eSign JSON requests. Each instance takes the retry policy from
 * ESServicesUtils when it is built, and sends the client id header together with whatever headers
 * its parent gives.
 */
package com.adobe.libs.esignservices.utils;

import com.adobe.libs.esignservices.ESContext;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that adds the client id header and uses the shared default retry policy.
 */
public class ESJSONObjectRequest extends JsonObjectRequest
{
    public ESJSONObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener)
    {
        super(method, url, jsonRequest, listener, errorListener);
        setRetryPolicy(ESServicesUtils.getDefaultRetryPolicy());
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // Volley's default header map is empty and unmodifiable, so it is copied into a HashMap
        // before the client id is added; subclasses can then add further headers to the copy.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put(ESConstants.X_API_CLIENT_ID_KEY, ESContext.getServerApiClientId());
        return headers;
    }
}
