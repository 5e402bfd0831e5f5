package com.adobe.libs.connectors;

import java.util.List;

/**
 * One linked cloud storage account of a connector. Long operations report through the callback
 * interfaces below, while fetchMetadataForFile and deleteAsset return or throw directly to the
 * caller.
 */
public interface CNConnectorAccount {

    /**
     * Key strings for the display name, team name and email values returned by getDisplayName(),
     * getTeamName() and getEmailID(). Their text is the key itself, so changing a value changes
     * the key, not just the constant.
     */
    public static final String DISPLAY_NAME_KEY = "DisplayNameKey";
    public static final String TEAM_NAME_KEY = "TeamNameKey";
    public static final String EMAIL_ID_KEY = "EmailIDKey";

    //to check if this connector account represents a business account
    public boolean isBusinessAccount();

    //get type of the connector associated with this account
    public CNConnectorManager.ConnectorType getType();

    //to unlink the connector account once access is revoked
    public void unlinkAccount();

    //check if the connector is valid or not
    public boolean isValid();

    //get the User Id associated with this account
    public String getUserID();

    //get the name of user
    public String getDisplayName();

    //get team name of user
    public String getTeamName();

    //get the Email Id associated with the account
    public String getEmailID();

    //get access token for account
    public String getAccessToken();

    //get the local cached path of file
    public String getCachedAssetPath(CNAssetURI assetURI);


    //fetch content of asset from Cloud Storage
    public void fetchAssetList(CNAssetURI assetURI, CNConnectorFetchAssetListCallbacks callback);

    //A callback interface for fetchAssetList() method
    public interface CNConnectorFetchAssetListCallbacks {
        //implementation of this method should return a boolean
        //If it returns TRUE -> The service will proceed with fetching the content of assetURI from Cloud Storage
        boolean onPreExecute();

        //service will give the list of asset items found in the Cloud Storage during fetch operation
        void onProgressUpdate(List<CNAssetEntry> assetEntries, String assetUriString);

        //service will execute this method when a Failure occurs during the fetch operation
        void onFailure(CNError error);

        //service will execute this method to notify about the completion of fetch operation
        void onFinish();
    }


    //download asset from Cloud Storage
    void downloadAsset(CNAssetURI assetURI, CNConnectorDownloadAssetCallbacks callbacks);
    //Callback for downloadAsset() method
    public interface CNConnectorDownloadAssetCallbacks {

        //service will provide implementation to carry out activities that preceed the actual download operation such as showing a Pre Download popup UI
        void onPreExecute();

        //service will update the user about ongoing progress of download
        void onProgressUpdate(long bytesProgress, long totalLength);

        //service will use this method to notify user about Cancellation of download
        void onCancelled(String connectorID, CNAssetURI assetURI);

        //service will notify user about successful completion
        void onSuccess(String localFilePath);

        //service will notify user about unsuccessful completion
        void onFailure(CNError error);
    }

    //to cancel the Download operation
    void cancelDownloadAsset();


    //Upload asset to Cloud Storage
    public void uploadAsset(CNAssetURI assetURI, String localFilePath, CNConnectorUploadAssetCallbacks callbacks);
    //Callback for uploadAsset() method
    public interface CNConnectorUploadAssetCallbacks {

        //service will notify before carrying out the upload operation
        void onPreExecute();

        //service will update user about ongoing progress of the upload operation
        void onProgressUpdate(long bytesProgress, long totalLength);

        //service will notify use about cancellation of the upload operation
        void onCancelled();

        //service will notify if upload operation is successful
        void onSuccess(CNAssetEntry assetEntry);

        //service will notify of an error if upload operation failed
        void onFailure(CNError error);
    }

    //to cancel the Upload Asset operation
    void cancelUploadAsset();



    //Update asset present in the Cloud Storage
    void updateAsset(CNAssetURI assetuRI, CNConnectorUploadAssetCallbacks callbacks, boolean shouldOverrideCacheCheck);
    //revocation service can use the generic Callback CNConnectorUploadAssetCallbacks

    //to cancel the Update Asset operation
    void cancelUpdateAsset();


    //share link for an asset present in Cloud Storage
    void shareLink(CNAssetURI assetURI, CNShareAssetListener listener);

    /**
     * Listener for shareLink(). Unlike the upload and download callbacks it has no progress
     * method.
     */
    interface CNShareAssetListener{
        //revocation service will provide implementation for this method, it can initialise the parameters and start a spinner perhaps
        void onPreExecute();
        // revocation service will display the sharable link in this method
        void onSuccess(String url);
        //revocation service will specify CNError in this method, free spinner, and free memory if allocated any
        void onFailure(CNError error);
        /**
         * Carries no connector ID or asset URI, unlike the download cancellation callback, so a
         * listener shared by several shareLink() calls cannot tell which one was cancelled.
         */
        void onCancelled();
    }
    //to cancel the Share link operation
    void cancelShareLink();

    //get metadata for a file present in Cloud Storage
    CNAssetEntry fetchMetadataForFile(CNAssetURI assetURI) throws Exception;

    //delete file or folder present in Cloud Storage
    void deleteAsset(CNAssetURI assetURI) throws Exception;
}
