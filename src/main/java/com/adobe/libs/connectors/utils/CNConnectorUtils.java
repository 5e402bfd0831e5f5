package com.adobe.libs.connectors.utils;

import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNContext;

import java.util.List;

public final class CNConnectorUtils
{
    private CNConnectorUtils()
    {
    }

    /**
     * Logs each asset URI as user ID and asset ID.
     */
    public static void printAssetURIs(List<CNAssetURI> assetURIs)
    {
        for (CNAssetURI assetURI : assetURIs)
        {
            CNContext.logit("userID " + assetURI.getUserID() + " assetID " + assetURI.getAssetID());
        }
    }
}
