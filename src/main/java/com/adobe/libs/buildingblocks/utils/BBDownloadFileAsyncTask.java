/*
 * Copies the content behind an Intent's URI into a local directory and reports the result through
 * two callback interfaces. The task hooks follow the AsyncTask order. onPreExecute resolves the
 * URI and its name and size, then shows progress. doInBackground opens the stream and copies it
 * chunk by chunk, publishing the running byte count. onPostExecute hides progress and passes
 * either the file path or mErrorCode to the handler. The hooks share state through fields:
 * mFileURI and mFileMetaDataHolder are filled before the copy reads them, mErrorCode is set during
 * the open, and mDocPathIsExistingFile tells onCancelled whether the returned path may be deleted.
 */
package com.adobe.libs.buildingblocks.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BBDownloadFileAsyncTask extends BBAsyncTask<Void, String, String>
{
    /**
     * Receives the outcome. onSuccess gets the local path of the new copy or of a matching
     * existing file. onFailure gets one of the BBDownloadError codes.
     */
    public interface BBAfterDownloadFileHandler
    {
        void onSuccess(String fileLocation);
        void onFailure(int errorCode);
    }

    /**
     * showProgress gets the name and size from the content metadata before the copy starts.
     * updateProgress gets the cumulative number of bytes copied, as a decimal string. hideProgress
     * is called before either outcome callback.
     */
    public interface BBDownloadFileProgressHandler
    {
        void showProgress(String fileName, long fileSize);
        void updateProgress(String progress);
        void hideProgress();
    }

    /**
     * Source-retention annotation whose constants are the codes passed to onFailure.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BBDownloadError
    {
        int BBDOWNLOAD_STORAGE_PERMISSION_ERROR = 1;
        int BBDOWNLOAD_GENRIC_ERROR = 2;
    }

    /**
     * Each read takes at most this many bytes, and progress is published once per read. For
     * example, a 5000-byte file read in full chunks reports 0, 1024, 2048, 3072, 4096 and 5000.
     */
    protected static final int STREAM_FETCH_BUFFER_SIZE = 1024;
    protected static final int DIALOG_DOWNLOAD_PROGRESS_DEFAULT = 0;

    private Intent mIntent;
    /**
     * Set in onPreExecute. A null value makes the copy return null, which is reported as a
     * failure.
     */
    private BBIntentUtils.ARFileMetaData mFileMetaDataHolder;
    protected Context mContext;
    protected ContentResolver mContentResolver;
    protected Uri mFileURI;
    private BBAfterDownloadFileHandler mOpenFileHandler;
    private BBDownloadFileProgressHandler mDownloadProgressHandler;
    private String mDownloadFileDirPath;
    /**
     * Stays generic unless openInputStream hits a SecurityException without storage permission.
     */
    private int mErrorCode = BBDownloadError.BBDOWNLOAD_GENRIC_ERROR;
    /**
     * Typed as Object and cast to CancellationSignal only after an SDK_INT check. It is non-null
     * only while openInputStream is waiting on openAssetFileDescriptor.
     */
    private Object mCancellationSignal;
    /**
     * True when the returned path is an already existing file with the same content.
     */
    private boolean mDocPathIsExistingFile;

    /**
     * Only stores its arguments and takes the resolver from the context, so context must be
     * non-null. Either handler may be null; every callback checks for that before calling it.
     */
    public BBDownloadFileAsyncTask(Context context,
                                   Intent intent,
                                   BBAfterDownloadFileHandler afterDownloadFileHandler,
                                   BBDownloadFileProgressHandler downloadProgressHandler,
                                   String downloadFileDirPath)
    {
        mContext = context;
        mIntent = intent;
        mContentResolver = mContext.getContentResolver();
        mOpenFileHandler = afterDownloadFileHandler;
        mDownloadProgressHandler = downloadProgressHandler;
        mDownloadFileDirPath = downloadFileDirPath;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The URI and metadata are resolved here, before the background copy reads them, because
        // showProgress needs the name and size up front.
        mFileURI = BBIntentUtils.getUriFromIntentData(mIntent);
        mFileMetaDataHolder = BBIntentUtils.getFileSizeAndNameFromContentUri(mIntent, mFileURI, mContentResolver);
        if(mDownloadProgressHandler != null)
        {
            mDownloadProgressHandler.showProgress(mFileMetaDataHolder.getFileName(), mFileMetaDataHolder.getFileSize());
        }
    }

    @Override
    protected String doInBackground(Void... unused)
    {
        // A null path means the open or the copy failed, and mErrorCode holds the reason for
        // onPostExecute.
        String path = copyFileStreamToDirectoryWithProgress(mFileURI, mContentResolver, mDownloadFileDirPath);

        BBLogUtils.logFlow("BBDownloadFileAsyncTask : docPath = " + path);
        return path;
    }

    @Override
    protected void onPostExecute(String docPath)
    {
        super.onPostExecute(docPath);
        // Progress is hidden before either outcome callback runs.
        if(mDownloadProgressHandler != null)
        {
            mDownloadProgressHandler.hideProgress();
        }
        if(docPath != null)
        {
            if(mOpenFileHandler != null)
            {
                mOpenFileHandler.onSuccess(docPath);
            }
        }
        else if(mOpenFileHandler != null)
        {
            mOpenFileHandler.onFailure(mErrorCode);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress)
    {
        super.onProgressUpdate(progress);
        if(mDownloadProgressHandler != null)
        {
            // Only the first value is used, because the copy loop publishes a single cumulative
            // count per call.
            mDownloadProgressHandler.updateProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled(String docPath)
    {
        // A path that points at a pre-existing file with the same content must survive
        // cancellation. Only a file this task created is deleted.
        if (docPath != null && !mDocPathIsExistingFile)
        {
            // Clean up the partial file.
            File f = new File(docPath);
            if (f.exists() && f.isFile())
            {
                f.delete();
            }
        }
        super.onCancelled(docPath);
    }

    public void cancel()
    {
        // cancel(true) marks the task cancelled. The signal additionally aborts an
        // openAssetFileDescriptor still in progress, which then throws OperationCanceledException.
        // Once the open has returned, the field is null and only isCancelled stops the copy loop.
        cancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (mCancellationSignal != null)
            {
                ((CancellationSignal)mCancellationSignal).cancel();
            }
        }
    }

    /**
     * Returns null on every failure instead of throwing, leaving the reason in mErrorCode. Before
     * KitKat a plain openInputStream is used, because the openAssetFileDescriptor overload that
     * takes a CancellationSignal needs API 19.
     */
    @SuppressLint("NewApi")
    private InputStream openInputStream(ContentResolver resolver, Uri uriStream)
    {
        InputStream inputStream = null;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                inputStream = resolver.openInputStream(uriStream);
            }
            else
            {
                CancellationSignal cancellationSignal = new CancellationSignal();
                // Stored so that cancel() can reach it while the open is pending; it is cleared in
                // finally once the open returns.
                mCancellationSignal = cancellationSignal;
                try
                {
                    // Opens the content read-only. A null descriptor leaves inputStream null,
                    // which the caller turns into a failure.
                    AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(uriStream, "r", cancellationSignal);
                    if (assetFileDescriptor != null)
                    {
                        inputStream = assetFileDescriptor.createInputStream();
                    }
                }
                catch (OperationCanceledException e)
                {
                    // A cancelled open leaves inputStream null, so the caller fails and mErrorCode
                    // keeps its generic value.
                    BBLogUtils.logException("BBDownloadFileAsyncTask : openInputStream : ", e);
                    // Not treated as an error, fall through...
                }
            }
        }
        catch (SecurityException se)
        {
            // Without storage permission the failure is a permission error
            if (!BBRunTimePermissionsUtils.checkPermissions(mContext, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }))
            {
                mErrorCode = BBDownloadError.BBDOWNLOAD_STORAGE_PERMISSION_ERROR;
            }
            else
            {
                mErrorCode = BBDownloadError.BBDOWNLOAD_GENRIC_ERROR;
            }
        }
        catch (IOException | IllegalArgumentException ex)
        {
            // Covers a FileNotFoundException from the provider and a rejected URI. mErrorCode
            // keeps its generic default.
            BBLogUtils.logException("BBDownloadFileAsyncTask : openInputStream : ", ex);
        }
        finally
        {
            mCancellationSignal = null;
        }

        return inputStream;
    }

    /**
     * Tries to copy to a file path so that it has a similar filename to the
     * user specified filename.
     */
    private String copyFileStreamToDirectoryWithProgress(Uri fileStream, ContentResolver cr, String dir)
    {
        // Returns the final local path or null. A null URI or null metadata skips the copy
        // entirely.
        String docPath = null;
        if (fileStream != null && mFileMetaDataHolder != null)
        {
            // Now save the content to local file location.
            // Use content resolver to get the InputStream and output stream
            // write to the user selected directory.
            InputStream is = null;
            try
            {
                // Reduces the provider's name to its last path component before it is joined with
                // dir.
                String displayName = getBaseFileName(mFileMetaDataHolder.getFileName());
                is = openInputStream(cr, fileStream);
                if (is == null)
                {
                    throw new IOException("Input Stream is null");
                }

                // Get original content file path
                String originalDocPath = BBFileUtils.getFilePathForDirectory(dir, displayName, false);
                // Need a unique filename
                docPath = BBFileUtils.getFilePathForDirectory(dir, displayName, true);
                // Copies into docPath while publishing progress. On failure, the partial file has
                // already been deleted.
                boolean success = copyInputStreamWithProgressDeleteOnFail(is, docPath);
                if (!success)
                {
                    throw new IOException("Failed to copy from content stream");
                }
                // When the new file did not get the original path, the helper is asked for a file
                // with the same content. If it returns any path other than docPath, the new copy
                // is deleted and that path is returned instead.
                if (!BBFileUtils.equals(docPath, originalDocPath))
                {
                    // check to see if the content from docPath matches another file's content
                    String equivalentContentFilePath =
                            BBFileUtils.equivalentFileInGivenRangeForFile(originalDocPath, docPath, docPath);
                    if (!BBFileUtils.equals(docPath, equivalentContentFilePath))
                    {
                        // no need to keep duplicate file
                        BBFileUtils.deleteFile(docPath);
                        docPath = equivalentContentFilePath;
                        // Marks the path as not created by this task, so onCancelled leaves it in
                        // place.
                        mDocPathIsExistingFile = true;
                    }
                }
                BBLogUtils.logFlow("BBDownloadFileAsyncTask: copyFileStreamToDirectoryWithProgress: Success - " + docPath);
            }
            catch (IOException ex)
            {
                // Any IOException here, including the two thrown above, yields a null path.
                // mErrorCode stays as openInputStream left it.
                BBLogUtils.logException("BBDownloadFileAsyncTask : copyFileStreamToDirectoryWithProgress : Failure - ", ex);
                docPath = null;
            }
            finally
            {
                // Closes the stream on every path, including failures that happen before the copy
                // method reaches its own close.
                if (is != null)
                {
                    // finished with the stream, close it
                    try
                    {
                        is.close();
                    }
                    catch (IOException ex)
                    {
                        BBLogUtils.logException("BBDownloadFileAsyncTask : copyFileStreamToDirectoryWithProgress : ", ex);
                    }
                }
            }
        }
        return docPath;
    }

    /**
     * Reduces a provider supplied display name to its last path component.
     */
    private static String getBaseFileName(String displayName)
    {
        if (displayName == null || displayName.isEmpty())
        {
            return displayName;
        }
        // File.getName keeps only the text after the last separator, so "docs/a/report.pdf" gives
        // "report.pdf" and "/" gives an empty name.
        String name = new File(displayName).getName();
        // An empty name, "." or ".." would refer to a directory rather than a file, so these fall
        // back to DOWNLOAD_FILE_NAME.
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
        {
            name = BBConstants.DOWNLOAD_FILE_NAME;
        }
        return name;
    }

    // If the copy fails, deletes the file
    private boolean copyInputStreamWithProgressDeleteOnFail(InputStream in, String docPath)
    {
        //Copy the contents from the stream to the internal path
        boolean success = false;
        // A null path fails without touching the stream.
        if (docPath == null)
        {
            success = false;
        }
        else
        {
            success = copyInputStreamWithProgressIndicator(in, docPath);
            // Deletes whatever was written before the failure, so no truncated file is left in
            // dir.
            if (!success)
            {
                File f = new File(docPath);
                // Cleanup the file in case if it is half grown!
                if (f.exists() && f.isFile())
                {
                    f.delete();
                }
            }
        }
        return success;
    }

    /**
     * Returns false when the path or stream is null, or when an IOException or
     * IndexOutOfBoundsException occurs. On success, both streams are closed here.
     */
    private boolean copyInputStreamWithProgressIndicator(InputStream in, String docPath)
    {
        //Copy the contents from the stream to the internal path
        FileOutputStream out = null;
        boolean ret = false;

        if(docPath != null && in != null)
        {
            int read;

            try
            {
                out = new FileOutputStream(docPath);
                byte[] buffer = new byte[STREAM_FETCH_BUFFER_SIZE];
                long totalBytesRead = 0;
                // Sends an initial count of 0 before the first read.
                publishProgress("0");
                while((in != null) && ((read = in.read(buffer)) != -1))
                {
                    // Checked after each read, so a cancelled task stops at the next chunk and the
                    // chunk just read is not written.
                    if (isCancelled())
                    {
                        break;
                    }
                    totalBytesRead += read;
                    // The count is cumulative, not per chunk: three full reads publish 1024, 2048
                    // and 3072.
                    publishProgress(Long.toString(totalBytesRead));
                    out.write(buffer, 0, read);
                }
                // The output is flushed and closed before a cancelled file is deleted below.
                out.flush();
                out.close();
                in.close();
                if(isCancelled())
                {
                    // Cleanup the file in case if it is half grown!
                    File f = new File(docPath);
                    if (f.exists() && f.isFile())
                    {
                        f.delete();
                    }
                }
                // A cancelled copy also reaches this line, with its file already removed, so the
                // delete in onCancelled then finds nothing.
                ret = true;
            }
            catch(IOException | IndexOutOfBoundsException e)
            {
                BBLogUtils.logException("copyInput\u200bStreamWith\u200bProgress\u200bIndicator ", e);
            }
            finally
            {
                // Closes the output again on every path, since the catch above can leave it open
                // after a failed write.
                if(out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch(IOException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

}
