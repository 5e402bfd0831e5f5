/*
 * Sends the profile signature calls of the eSign API through the shared ESServicesManager queue,
 * all under one tag. Each public method builds its URL from the caller's access point and the
 * endpoint of its ESSignatureAPI constant, then wraps it in a request that carries the access
 * token header, and queues it. JSON replies reach onSuccess, and the image reply reaches
 * onImageSuccess. Every Volley error is logged first and then passed to onFailure.
 * ESSignatureRequest chooses its body from either the JSON object or the image file's bytes.
 */
package com.adobe.libs.esignservices.signature;

import android.graphics.Bitmap;

import com.adobe.libs.esignservices.ESServicesManager;
import com.adobe.libs.esignservices.utils.ESConstants;
import com.adobe.libs.esignservices.utils.ESImageRequest;
import com.adobe.libs.esignservices.utils.ESJSONObjectRequest;
import com.adobe.libs.esignservices.utils.ESServicesUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The requests on the user's profile signature, relative to the account's API access point and
 * authorised by its eSign access token. Each result comes back on the handler.
 */
public class ESSignatureServices
{
    /**
     * One tag shared by every request queued here, so Volley can find or cancel them together by
     * tag.
     */
    private static final String SIGNATURE_API_TAG = "ESIGN profile signature request";

    public interface ESSignatureRequestInterface
    {
        /**
         * The JSON reply of GET_PROFILE_SIGNATURE, PUT_PROFILE_SIGNATURE or DELETE_PROFILE_SIGNATURE.
         */
        void onSuccess(JSONObject response);

        /**
         * The profile signature's image, the reply of GET_IMAGE_SIGNATURE.
         */
        void onImageSuccess(Bitmap image);

        /**
         * Called with the Volley error after the failure listener has logged its details.
         */
        void onFailure(VolleyError error);
    }

    public static void getProfileSignature(String apiAccessPoint, String accessToken, ESSignatureRequestInterface requestHandler)
    {
        // Null JSON and null file, so the request carries no JSON body and keeps the JSON content
        // type.
        addRequest(new ESSignatureRequest(Request.Method.GET, getUrl(apiAccessPoint, ESSignatureAPI.ESIGN_SIGNATURE_API.GET_PROFILE_SIGNATURE),
                accessToken, null, null, requestHandler));
    }

    public static void getProfileImageSignature(String apiAccessPoint, String accessToken, final ESSignatureRequestInterface requestHandler)
    {
        // The image download does not go through ESSignatureRequest, so the access token header is
        // built here; the token is also passed as the last argument.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(ESConstants.ACCESS_TOKEN_KEY, accessToken);
        // The bitmap skips JSON parsing and goes to onImageSuccess instead of onSuccess; errors
        // take the same logging listener as the JSON calls.
        addRequest(new ESImageRequest(getUrl(apiAccessPoint, ESSignatureAPI.ESIGN_SIGNATURE_API.GET_IMAGE_SIGNATURE), headers,
                new Response.Listener<Bitmap>()
                {
                    @Override
                    public void onResponse(Bitmap image)
                    {
                        requestHandler.onImageSuccess(image);
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888, getFailureListener(requestHandler), accessToken));
    }

    public static void putProfileSignature(String apiAccessPoint, String accessToken, JSONObject signatureData, ESSignatureRequestInterface requestHandler)
    {
        // mImageFile is null here, so the body is the JSON signature data sent with the JSON
        // content type.
        addRequest(new ESSignatureRequest(Request.Method.PUT, getUrl(apiAccessPoint, ESSignatureAPI.ESIGN_SIGNATURE_API.PUT_PROFILE_SIGNATURE),
                accessToken, signatureData, null, requestHandler));
    }

    public static void putProfileImageSignature(String apiAccessPoint, String accessToken, File imageFile, ESSignatureRequestInterface requestHandler)
    {
        // Same method and endpoint as putProfileSignature, but the file's bytes replace the JSON
        // body and the file's media type replaces the JSON content type. The file is read only
        // when Volley asks for the body.
        addRequest(new ESSignatureRequest(Request.Method.PUT, getUrl(apiAccessPoint, ESSignatureAPI.ESIGN_SIGNATURE_API.PUT_PROFILE_SIGNATURE),
                accessToken, null, imageFile, requestHandler));
    }

    public static void deleteProfileSignature(String apiAccessPoint, String accessToken, ESSignatureRequestInterface requestHandler)
    {
        addRequest(new ESSignatureRequest(Request.Method.DELETE, getUrl(apiAccessPoint, ESSignatureAPI.ESIGN_SIGNATURE_API.DELETE_PROFILE_SIGNATURE),
                accessToken, null, null, requestHandler));
    }

    /**
     * Plain concatenation with no separator added, so whether a slash falls between the access
     * point and the endpoint depends on both values.
     */
    private static String getUrl(String apiAccessPoint, ESSignatureAPI.ESIGN_SIGNATURE_API signatureAPI)
    {
        return apiAccessPoint + ESSignatureAPI.getApiUriEndpoint(signatureAPI);
    }

    private static void addRequest(Request<?> request)
    {
        ESServicesManager.getInstance().addToRequestQueue(request, SIGNATURE_API_TAG);
    }

    /**
     * A new listener for each request, bound to that request's handler.
     */
    private static Response.ErrorListener getFailureListener(final ESSignatureRequestInterface requestHandler)
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                ESServicesUtils.logit("Signature request failed: " + ESServicesUtils.getErrorDetails(error));
                requestHandler.onFailure(error);
            }
        };
    }

    /**
     * A profile signature request with the access token; its body is the given JSON, or the bytes
     * of the image file with the file's media type.
     */
    private static class ESSignatureRequest extends ESJSONObjectRequest
    {
        /**
         * Added on every call of getHeaders, on top of the client id header from the parent.
         */
        private final String mAccessToken;
        /**
         * Non-null only for putProfileImageSignature; it decides both the body and its content
         * type.
         */
        private final File mImageFile;

        ESSignatureRequest(int method, String url, String accessToken, JSONObject body, File imageFile,
                           final ESSignatureRequestInterface requestHandler)
        {
            super(method, url, body, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    requestHandler.onSuccess(response);
                }
            }, getFailureListener(requestHandler));
            mAccessToken = accessToken;
            mImageFile = imageFile;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
            // The parent returns a fresh HashMap, so this map can be added to.
            Map<String, String> headers = super.getHeaders();
            headers.put(ESConstants.ACCESS_TOKEN_KEY, mAccessToken);
            return headers;
        }

        @Override
        public String getBodyContentType()
        {
            return mImageFile != null ? ESServicesUtils.getMimeTypeForFile(mImageFile.getAbsolutePath()) : super.getBodyContentType();
        }

        @Override
        public byte[] getBody()
        {
            if (mImageFile == null)
            {
                return super.getBody();
            }
            try
            {
                // The whole file is read into memory each time Volley asks for the body.
                return FileUtils.readFileToByteArray(mImageFile);
            }
            catch (IOException e)
            {
                ESServicesUtils.logit("Signature image not read: " + e.getMessage());
                // getBody cannot throw a checked exception, so the read failure is logged and then
                // rethrown unchecked.
                throw new RuntimeException("Signature image not read", e);
            }
        }
    }
}
