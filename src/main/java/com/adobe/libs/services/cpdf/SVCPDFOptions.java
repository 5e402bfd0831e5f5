/*
 * Immutable bundle of conversion settings given to the base conversion task, along with URI
 * templates for external providers. The placeholders $PROVIDERID$, $FILEID$ and $FOLDERID$ are
 * filled by plain string replacement. The base task substitutes only the provider into the path
 * template and strips that prefix from returned asset sources.
 */
package com.adobe.libs.services.cpdf;

import com.adobe.libs.services.SVAssetSpec;

public class SVCPDFOptions
{
    public static final String OUTPUT_MODE_ASSET = "asset";
    public static final String AIC_EXTERNAL_MODE1_PATH_PREFIX = "vnd-adobe-sharedcloud.x-$PROVIDERID$://path";
    public static final String AIC_EXTERNAL_MODE1_ID_FILE_PREFIX = "vnd-adobe-sharedcloud.x-$PROVIDERID$://files/$FILEID$";
    public static final String AIC_EXTERNAL_MODE1_ID_FOLDER_PREFIX = "vnd-adobe-sharedcloud.x-$PROVIDERID$://folders/$FOLDERID$";

    public static final String SOURCE_TYPE_URI = "URI";

    /**
     * Chooses whether a provider URI addresses the item by path or by ID, matching the path
     * template or the file and folder ID templates above.
     */
    public enum AIC_URI_TYPE
    {
        MODE1_PATH,
        MODE1_ID,
    }

    public final boolean mSendEmailOnError;
    public final SVAssetSpec mAssetSpec;
    public final boolean mSynchronous;
    public final String mOutputMode;
    public final String mDestinationFolderID;
    public final String mOutputType;
    public final AIC_URI_TYPE mURIType;
    public final String mExternalProviderName;

    public SVCPDFOptions(boolean sendEmailOnError, SVAssetSpec assetSpec, boolean synchronous,
                         String outputMode, String destinationFolderID, String outputType, AIC_URI_TYPE uriType, String externalProviderName)
    {
        mSendEmailOnError = sendEmailOnError;
        mAssetSpec = assetSpec;
        mSynchronous = synchronous;
        mOutputMode = outputMode;
        mDestinationFolderID = destinationFolderID;
        mOutputType = outputType;
        mURIType = uriType;
        mExternalProviderName = externalProviderName;
    }

}
