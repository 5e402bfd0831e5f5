package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.cache.CNCacheEntry;

/**
 * A cached Dropbox file with the revision it was fetched at; updates of the file send this
 * revision.
 */
public class CNDropboxCacheEntry extends CNCacheEntry
{
    private final String mRevision;

    public CNDropboxCacheEntry(CNAssetURI assetURI, CNAssetURI parentAssetURI, long lastModifiedDate,
                               String lastAccess, String revision)
    {
        super(assetURI, parentAssetURI, lastModifiedDate, lastAccess);
        mRevision = revision;
    }

    public String getRevision()
    {
        return mRevision;
    }

    String getLastAccess()
    {
        return mLastAccess;
    }
}
