/*
 * Volley image request that sends the caller's header map plus the server API client id with each
 * fetch, and uses the library's shared retry policy. Size limits and decode config pass straight
 * to ImageRequest, and the decoded Bitmap reaches the given listener.
 */
package com.adobe.libs.esignservices.utils;

import android.graphics.Bitmap;

import com.adobe.libs.esignservices.ESContext;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

public class ESImageRequest extends ImageRequest
{
    private Map<String, String> mHeaders;

    public ESImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener, int maxWidth,
                          int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener,
                          String accessToken)
    {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
        mHeaders = headers;
        // 120-second timeout, one retry, backoff multiplier 1, from ESServicesUtils.
        setRetryPolicy(ESServicesUtils.getDefaultRetryPolicy());
    }

    /**
     * This should be used to pass oauth details
     *
     * @return oauth details - access token and x-api-client-id
     * @throws AuthFailureError
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // The caller's own map is changed and returned, so it must not be null, and afterwards it
        // holds the client id entry too.
        mHeaders.put(ESConstants.X_API_CLIENT_ID_KEY, ESContext.getServerApiClientId());
        return mHeaders;
    }
}
