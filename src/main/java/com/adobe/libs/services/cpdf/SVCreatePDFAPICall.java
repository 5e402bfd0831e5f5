package com.adobe.libs.services.cpdf;

import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Class defines the structure of an API call. It encapsulates API end point, the HTTP method to be used, whether
 * the call requires the client to send access token as part of the headers or not, the additional headers
 */
public class SVCreatePDFAPICall
{
    private SVCreatePDFAPI.BASE_URI_TYPE mBaseURIType;

    private boolean mRequiresAccessToken;

    private SVConstants.HTTP_METHOD_TYPE mHttpMethodType;

    private List<NameValuePair> mHeaders;

    public SVCreatePDFAPICall(SVCreatePDFAPI.BASE_URI_TYPE baseURIType, SVConstants.HTTP_METHOD_TYPE httpMethodType,
                              boolean requiresAccessToken, List<NameValuePair> headers)
    {
        // The caller's list is copied, so later changes to it do not alter this call's headers. A
        // null list throws NullPointerException here.
        mHeaders = new ArrayList<>(headers);

        mBaseURIType = baseURIType;

        mHttpMethodType = httpMethodType;

        mRequiresAccessToken = requiresAccessToken;
    }

    /**
     * Creates the actual http call using the stored parameters
     * @return httpRequest
     */
    public HttpRequestBase getHttpRequest()
    {
        String url = SVCreatePDFAPI.getInstance().getBaseURI(mBaseURIType);

        HttpRequestBase httpRequest = null;

        // Only GET, POST, PUT and DELETE produce a request object.
        switch (mHttpMethodType)
        {
            case GET:
                httpRequest = new HttpGet(url);
                break;
            case POST:
                httpRequest = new HttpPost(url);
                break;
            case PUT:
                httpRequest = new HttpPut(url);
                break;
            case DELETE:
                httpRequest = new HttpDelete(url);
                break;
        }

        // The client id is added first, so a stored header with the same name replaces it. Among
        // duplicate stored names, the last one in the list wins.
        httpRequest.addHeader("x-api-client-id", SVContext.getServerApiClientId());

        int size = mHeaders.size();
        for (int i = 0; i < size; i ++)
        {
            NameValuePair pair = mHeaders.get(i);
            httpRequest.setHeader(pair.getName(), pair.getValue());
        }

        return httpRequest;
    }

    public SVConstants.HTTP_METHOD_TYPE getMethodType()
    {
        return mHttpMethodType;
    }

    /**
     * Tells the caller whether an access token must be attached before sending.
     */
    public boolean requiresAcessToken()
    {
        return mRequiresAccessToken;
    }
}
