/*
 * Holds the Dropbox-specific details of one listed asset on top of the shared asset entry fields:
 * a hash code, a revision ID, a read-only flag and the parent folder's URI. Each of the two
 * constructors fills a different subset, so any field the chosen constructor skips keeps its Java
 * default of null or false.
 */
package com.adobe.libs.connectors.dropbox;

import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnectorManager;

public class CNDropboxAssetEntry extends CNAssetEntry {
    private String         mHashCode;
    private String         mRevisionID;
    private boolean        mReadOnly;
    private CNAssetURI     mParentAssetURI;

    /**
     * Only this form sets the hash code, and read-only stays false.
     */
    public CNDropboxAssetEntry( String userId, String assetName, String assetPath, String parentAssetPath,
                                boolean hasThumbNail, String modifiedDate, String hashCode,
                                String revisionID )
    {
        super(userId, assetName, assetPath, hasThumbNail, modifiedDate);

        mHashCode = hashCode;
        mRevisionID = revisionID;
        // The parent URI uses the same user ID as the asset, so both refer to the same account.
        mParentAssetURI = new CNAssetURI(userId, parentAssetPath);
    }

    /**
     * This form sets size, MIME type and read-only, but leaves the hash code null.
     */
    public CNDropboxAssetEntry( String userId, String assetName, String assetPath,
                                String parentAssetPath, boolean hasThumbNail, long nFileSize, String modifiedDate,
                                String mimeType, String revisionID, boolean isReadOnly)
    {
        super(userId, assetName, assetPath, hasThumbNail, nFileSize, modifiedDate, mimeType);

        mRevisionID = revisionID;
        mReadOnly = isReadOnly;
        mParentAssetURI = new CNAssetURI(userId, parentAssetPath);
    }

    public String getHashCode() {
        return mHashCode;
    }

    public String getRevisionID() {
        return mRevisionID;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public CNAssetURI getParentAssetURI() {
        return mParentAssetURI;
    }

    @Override
    public CNConnectorManager.ConnectorType getType() {
        return CNConnectorManager.ConnectorType.DROPBOX;
    }
}
