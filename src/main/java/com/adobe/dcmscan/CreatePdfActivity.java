/*
 * Shows a progress screen while a background AsyncTask writes every page of the shared document
 * into a PDF at the URI from the MediaStore.EXTRA_OUTPUT extra. The activity then finishes with
 * RESULT_OK or RESULT_CANCELED. The task calls writeStart, then writePage once per page, then
 * writeFinish. It re-runs the processing for any page whose processed bitmap is not in memory, and
 * it deletes the output if any step fails. The task is retained across configuration changes, and
 * its mActivity is pointed at the recreated activity, so the finishing callbacks reach the live
 * screen. Back presses are ignored for the whole run.
 */
package com.adobe.dcmscan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.ScanLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class CreatePdfActivity extends AppCompatActivity
{
    /**
     * Input is unused (Void), progress is the count of pages written so far, and the Boolean
     * result is the overall success.
     */
    class LocalCreatePDFAsyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        private Uri mOutputUri;
        private boolean mOutputDebugImages;
        private String mProductName;
        private String mProductVersion;

        /**
         * Page count taken when the task is built; it only feeds the analytics event.
         */
        private int mNumPages;

        // The activity instance that receives the result; updated when the activity is recreated.
        private CreatePdfActivity mActivity = CreatePdfActivity.this;

        /**
         * Built on the UI thread in onCreate, so the Save event is tracked before any page is
         * written, even if writing later fails.
         */
        public LocalCreatePDFAsyncTask(Uri outputUri, String productName, String productVersion, boolean outputDebugImages) {
            mOutputUri = outputUri;
            mProductName = productName;
            mProductVersion = productVersion;

            mOutputDebugImages = outputDebugImages;

            // Analytics
            mNumPages = DocumentSingleton.getInstance().document.pages.size();

            HashMap<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("adb.event.context.dcmscan.pages", mNumPages);
            DCMScanAnalytics.getInstance().trackAction("Save", "DCMScan", "Lifecycle", contextData);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            try {
                // PDFCreation is given the application context, not the activity.
                PDFCreation pdf = new PDFCreation(getApplicationContext(), mOutputUri, mProductName, mProductVersion);

                ArrayList<Page> pages = DocumentSingleton.getInstance().document.pages;

                // writeStart gets the total page count before any page is written, and a false
                // result skips all page writing.
                success = pdf.writeStart(pages.size());

                if (success) {
                    // Write the pages out
                    for (int i = 0; ((i < pages.size()) && !isCancelled()); i++) {
                        Page page = pages.get(i);

                        if (!page.hasProcessedOriginalBitmap()) {
                            // if our processed bitmap isn't in memory, re-run the algorithms
                            page.getProcessedOriginalBitmap(getApplicationContext(), null);
                        }

                        success = pdf.writePage(getApplicationContext(), i, page);

                        if (success) {
                            // Reports 1-based progress: after index 0 is written, 1 is published.
                            publishProgress(i + 1);
                        } else {
                            // Stop processing and clean up below.
                            cancel(true);
                        }
                    }

                    if (success) {
                        // The copy loop only runs on this branch, and each copy also checks this
                        // result, so debug images are copied only after writeFinish succeeds.
                        success = pdf.writeFinish();

                        // Copy the final page images into the app's external pictures folder
                        File publicPicturesDir = CreatePdfActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        if (publicPicturesDir != null) {
                            if (!publicPicturesDir.isDirectory()) {
                                // A path that exists but is not a directory is nulled, which turns
                                // off copying for every page.
                                publicPicturesDir = null;
                            }
                        }

                        for (Page page : pages) {
                            if (mOutputDebugImages) {
                                if (publicPicturesDir != null) {
                                    if (success) {
                                        try {
                                            File imageFile = page.getFinalImageRendition(CreatePdfActivity.this.getApplicationContext(), null).file;
                                            FileUtils.copyFileToDirectory(imageFile, publicPicturesDir);
                                        } catch (Exception e) {
                                            // A failed copy is printed and skipped; it does not
                                            // change success or stop the other copies.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ScanLog.e(LOG_TAG, Log.getStackTraceString(ex));
                // Any exception from creation, processing or writing counts as failure, which
                // leads to deleting the output below.
                success = false;
            }

            if (!success) {
                // We cancelled or otherwise failed, delete the partially-written PDF.
                CreatePdfActivity.this.getContentResolver().delete(mOutputUri, null, null);

                DCMScanAnalytics.getInstance().trackLifecycle("Error");
            }

            return success;
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Uses mActivity rather than the outer instance so that the result reaches the
            // activity that currently owns the task.
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result from writeStart, writePage or writeFinish reports RESULT_CANCELED,
            // the same result as a cancel.
            mActivity.setResult((result.booleanValue() ? Activity.RESULT_OK : Activity.RESULT_CANCELED));
            mActivity.finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            ScanLog.d("CreatePDFActivity", "Page " + values[0]);
        }
    }

    private final static String LOG_TAG = "CreatePdfActivity";

    /**
     * Intent extra keys the caller sets: a boolean for copying final page images, and two strings
     * passed to PDFCreation.
     */
    public static final String OUTPUT_DEBUG_IMAGES = "outputDebugImages";
    public static final String PRODUCT_NAME = "productName";
    public static final String PRODUCT_VERSION = "productVersion";

    private ProgressBar mProgressBar;
    private TextView mProgressTextView;

    /**
     * This is the object handed to onRetainCustomNonConfigurationInstance and recovered after a
     * configuration change.
     */
    private LocalCreatePDFAsyncTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.create_pdf_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.save_progressBar);
        mProgressBar.setVisibility(ProgressBar.VISIBLE);

        mProgressTextView = (TextView) findViewById(R.id.save_progress_text);
        mProgressTextView.setText(getResources().getString(R.string.processing_images));

        // A null state means a fresh launch, so only then is a new task created; on recreation the
        // existing task is reused.
        if (savedInstanceState == null) {
            Uri outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

            boolean outputDebugImages = intent.getBooleanExtra(OUTPUT_DEBUG_IMAGES, false);

            String productName = intent.getStringExtra(PRODUCT_NAME);
            String productVersion = intent.getStringExtra(PRODUCT_VERSION);

            LocalCreatePDFAsyncTask task = new LocalCreatePDFAsyncTask(outputUri, productName, productVersion, outputDebugImages);
            // SERIAL_EXECUTOR runs queued AsyncTasks one at a time, so this task waits behind any
            // other task already on that executor.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            mTask = task;
        } else {
            // A running task is handed over to the recreated activity so that it receives the result.
            mTask = (LocalCreatePDFAsyncTask) getLastCustomNonConfigurationInstance();
            if (mTask != null) {
                mTask.mActivity = this;
            } else {
                // No task survived (the process was killed), so the screen closes instead of waiting.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning the running task keeps it alive across a configuration change for
        // getLastCustomNonConfigurationInstance in onCreate.
        return mTask;
    }

    @Override
    public void onBackPressed() {
        // Back button is ignored while the PDF is being created
    }
}
