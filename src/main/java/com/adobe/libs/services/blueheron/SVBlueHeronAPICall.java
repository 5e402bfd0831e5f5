/*
 * Holds the fixed settings for one remote operation and turns them into a new Apache HttpClient
 * request on demand. SVBlueHeronAPI creates one per API_LIST constant, calls getHttpRequest, then
 * appends the endpoint path and token itself. The URL is read from that singleton's stored base
 * URIs at call time, so they must already be loaded.
 */
package com.adobe.libs.services.blueheron;

import com.adobe.libs.services.blueheron.SVBlueHeronAPI.BASE_URI_TYPE;
import com.adobe.libs.services.content.SVContext;
import com.adobe.libs.services.utils.SVConstants.HTTP_METHOD_TYPE;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class SVBlueHeronAPICall {

    public SVBlueHeronAPICall(BASE_URI_TYPE baseURIType, HTTP_METHOD_TYPE methodType, boolean requiresAccessToken,List<NameValuePair> headers) {
        // Copies the list, so the caller's later clear and refill does not change this entry's
        // headers.
        mHeaders = new ArrayList<>(headers);
        mBaseURIType = baseURIType;
        mHttpMethodType = methodType;
        mRequiresAccessToken = requiresAccessToken;
    }

    private List<NameValuePair> mHeaders;
    private BASE_URI_TYPE mBaseURIType;
    private HTTP_METHOD_TYPE mHttpMethodType;
    private boolean mRequiresAccessToken;

    /**
     * Returns a new request per call, so callers can change its URI and headers without affecting
     * later requests. The client id is added first, then registered headers are applied with
     * setHeader, which replaces any header of the same name. A method type other than the four
     * handled leaves the request null, and null is returned without headers.
     */
    public  HttpRequestBase getHttpRequest() {
        String url =  SVBlueHeronAPI.getInstance().getBaseURI(mBaseURIType);

        HttpRequestBase httpRequest = null;
        switch ( mHttpMethodType) {
            case GET:
                httpRequest = new HttpGet( url);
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
			default:
            	break;
        }

        if (httpRequest != null) {
            httpRequest.addHeader("x-api-client-id", SVContext.getServerApiClientId());
            int size = mHeaders.size();
            for( int i =0; i < size; ++i ) {
                NameValuePair nv = mHeaders.get(i);
                httpRequest.setHeader(nv.getName(), nv.getValue());
            }
        }
        return httpRequest;
    }

    public HTTP_METHOD_TYPE getMethodType() {
        return mHttpMethodType;
    }

    public boolean requiresAcessToken() {
        return mRequiresAccessToken;
    }



}
