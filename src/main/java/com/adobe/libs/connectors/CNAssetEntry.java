/*
 * Describes one file or folder in a connector account: its name, modification date and thumbnail
 * flag, a size and MIME type for files, and a CNAssetURI built from user ID and asset ID. The
 * constructor used decides file versus folder. getCachedFilePath looks up the connector for this
 * entry's type and asks that connector's cache manager for the local path.
 */
package com.adobe.libs.connectors;

import com.adobe.libs.connectors.cache.CNCacheManager;

public abstract class
CNAssetEntry
{
    //either decode this part from asset id or send connector type
    public abstract
    CNConnectorManager.ConnectorType getType();

    private final String mFileName;
    private final String mLastModifiedDate;
    /**
     * Folders leave size at 0 and MIME type at null, because the folder constructor never sets
     * them.
     */
    private long mFileSize;
    private String mMimeType;
    private final boolean mIsDir;
    private final boolean mThumbnailExists;
    private final CNAssetURI mAssetURI;

    /**
     * File constructor; marks the entry as not a directory.
     */
    public CNAssetEntry(String userID, String fileName, String assetID,
                        boolean thumbnailExists, long fileSize, String lastModifiedDate, String mimeType)
    {
        mFileName = fileName;
        mThumbnailExists = thumbnailExists;
        mLastModifiedDate = lastModifiedDate;
        mFileSize = fileSize;
        mMimeType = mimeType;
        mIsDir = false;
        mAssetURI = new CNAssetURI(userID, assetID);
    }

    /**
     * Folder constructor; size stays 0 and MIME type null.
     */
    public CNAssetEntry(String userID, String fileName, String assetID,
                        boolean thumbnailExists, String lastModifiedDate)
    {
        mFileName = fileName;
        mThumbnailExists = thumbnailExists;
        mLastModifiedDate = lastModifiedDate;
        mIsDir = true;
        mAssetURI = new CNAssetURI(userID, assetID);
    }


    public String getFileName()
    {
        return mFileName;
    }

    public String getLastModifiedDate()
    {
        return mLastModifiedDate;
    }

    public long getFileSize() { return mFileSize; }

    public boolean isDir()
    {
        return mIsDir;
    }

    public String getMimeType()
    {
        return mMimeType;
    }

    public boolean thumbnailExists()
    {
        return mThumbnailExists;
    }

    public CNAssetURI getAssetURI()
    {
        return mAssetURI;
    }

    /**
     * Returns null when the manager has no connector for getType; otherwise returns whatever the
     * cache manager maps the URI to.
     */
    public String getCachedFilePath()
    {
        String cachePath = null;

        CNConnector connector = CNConnectorManager.getInstance().getConnector(getType());
        if (connector != null)
        {
            CNCacheManager cacheManager = connector.getCacheManager();
            cachePath = cacheManager.getCachePathForFile(mAssetURI);
        }

        return cachePath;
    }
}
