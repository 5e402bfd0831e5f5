package com.adobe.libs.services.blueheron;

import android.content.Context;

import com.adobe.libs.services.utils.SVUtils;

/**
 * A transfer with the cloud file service: the subclass builds its request in mHttpRequest and runs
 * it in executeTask. When the request fails, the request is aborted so that its connection is
 * released; the result and error code are already set by the base class.
 */
public abstract class SVBlueHeronFileTransferAbstractAsyncTask extends SVFileTransferAbstractAsyncTask
{
    private int mLastProgress = -1;

    public SVBlueHeronFileTransferAbstractAsyncTask(Context context, String filePathAbsolute, String fileID, boolean isModal)
    {
        super(context, filePathAbsolute, fileID, isModal);
    }

    public SVBlueHeronFileTransferAbstractAsyncTask(Context context, String filePathAbsolute, String fileID, boolean isModal,
                                                    String format, String locale)
    {
        super(context, filePathAbsolute, fileID, isModal, format, locale);
    }

    /**
     * Tells the progress screen how far the transfer is: a percentage when the total is known,
     * else the kilobytes moved so far. A value is sent only when it changes.
     */
    protected void broadcastProgress(long transferred, long total)
    {
        int progress = (int) (total > 0 ? transferred * 100 / total : transferred / 1024);
        if (progress != mLastProgress)
        {
            mLastProgress = progress;
            broadcastUpdate(progress, total > 0 ? 0 : 1);
        }
    }

    @Override
    protected void handleExecuteException(Exception e)
    {
        SVUtils.logit("transfer of " + mFilePathAbsolute + " failed: " + mResult + " " + mErrorCode);
        if (mHttpRequest != null)
        {
            mHttpRequest.abort();
        }
    }
}
