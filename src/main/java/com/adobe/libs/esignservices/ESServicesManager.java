package com.adobe.libs.esignservices;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Volley request queue through which every eSign request goes.
 */
public class ESServicesManager
{
    /**
     * Setting (a system property) that names a server, such as http://127.0.0.1:8080, to take the
     * place of the eSign token exchange hosts; the API access point is the one that the token
     * exchange answers. Unset, the requests go to the hosts as written.
     */
    public static final String ESIGN_SERVER_PROPERTY = "esign.server";

    private static final String ESIGN_HOSTS = "^https://gps\\.echosign[a-z]*\\.com";

    private static ESServicesManager sESServicesManager = null;

    private final RequestQueue mRequestQueue;

    public static synchronized ESServicesManager getInstance()
    {
        if (sESServicesManager == null)
        {
            sESServicesManager = new ESServicesManager();
        }
        return sESServicesManager;
    }

    private ESServicesManager()
    {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter()
        {
            @Override
            public String rewriteUrl(String originalUrl)
            {
                String server = System.getProperty(ESIGN_SERVER_PROPERTY);
                return server == null ? originalUrl : originalUrl.replaceFirst(ESIGN_HOSTS, server);
            }
        });
        mRequestQueue = Volley.newRequestQueue(ESContext.getInstance().getAppContext(), stack);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag)
    {
        request.setTag(tag);
        mRequestQueue.add(request);
    }
}
