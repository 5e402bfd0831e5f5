/*
 * Uploads one file as a multipart POST and hands the server's JSON reply to a listener. The
 * constructor stores the file, part name and headers, sets the shared retry policy and builds the
 * multipart entity at once. Volley then reads the entity through getBodyContentType and getBody,
 * and adds the API client id to the caller's header map in getHeaders. parseNetworkResponse
 * decodes the reply with the charset from the response headers and parses it as JSON, and
 * deliverResponse passes the result on.
 */
package com.adobe.libs.esignservices.utils;

import com.adobe.libs.esignservices.ESContext;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This request posts a file using multi part file upload.
 * Response is handled via JSONObject.
 */

public class ESMultipartRequest extends Request<JSONObject>
{
    /**
     * Built once in the constructor, so the same entity and its generated boundary serve both
     * getBodyContentType and getBody.
     */
    private MultipartEntity entity = new MultipartEntity();
    private Map<String, String> mHeaders;
    private Response.Listener<JSONObject> mResponseListener;
    private final File mFile;
    private final String mFileName;

    public ESMultipartRequest(String url, Map<String, String> headers, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener, File file, String fileName)
    {

        // The method is fixed to POST; the body comes from getBody, not from the superclass.
        super(Method.POST, url, errorListener);
        mResponseListener = listener;
        mFile = file;
        mFileName = fileName;
        mHeaders = headers;

        this.setRetryPolicy(ESServicesUtils.getDefaultRetryPolicy());

        // Build multipart request
        buildMultipartRequest();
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
        mHeaders.put(ESConstants.X_API_CLIENT_ID_KEY, ESContext.getServerApiClientId());
        return mHeaders;
    }

    @Override
    public String getBodyContentType()
    {
        // The value carries the multipart boundary, which the server needs to split the body into
        // parts.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        // The whole file is copied into this in-memory buffer, so an upload costs at least the
        // file's size in heap.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            entity.writeTo(bos);
        }
        catch (IOException e)
        {
            // On a write failure the error is logged and the request fails instead of sending
            // a partial body.
            ESServicesUtils.logit(e.getMessage());
            throw new AuthFailureError(e.getMessage(), e);
        }
        return bos.toByteArray();
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject)
    {
        // With a null listener the parsed result is simply dropped.
        if(mResponseListener != null)
        {
            mResponseListener.onResponse(jsonObject);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        String jsonString = null;
        try
        {
            // parseCharset falls back to Volley's default charset when Content-Type names none.
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        }
        catch (UnsupportedEncodingException e)
        {
            ESServicesUtils.logit(e.getMessage());
            // Falls back to the platform's default charset.
            jsonString = new String(response.data);
        }
        JSONObject jsonObject = null;

        try
        {
            jsonObject = new JSONObject(jsonString);
        }
        catch (JSONException je)
        {
            ESServicesUtils.logit(je.getMessage());
        }

        // A reply that is not valid JSON still counts as success, with a null JSONObject, so
        // listeners must handle null.
        return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * build the multipart request body here
     */
    private void buildMultipartRequest()
    {
        FileBody fileBody;
        // getMimeTypeForFile gives an empty string for a path without a dot and null for an
        // unknown extension; only null takes the first branch.
        String mime = ESServicesUtils.getMimeTypeForFile(mFile.getAbsolutePath());
        if(mime == null)
        {
            // Without a given type, FileBody uses application/octet-stream.
            fileBody = new FileBody(mFile);
        }
        else
        {
            fileBody = new FileBody(mFile, mime);
        }
        // mFileName becomes the form field name of the part; the file name sent inside the part
        // comes from the File itself.
        entity.addPart(mFileName, fileBody);
    }
}
