/*
 * Copies a local file into a content URI on a background thread, reporting progress and then
 * calling success or failure callbacks. onPreExecute shows progress, doInBackground opens the
 * destination through the ContentResolver and streams the file in 1024-byte chunks,
 * onProgressUpdate forwards each cumulative byte count, and onPostExecute hides progress before
 * calling onSuccess or onFailure. Both handlers may be null and are checked before each use.
 * cancel() stops the task and, on KitKat and above, also fires the CancellationSignal that is
 * stored only while the destination is being opened.
 */
package com.adobe.libs.buildingblocks.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.adobe.libs.buildingblocks.config.BBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class BBSaveFileAsyncTask extends BBAsyncTask<Void, String, Boolean> {

	public interface BBSaveFileProgressHandler {
		public void showProgress();

		public void hideProgress();

		public void updateProgress(String progressStr);
	}

	public interface BBAfterSaveFileHandler {
		public void onSuccess();

		public void onFailure();
	}

	protected static final int DIALOG_DOWNLOAD_PROGRESS_DEFAULT = 0;
	private final String mSourceFilePath;
	private final Uri mFileURI;
	private final BBAfterSaveFileHandler mSaveFileHandler;
	private final BBSaveFileProgressHandler mSaveProgressHandler;
	protected final Context mContext;

	protected final ContentResolver mContentResolver;

	/**
	 * Size of each read from the source file, so it also sets how often progress is published.
	 */
	protected static final int STREAM_FETCH_BUFFER_SIZE = 1024;

	// For cancellation on KitKat and above
	private Object mCancellationSignal;

	public BBSaveFileAsyncTask(Context context, String sourceFilePath,
			Uri fileURI, BBAfterSaveFileHandler afterSaveFileHandler,
			BBSaveFileProgressHandler saveProgressHandler) {
		mContext = context;
		mFileURI = fileURI;
		// The resolver is taken once here, so context must be non-null when the task is built.
		mContentResolver = mContext.getContentResolver();
		mSaveFileHandler = afterSaveFileHandler;
		mSaveProgressHandler = saveProgressHandler;
		mSourceFilePath = sourceFilePath;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mSaveProgressHandler != null) {
			mSaveProgressHandler.showProgress();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return copyFileToStreamWithProgress(mContentResolver, mSourceFilePath,
				mFileURI);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mSaveProgressHandler != null) {
			mSaveProgressHandler.hideProgress();
		}
		// result comes from a primitive boolean in doInBackground, so unboxing here cannot meet
		// null.
		if (result) {
			if (mSaveFileHandler != null) {
				mSaveFileHandler.onSuccess();
			}
		} else if (mSaveFileHandler != null) {
			mSaveFileHandler.onFailure();
		}
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);

		if (mSaveProgressHandler != null) {
			// Only the first value is forwarded, because every publishProgress call in this class
			// passes exactly one string.
			mSaveProgressHandler.updateProgress(progress[0]);
		}
	}

	public void cancel() {
		// cancel(true) interrupts the worker thread and makes isCancelled() true, which the copy
		// loop checks after each read.
		super.cancel(true);
		// The signal is non-null only while openAssetFileDescriptor is running, because
		// openOutputStream clears it in its finally block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mCancellationSignal != null) {
			((CancellationSignal) mCancellationSignal).cancel();
		}
	}

	@SuppressLint("NewApi")
	private OutputStream openOutputStream(ContentResolver cr, Uri uri) {
		OutputStream outStream = null;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				CancellationSignal signal = new CancellationSignal();
				mCancellationSignal = signal;
				try {
					// Opens the destination in write mode and passes the signal, so cancel() can
					// abort a slow provider open.
					AssetFileDescriptor afd = cr.openAssetFileDescriptor(
							uri, "w", signal);
					if (afd != null) {
						outStream = afd.createOutputStream();
					}
					mCancellationSignal = signal;
				} catch (OperationCanceledException e) {
					BBLogUtils.logException(
							"BBSaveFileAsyncTask : openOutputStream : ", e);
					// A cancelled open returns null, which the caller turns into an IOException
					// and a failed result.
					return outStream;
				}
			} else {
				outStream = cr.openOutputStream(uri);
			}
		} catch (FileNotFoundException | SecurityException
				| IllegalArgumentException e) {
			BBLogUtils.logException("BBSaveFileAsyncTask : openOutputStream : ", e);
		} catch (IOException ioe) {
			BBLogUtils.logException("BBSaveFileAsyncTask : openOutputStream : ", ioe);
		} finally {
			// Runs on every exit path, so once the stream is open cancel() affects only the copy
			// loop.
			mCancellationSignal = null;
		}
		return outStream;
	}

	/**
	 * Copy the source file to the output stream with progress update
	 *
	 * @return indicates success or failure
	 */
	private boolean copyFileToStreamWithProgress(ContentResolver cr,
			String sourceFilePath, Uri destinationFileURI) {
		boolean isCopySuccess = false;

		// A null source path, a null destination or a missing source file returns false without
		// opening anything, which leads to onFailure.
		if (destinationFileURI != null && sourceFilePath != null) {
			File sourceFile = new File(sourceFilePath);

			if (sourceFile.exists()) {
				OutputStream outStream = null;
				try {
					// Copy to desired location
					outStream = openOutputStream(cr, mFileURI);

					// Turning a null stream into an IOException sends it down the same failure
					// path as a failed copy.
					if (outStream == null) {
						throw new IOException("Output Stream is null");
					}

					isCopySuccess = copyInputToStreamWithProgressIndicator(
							sourceFile, outStream);
					if (!isCopySuccess) {
						throw new IOException(
								"Failed to copy from content stream");
					}

					BBLogUtils
							.logFlow("BBSaveFileAsyncTask: copyFileToStreamWithProgress: Success - "
									+ isCopySuccess);

				} catch (IOException e) {
					isCopySuccess = false;
					BBLogUtils.logException("BBSaveFileAsyncTask : copyFileToStreamWithProgress : Failure - ", e);
				} finally {
					// Also covers failures that happen before the copy helper, which closes the
					// stream itself, is reached.
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							BBLogUtils
									.logException(
											"BBSaveFileAsyncTask : copyFileToStreamWithProgress : ",
											e);
						}
					}
				}
			}
		}

		return isCopySuccess;
	}

	private boolean copyInputToStreamWithProgressIndicator(File inputFile,
			OutputStream outStream) {
		boolean isCopySuccess = false;

		if (inputFile != null && inputFile.exists() && outStream != null) {
			FileInputStream inputStream = null;
			try {
				// copy bytes
				inputStream = new FileInputStream(inputFile);
				// Progress is the running byte total, for example a 2500-byte file publishes "0",
				// "1024", "2048" and "2500".
				long progress = 0;
				byte[] bytes = new byte[STREAM_FETCH_BUFFER_SIZE];
				int count = 0;
				long total = 0;
				publishProgress("0");
				while ((count = inputStream.read(bytes)) != -1) {
					// Checked after the read and before the write, so the chunk just read is not
					// written once the task is cancelled.
					if (isCancelled()) {
						break;
					}
					total += count;
					progress = total;
					publishProgress(String.valueOf(progress));
					outStream.write(bytes, 0, count);
				}

				// Flushing before close makes sure buffered bytes reach the provider before the
				// descriptor is released.
				outStream.flush();
				outStream.close();
				inputStream.close();
				isCopySuccess = true;

			} catch (IOException | IndexOutOfBoundsException e) {
				BBLogUtils.logException("copyInputToStreamWithProgressIndicator", e);
			} finally {

				try {
					if (inputStream != null) {
						inputStream.close();
					}
					outStream.close();
				} catch (IOException e1) {
					// Errors on close are printed only in pre-RC builds and are ignored in all
					// other builds.
					if (BBConfig.isPreRC()) {
						e1.printStackTrace();
					}
				}

			}

		}

		return isCopySuccess;
	}

}
