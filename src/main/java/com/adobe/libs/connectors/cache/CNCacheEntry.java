package com.adobe.libs.connectors.cache;

import com.adobe.libs.connectors.CNAssetURI;

/**
 * Records one cached asset as a row of a connector's cache table: its URI, its parent folder's
 * URI, a last-modified time and a last-access string. The last-access value has no getter here, so
 * only subclasses and same-package code can read it.
 */
public class CNCacheEntry {
    protected CNAssetURI mAssetURI;
    protected CNAssetURI mParentAssetURI;
    protected long mLastModifiedDate;
    protected String mLastAccess;

    public CNCacheEntry(CNAssetURI assetURI, CNAssetURI parentAssetURI, long lastModifiedDate,
                        String lastAccess) {
        mAssetURI = assetURI;
        mParentAssetURI = parentAssetURI;
        mLastModifiedDate = lastModifiedDate;
        mLastAccess = lastAccess;
    }

    public CNAssetURI getAssetURI() {
        return mAssetURI;
    }

    public CNAssetURI getParentAssetURI() {
        return mParentAssetURI;
    }

    public long getLastModifiedDate() {
        return mLastModifiedDate;
    }
}
