/*
 * Immutable holder that pairs a client key with its client secret.
 */
package com.adobe.libs.connectors;

public class
CNClientKeyPair
{
    private final String mClientKey;
    private final String mClientSecret;

    /**
     * Both values are kept exactly as passed, null included.
     */
    public CNClientKeyPair(String clientKey, String clientSecret)
    {
        mClientKey = clientKey;
        mClientSecret = clientSecret;
    }

    public
    String getClientKey()
    {
        return mClientKey;
    }

    public
    String getClientSecret()
    {
        return mClientSecret;
    }
}
