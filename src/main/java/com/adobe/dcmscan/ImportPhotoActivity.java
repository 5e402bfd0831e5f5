package com.adobe.dcmscan;

import android.content.ClipData;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.PhotoLibraryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Imports one or more picked photos as pages in the background, shows "x of n" progress, and
 * returns the names of files that failed to import under EXTRA_INTENT_DATA.
 */
public class ImportPhotoActivity extends AppCompatActivity {

    /**
     * Static so a re-created instance of this activity still reaches the running task. Set back to
     * null when the task finishes or is cancelled.
     */
    private static LocalPhotoLibraryImportAsyncTask mImportPhotoTask;
    private static ImportPhotoActivity sCurrentActivity;
    private TextView mProgressTextView;
    private String mProgressTextFormat;
    public static final String EXTRA_INTENT_DATA = "intentData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;

        Intent intent = getIntent();

        setContentView(R.layout.import_progress_layout);

        mProgressTextView = (TextView) findViewById(R.id.import_progress_text);
        mProgressTextFormat = getResources().getString(R.string.photo_x_of_n);

        // The import starts only on first creation. On re-creation the static task keeps running
        // and is not started again; if no task survived (the process was killed), the screen closes.
        if (savedInstanceState != null && mImportPhotoTask == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (savedInstanceState == null) {
            Intent photoLibraryIntentData = intent.getParcelableExtra(EXTRA_INTENT_DATA);
            ScanConfiguration scanConfiguration = intent.getParcelableExtra("scanConfiguration");

            mImportPhotoTask = new LocalPhotoLibraryImportAsyncTask(photoLibraryIntentData, scanConfiguration);
            // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
            // default serial executor.
            mImportPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onBackPressed() {
        // Make this activity modal by not finishing the activity if the user presses the back button.
        // The only way out of this is if the background thread finishes (Done or Cancel) or is
        // explicitly cancelled by the user.
        if (mImportPhotoTask !=  null) {
            // Cancelling routes completion to onCancelled instead of onPostExecute. No imported
            // page is added to the document and no failure list is returned.
            mImportPhotoTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }

    class LocalPhotoLibraryImportAsyncTask extends AsyncTask<Void, Integer, List<Pair<Page, String>>> {
        private Intent mData;
        private int mItemCount;
        private ScanConfiguration mScanConfiguration;

        public LocalPhotoLibraryImportAsyncTask(Intent data, ScanConfiguration scanConfiguration) {
            mData = data;
            // Stays 1 for a single-URI import, so no progress text is shown for it.
            mItemCount = 1;
            mScanConfiguration = scanConfiguration;
        }

        private ImportPhotoActivity currentActivity() {
            return sCurrentActivity != null ? sCurrentActivity : ImportPhotoActivity.this;
        }

        @Override
        protected void onPreExecute() {
            // Get the photo count for the progress messages.
            ClipData clipData = mData.getClipData();
            if (clipData != null) {
                mItemCount = clipData.getItemCount();
            }
        }

        @Override
        protected List<Pair<Page, String>> doInBackground(Void... params) {
            boolean photoLibraryImportErrorDialogShown = false;

            // A pair (Page, String) is used to carry the Page if added successfully, or the String
            // of the imported filename if Page is null. These will be used in onPostExecute()
            // to update the Document with the Pages, or to report the files that failed.
            List<Pair<Page, String>> pairPageOrFilename = new ArrayList<>();

            // Import every item of the clip data; failed items keep their file name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && mData.getClipData() != null) {
                boolean batchImportSuccess = true;
                ClipData clipData = mData.getClipData();
                int clipItemCount = clipData.getItemCount();
                for (int i = 0; i < clipItemCount; ++i) {
                    ClipData.Item item = clipData.getItemAt(i);

                    Page page = PhotoLibraryHelper.addFromPhotoLibraryUri(
                            ImportPhotoActivity.this.getApplicationContext(), item.getUri(),
                            mScanConfiguration);

                    if (page != null) {
                        // Progress is 1-based: item i reports i + 1. It is published before the
                        // cancel check, so the last count shown can be for a page that is then
                        // dropped.
                        publishProgress(i + 1);

                        if (isCancelled()) {
                            break;
                        }

                        pairPageOrFilename.add(new Pair<>(page, null));

                        // Start the initial crop and clean if a document exists
                        final Page page1 = page;
                        // Crop and clean start on the UI thread, and only if a document exists.
                        // The page itself joins the document later, in onPostExecute.
                        ImportPhotoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Document document = DocumentSingleton.getInstance().document;
                                if (document != null) {
                                    page1.startInitialCropAndCleanAsync(
                                            ImportPhotoActivity.this.getApplicationContext(), mScanConfiguration);
                                }
                            }
                        });
                    } else {
                        batchImportSuccess = false;

                        String fileName = Helper.getFileName(ImportPhotoActivity.this.getApplicationContext(), item.getUri());
                        if (fileName == null) {
                            fileName = ImportPhotoActivity.this.getString(R.string.photo_library_import_failed_unknown_filename);
                        }
                        // A null page with a file name marks a failed item.
                        pairPageOrFilename.add(new Pair<>(page, fileName));
                    }
                }

                if (!batchImportSuccess) {
                    // Errors already recorded, don't record another one for the single data URI below
                    photoLibraryImportErrorDialogShown = true;
                }
            }

            // Handle a single photo, or devices without clip data support
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || mData.getClipData() == null) {
                // With no clip data, the single URI in the intent's data is imported.
                Page page = PhotoLibraryHelper.addFromPhotoLibraryUri(
                        ImportPhotoActivity.this.getApplicationContext(), mData.getData(), mScanConfiguration);

                if (page != null) {
                    publishProgress(1);

                    if (!isCancelled()) {
                        pairPageOrFilename.add(new Pair<>(page, null));

                        // Start the initial crop and clean if a document exists
                        final Page page1 = page;
                        ImportPhotoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Document document = DocumentSingleton.getInstance().document;
                                if (document != null) {
                                    page1.startInitialCropAndCleanAsync(
                                            ImportPhotoActivity.this.getApplicationContext(), mScanConfiguration);
                                }
                            }
                        });
                    }
                } else if (!photoLibraryImportErrorDialogShown) {
                    String fileName = Helper.getFileName(ImportPhotoActivity.this.getApplicationContext(), mData.getData());
                    if (fileName == null) {
                        fileName = ImportPhotoActivity.this.getString(R.string.photo_library_import_failed_unknown_filename);
                    }
                    pairPageOrFilename.add(new Pair<>(page, fileName));
                }
            }
            return pairPageOrFilename;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Progress text is shown only for multi-item imports.
            if (mItemCount > 1) {
                currentActivity().mProgressTextView.setText(String.format(mProgressTextFormat, values[0], mItemCount));
            }
        }

        @Override
        protected void onPostExecute(List<Pair<Page, String>> result) {
            super.onPostExecute(result);

            Document document = DocumentSingleton.getInstance().document;
            ArrayList<String> importErrorFileNameList = new ArrayList<String>();

            // With no pairs at all, nothing is tracked and the result is RESULT_CANCELED with an
            // empty list.
            if (!result.isEmpty()) {
                DCMScanAnalytics.getInstance().trackCapture("Library");

                // Add the imported pages to the document and collect the names of the failed files.
                for (Pair<Page, String> pair : result) {
                    if (pair.first != null) {
                        // Pages are appended in the order they were picked.
                        document.pages.add(pair.first);
                    } else {
                        importErrorFileNameList.add(pair.second);
                    }
                }
            }

            // Return the names of the files that failed to import.
            Intent intent = new Intent();
            intent.putStringArrayListExtra(EXTRA_INTENT_DATA, importErrorFileNameList);
            // RESULT_OK is returned as long as any item was processed, even if every item failed.
            // The caller reads the failures from the list.
            currentActivity().setResult(result.isEmpty() ? RESULT_CANCELED : RESULT_OK, intent);

            // Cleared so a later back press does not try to cancel a finished task.
            mImportPhotoTask = null;

            currentActivity().finish();
        }

        @Override
        protected void onCancelled(List<Pair<Page, String>> result) {
            // No result intent is set, so the caller gets no file name list.
            currentActivity().setResult(
                    RESULT_CANCELED
            );

            mImportPhotoTask = null;

            currentActivity().finish();
        }
    }
}
