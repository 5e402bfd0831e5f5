/*
 * Base for cloud conversion tasks built on the file-transfer task. parseResponse takes a JSON
 * reply and walks its "assets" array, reporting each produced asset through onResponseReceived. It
 * then moves the task's file ID and stored name to the last asset. After execution, onPostExecute
 * routes to onSuccess with that name, or to onFailure with the path, error code and result.
 * Options given to the third constructor switch ID handling to external-provider paths.
 */
package com.adobe.libs.services.cpdf;

import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.adobe.libs.services.blueheron.SVBlueHeronFileTransferAbstractAsyncTask;
import com.adobe.libs.services.utils.SVConstants;
import com.adobe.libs.services.utils.SVUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SVCPDFBaseAsyncTask extends SVBlueHeronFileTransferAbstractAsyncTask
{
    public static final String EXTERNAL_PROVIDER_DROPBOX_STR = "dropbox";

    protected final String SEND_EMAIL_ON_ERROR_TAG = "sendEmailOnError";
    protected final String OUTPUT_TYPE_TAG = "outputType";
    protected final String OUTPUT_MODE_TAG = "output_mode";
    protected final String SOURCE_TYPE_TAG = "sourceType";
    protected final String DO_OCR_TAG = "doOCR";

    protected static final String ALLOWED_ENCODED_CHARS = "/";

    // connector token and ID
    protected String mConnectorAccessToken;
    protected String mUserID;

    /**
     * Null unless the third constructor ran. When set, parseCPDFResponse strips the provider path
     * prefix and decodes IDs instead of looking up a modified date.
     */
    protected SVCPDFOptions mCPDFOptions;

    // in case this is a cloud file, keep track of the cloud source
    protected String mCloudSource;
    /**
     * Name of the last asset parsed by parseResponse, handed to onSuccess.
     */
    protected String mFileName;

    public SVCPDFBaseAsyncTask(Context context, String filePathToMirror, String fileID, boolean isModal, String cloudSource)
    {
        super(context, filePathToMirror, fileID, isModal);
        mCloudSource = cloudSource;
    }

    public SVCPDFBaseAsyncTask(Service service, String filePathToMirror, String fileID, boolean isModal,
                               String format, String locale, String cloudSource)
    {
        super(service, filePathToMirror, fileID, isModal, format, locale);
        mCloudSource = cloudSource;
    }

    /**
     * Only this constructor sets the user ID, connector token and options, and it leaves
     * mCloudSource null. The other two constructors leave mCPDFOptions null.
     */
    public SVCPDFBaseAsyncTask(Service service, String filePathToMirror, String fileID, String userId,
                                    String connectorAccessToken, boolean isModal, SVCPDFOptions options)
    {
        super(service, filePathToMirror, fileID, isModal);
        mUserID = userId;
        mConnectorAccessToken = connectorAccessToken;
        mCPDFOptions = options;
    }

    /**
     * Called once per entry in the reply's assets array. modifiedDate is -1 for external-provider
     * assets, since no date is looked up for them.
     */
    protected abstract void onResponseReceived(String srcAssetID, String destAssetName, String destAssetID, long modifiedDate, long length);

    @Override
    protected void onPostExecute(Void params)
    {
        super.onPostExecute(params);
        // Only SUCCESS reaches onSuccess. Every other result goes to onFailure with the absolute
        // path and error code.
        if (mResult == SVConstants.CLOUD_TASK_RESULT.SUCCESS)
        {
            SVUtils.logit("SVCPDFBaseAsyncTask complete !");
            onSuccess(mFileName);
        }
        else
        {
            SVUtils.logit("SVCPDFBaseAsyncTask completed with Error !");
            onFailure(mFilePathAbsolute, mErrorCode, mResult);
        }
    }

    protected abstract void onSuccess(String model);

    protected abstract void onFailure(String filePath, String errorCode, SVConstants.CLOUD_TASK_RESULT result);

    @Override
    protected String getSystemNotificationMsg(SVConstants.CLOUD_TASK_RESULT result)
    {
        return null;
    }

    /**
     * Throws JSONException when no asset ID is found, for example on an empty assets array, before
     * the file ID changes. Otherwise the task's file ID becomes the last asset's ID, and mFileName
     * is replaced only when a name was parsed.
     */
    protected void parseResponse(JSONObject response) throws JSONException
    {
        Pair<String, String> assetIDAndNameAry = parseCPDFResponse(response, mFileID);
        String newFileId = assetIDAndNameAry.first;
        if (null == assetIDAndNameAry || null == newFileId)
        {
            throw new JSONException("asset ID cannot be retrieved. Conversion failed. ");
        }
        String fileName = assetIDAndNameAry.second;
        updateFileID(newFileId);
        if (null != fileName)
        {
            mFileName = fileName;
        }
    }

    /**
     * Returns (ID, name) of the last entry in "assets", or two nulls when the array is empty. Each
     * entry must carry name, size and asset.source, or the getters throw JSONException partway
     * through the loop.
     */
    private Pair<String, String> parseCPDFResponse(JSONObject jsonObj, String srcAssetID) throws JSONException
    {
        String destAssetName = null, destAssetID = null;
        JSONArray jsonAssets = jsonObj.getJSONArray("assets");
        if (null != jsonAssets)
        {
            int length = jsonAssets.length();
            for (int i = 0 ; i < length ; i++)
            {
                JSONObject file = jsonAssets.getJSONObject(i);
                destAssetName = file.getString("name");
                JSONObject assetFile = file.getJSONObject("asset");
                final long fileSize = file.getLong("size");
                destAssetID = assetFile.getString("source");

                if (null != mCPDFOptions)
                {
                    String prefix = SVCPDFOptions.AIC_EXTERNAL_MODE1_PATH_PREFIX.replace("$PROVIDERID$", mCPDFOptions.mExternalProviderName);
                    destAssetID = destAssetID.replace(prefix, "");

                    // external providers return a percent-encoded path, so decode it.
                    destAssetID = Uri.decode(destAssetID);
                    onResponseReceived(srcAssetID, destAssetName, destAssetID, -1, fileSize);
                }
                else
                {
                    // Native cloud assets get a modified date looked up from their asset ID before
                    // being reported.
                    long date = SVUtils.getModifiedDateFromCloud(destAssetID);
                    onResponseReceived(srcAssetID, destAssetName, destAssetID, date, fileSize);
                }
            }
        }

        Pair<String, String> result = new Pair<String, String>(destAssetID, destAssetName);
        return result;
    }
}
