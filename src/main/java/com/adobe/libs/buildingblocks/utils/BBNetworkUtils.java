package com.adobe.libs.buildingblocks.utils;

import android.content.Context;

import com.adobe.libs.esignservices.utils.ESServicesUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class BBNetworkUtils
{
    private BBNetworkUtils()
    {
    }

    public static boolean isNetworkAvailable(Context context)
    {
        return ESServicesUtils.isNetworkAvailable(context);
    }

    /**
     * A client over a pooling connection manager, so that it may be shared between threads; the
     * connection and socket timeouts come from the given parameters.
     */
    public static HttpClient getThreadSafeHttpClient(HttpParams params)
    {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                .build();
        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager())
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
}
