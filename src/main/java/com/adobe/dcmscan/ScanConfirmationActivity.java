package com.adobe.dcmscan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.ImageFileHelper;
import com.adobe.dcmscan.util.ScanLog;

import java.util.HashMap;
import java.util.Map;

/**
 * ScanConfirmationActivity is the final screen of the Scan
 * workflow.
 * The Activity presents a confirmation screen with the following actions for the user:
 * 1. Modify file name
 * 2. Save to Document Cloud
 * 3. Share menu option
 * 4. New scan
 * 5. I'm Done
 */

public class ScanConfirmationActivity extends AppCompatActivity {
    private static final String LOG_TAG = ScanConfirmationActivity.class.getName();

    // Characters not valid for file names
    private static final String INVALID_FILE_CHARS = "|\\?*<\":>/";

    /**
     * Only SAVE_TO_DC is read in onActivityResult, to log the save once the started activity
     * returns RESULT_OK.
     */
    private enum ConfirmationScreenButton { SAVE_TO_DC, SHARE_MENU, NEW_SCAN, I_AM_DONE, INVALID_BUTTON }

    private ConfirmationScreenButton mClickedButton = ConfirmationScreenButton.INVALID_BUTTON;

    private int mNumPages;
    private Map<String, String> mShareData;

    /**
     * Kept as a field so initializeView can show the preview again after onConfigurationChanged
     * replaces the layout.
     */
    private Bitmap mRotatedBitmap; // bitmap at specified rotation

    /**
     * Tracked by hand so focus can be restored after the layout is rebuilt on a configuration
     * change.
     */
    private boolean mFileNameHasFocus = false; // Does the filename text box have focus

    /**
     * Called when the ScanConfirmationActivity starts or is recreated.
     * Initialize member variables and the view of the ScanConfirmationActivity.
     *
     * @param savedInstanceState  bundle argument that could be passed at the start or recreation of this Activity
     * @return none
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScanLog.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // A null document or an empty page list leaves the count at 0, so no preview is requested
        // and the page count text stays as laid out.
        mNumPages = 0;
        Document document = DocumentSingleton.getInstance().document;
        if (document != null) {
            mNumPages = document.pages.size();
        }

        Page page = null;
        if (mNumPages > 0) {
            page = document.pages.get(0); // preview 0'th page
        }

        if (page != null) {
            // The anonymous callback can capture only a final variable, and page is assigned
            // twice, so a final copy is taken.
            final Page _page = page;

            // preview the 0'th page here
            // We are previewing the thumbnail of the processed bitmap so limit the bitmap size.
            page.getDownsampledProcessedBitmapAsync(this, new Page.IProcessingCompleted() {
                // The image view is looked up when the callback runs, so it targets whatever
                // layout is current at that time.
                public void onProcessingCompleted(Bitmap resultBitmap) {
                    mRotatedBitmap = Helper.rotateBitmap(resultBitmap, _page.getRotation());

                    // display the page
                    ImageView scanConfirmImageView = (ImageView) findViewById(R.id.scanConfirmFilePreview);
                    scanConfirmImageView.setImageBitmap(mRotatedBitmap);
                }
            });
        }

        initializeShareData();

        // setContentView must run before initializeView and any findViewById call, or the lookups
        // return null.
        setContentView(R.layout.scan_confirmation_layout);
        initializeView();

        // Give the file name text box the focus.
        EditText fileNameTextBox = (EditText) findViewById(R.id.scanConfirmFileName);
        fileNameTextBox.requestFocus();
        // Set directly because the focus listener is attached only below, so it never sees this
        // first focus change.
        mFileNameHasFocus = true;

        fileNameTextBox.setOnFocusChangeListener(new FileNameFocusChangeListener());
    }

    /**
     * Called at the end of the lifecycle of the ScanConfirmationActivity.
     * @param none
     * @return none
     */
    @Override
    public void onDestroy() {
        ScanLog.d(LOG_TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Called when the configuration of ScanConfirmationActivity changes.
     * Initialize member variables and the view of the ScanConfirmationActivity.
     *
     * @param newConfig  configuration of the Activity
     * @return none
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ScanLog.d(LOG_TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        EditText fileNameTextBox = (EditText) findViewById(R.id.scanConfirmFileName);
        // Detached before the layout is replaced, so the old box losing focus cannot clear
        // mFileNameHasFocus or hide the keyboard.
        fileNameTextBox.setOnFocusChangeListener(null);
        setContentView(R.layout.scan_confirmation_layout);
        // initializeView resets the box to the callback's current file name, so text typed but not
        // yet applied is replaced.
        initializeView();
        fileNameTextBox = (EditText) findViewById(R.id.scanConfirmFileName);
        fileNameTextBox.setOnFocusChangeListener(new FileNameFocusChangeListener());
        if (mFileNameHasFocus) {
            fileNameTextBox.requestFocus();
        }
    }

    /**
     * Called when the ScanConfirmationActivity is brought into the foreground.
     *
     * @param none
     * @return none
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This method initializes view elements of the screen.
     *
     * @param  none
     * @return none
     */
    private void initializeView() {
        // Success Check Mark Image
        ImageView successCheckIcon = (ImageView) findViewById(R.id.scanConfirmSuccessCheckMark);
        if (getResources().getBoolean(R.bool.isRunningOnTablet)) {
            successCheckIcon.setImageDrawable(getResources().getDrawable(R.drawable.a12_checkmarkdone_tab));
        }
        else {
            successCheckIcon.setImageDrawable(getResources().getDrawable(R.drawable.a12_checkmark_done));
        }

        // Null when the workflow was started through the overload without a callback; the name is
        // then not filled in and the actions skip their callback calls.
        final ScanConfirmScreenCallback scanConfirmScreenCallback = ScanWorkflow.getScanConfirmScreenCallback();
        // Set file name text box value
        if (scanConfirmScreenCallback != null) {
            setFileNameInTextBox(scanConfirmScreenCallback.getPDFFileName());
        }

        // Display Selected Page Text
        String pageStr;
        final TextView pageNumTextView = (TextView) findViewById(R.id.scanConfirmNumPages);

        // Display thumbnail for the 0th page
        final ImageView scanConfirmImageView = (ImageView) findViewById(R.id.scanConfirmFilePreview);
        scanConfirmImageView.setImageBitmap(mRotatedBitmap);

        // Set up single/pages text
        if (mNumPages > 0) {
            // One page uses the singular string; any other count uses the plural. Both take the
            // count as a format argument, so 3 pages formats the plural string with 3.
            if (mNumPages == 1) {
                pageStr = getResources().getString(R.string.scan_confirm_page_str);
            } else {
                pageStr = getResources().getString(R.string.scan_confirm_pages_str);
            }
            pageNumTextView.setText(String.format(pageStr, mNumPages));
        }

        final Intent resultIntent = new Intent();
        // Pass the intent data to tell the caller to open the document in the Uri we return in the
        // scan workflow activity.
        resultIntent.putExtra(ScanWorkflow.OPEN_FILE_INTENT_DATA, true);

        // Save to DC Listener
        View scanConfirmSaveToDC = findViewById(R.id.scanConfirmSaveToDC);
        scanConfirmSaveToDC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action first refills an empty name and then applies any rename. If the
                // rename fails the screen stays open and the action is not run.
                onActionButtonClicked();
                if (!isRenameFileSuccessful()) {
                    // message dcm scan failed to rename file
                    checkAndShowDuplicateFileMsg();
                } else {
                    if (scanConfirmScreenCallback != null) {
                        DCMScanAnalytics.getInstance().trackWorkflow("Save to DC Started");
                        scanConfirmScreenCallback.onSaveToDCClicked(ScanConfirmationActivity.this);
                        // Read back in onActivityResult to log a completed save.
                        mClickedButton = ConfirmationScreenButton.SAVE_TO_DC;
                    }
                }
            }
        });

        // Share Button Listener
        View scanConfirmShare = findViewById(R.id.scanConfirmShare);
        scanConfirmShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
                if (!isRenameFileSuccessful()) {
                    // message dcm scan failed to rename file
                    checkAndShowDuplicateFileMsg();
                } else {
                    if (scanConfirmScreenCallback != null) {
                        DCMScanAnalytics.getInstance().trackWorkflow("Share Menu Started");
                        mClickedButton = ConfirmationScreenButton.SHARE_MENU;
                        scanConfirmScreenCallback.onShareClicked(ScanConfirmationActivity.this, getShareData());
                    }
                }
            }
        });

        // New Scan Button Listener
        View scanConfirmNewScan = findViewById(R.id.scanConfirmNewScan);
        scanConfirmNewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
                if (!isRenameFileSuccessful()) {
                    // message dcm scan failed to rename file
                    checkAndShowDuplicateFileMsg();
                } else {
                    if (scanConfirmScreenCallback != null) {
                        DCMScanAnalytics.getInstance().trackWorkflow("Restart");
                        mClickedButton = ConfirmationScreenButton.NEW_SCAN;
                        scanConfirmScreenCallback.onNewScanClicked();
                    }
                    // New Scan also finishes when there is no callback, and tells the caller not
                    // to open the file.
                    resultIntent.putExtra(ScanWorkflow.OPEN_FILE_INTENT_DATA, false);
                    finishConfirmationActivity(resultIntent);
                }
            }
        });

        // I'm Done click listener
        Button scanConfirmFinishButton = (Button) findViewById(R.id.scan_confirm_finish_button);
        scanConfirmFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
                if (!isRenameFileSuccessful()) {
                    // message dcm scan failed to rename file
                    checkAndShowDuplicateFileMsg();
                } else {
                    onDoneButtonClicked(resultIntent);
                }
            }
        });

        // File name text box configuration
        EditText fileNameTextBox = (EditText) findViewById(R.id.scanConfirmFileName);
        // If any inserted character is invalid, returning "" drops the whole inserted range.
        // Pasting "a/b" inserts nothing. Returning null accepts the input unchanged.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    // This list holds the same nine characters as FILENAME_REPLACEMENT_CHARACTERS
                    // in ScanWorkflow, so typed names and generated names follow the same rules.
                    if (INVALID_FILE_CHARS.contains(String.valueOf(source.charAt(i)))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // setFilters replaces every filter already on the view, including a length filter set from
        // the layout.
        fileNameTextBox.setFilters(new InputFilter[]{filter});
    }

    /**
     * This method called when action button is clicked.
     *
     * @param  none
     * @return none
     */
    private void onActionButtonClicked() {
        // The check uses the trimmed text, so a name of only spaces also counts as empty and is
        // restored.
        if (TextUtils.isEmpty(getFileNameFromTextBox())) {
            // If no text, restore DCM Auto File Name
            final ScanConfirmScreenCallback scanConfirmScreenCallback = ScanWorkflow.getScanConfirmScreenCallback();
            if (scanConfirmScreenCallback != null) {
                setFileNameInTextBox(scanConfirmScreenCallback.getPDFFileName());
            }
        }
    }

    /**
     * This method called when "I'm Done" button is clicked.
     *
     * @param resultIntent Intent containing scan data and action.
     * @return none
     */
    private void onDoneButtonClicked(Intent resultIntent) {
        DCMScanAnalytics.getInstance().trackWorkflow("Done");
        final ScanConfirmScreenCallback scanConfirmScreenCallback = ScanWorkflow.getScanConfirmScreenCallback();
        if (scanConfirmScreenCallback != null) {
            mClickedButton = ConfirmationScreenButton.I_AM_DONE;
            scanConfirmScreenCallback.onDoneButtonClicked();
        }

        // Finished scanning and done with the document.
        resultIntent.putExtra(ScanWorkflow.SCAN_CONFIRMATION_I_AM_DONE_INTENT_DATA, true);
        finishConfirmationActivity(resultIntent);
    }

    /**
     * @return boolean to identify whether renaming the file was successful or not.
     */
    private boolean isRenameFileSuccessful() {
        // If filename has changed, rename the file
        final ScanConfirmScreenCallback scanConfirmScreenCallback = ScanWorkflow.getScanConfirmScreenCallback();
        if (scanConfirmScreenCallback != null) {
            String newText = getFileNameFromTextBox();
            // Cleared before each attempt, so a failed rename leaves no stale pending action.
            mClickedButton = ConfirmationScreenButton.INVALID_BUTTON;
            String oldText = scanConfirmScreenCallback.getPDFFileName();
            // The trimmed text is compared with the current name, and renameFile is called only
            // when they differ. No change, or no callback, counts as success.
            if (!newText.equals(oldText)) {
                boolean isSuccess = scanConfirmScreenCallback.renameFile(newText);
                if (isSuccess) {
                    DCMScanAnalytics.getInstance().trackOperation("Rename");
                }
                return isSuccess;
            }
        }
        return true;
    }

    /**
     * This method displays duplicate file name information to the user.
     *
     * @param none
     * @return none
     */
    private void checkAndShowDuplicateFileMsg() {
        final ScanConfirmScreenCallback scanConfirmScreenCallback = ScanWorkflow.getScanConfirmScreenCallback();
        mClickedButton = ConfirmationScreenButton.INVALID_BUTTON;
        if (scanConfirmScreenCallback != null) {
            // The message appears only when the name is a duplicate. Other rename failures keep
            // the user on the screen without any message.
            if (scanConfirmScreenCallback.isDuplicateFile(getFileNameFromTextBox())) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.scan_confirm_duplicate_file_error_msg),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This method helps to retrieve file name from text box.
     *
     * @param none
     * @return A String representing file name.
     */
    private String getFileNameFromTextBox() {
        final EditText fileName = (EditText) findViewById(R.id.scanConfirmFileName);
        // Trimmed, so leading or trailing spaces never reach renameFile or the name comparison.
        return fileName.getText().toString().trim();
    }

    /**
     * This method sets the file name text box with file name.
     *
     * @param fileName  A String representing file name.
     * @return none
     */
    private void setFileNameInTextBox(String fileName) {
        final EditText fileNameTextBox = (EditText) findViewById(R.id.scanConfirmFileName);
        fileNameTextBox.setText(fileName);
    }

    /**
     * This method helps to initialize map with number of pages.
     *
     * @param none
     * @return none
     */
    private void initializeShareData() {
        Document document = DocumentSingleton.getInstance().document;
        int numPages = 0;
        if (document != null) {
            numPages = document.pages.size();
        }
        mShareData = new HashMap<String, String>();
        // The page count is stored as a decimal string, for example "3", or "0" when there is no
        // document.
        mShareData.put(ScanWorkflow.NUM_PAGES_SHARE_DATA, String.valueOf(numPages));
    }

    /**
     * This method helps to retrieve map data.
     *
     * @param  none
     * @return A Map with String keys and String values.
     */
    private Map<String, String> getShareData() {
        return mShareData;
    }

    /**
     * This method clears the document pages, deletes unused image files,
     * sets the result and finishes the activity.
     *
     * @param resultIntent  an Intent type of value.
     * @return none
     */
    private void finishConfirmationActivity(Intent resultIntent) {
        Document document = DocumentSingleton.getInstance().document;
        if (document != null) {
            // Each page's renditions are deleted before the list is cleared, since the pages can
            // no longer be reached afterwards.
            for (Page page : document.pages) {
                page.deleteRenditions();
            }
            document.pages.clear();
        }
        // Runs after the pages are cleared, so files that belonged to those pages count as unused.
        ImageFileHelper.deleteUnusedImageFiles(getApplicationContext());
        // The result is always RESULT_OK. The extras tell the caller what to do next.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * This callback method is invoked when an activity you launched exits.
     *
     * @param requestCode  an int type of value.
     * @param resultCode  an integer indicating whether the Activity was successful.
     * @param data  Intent type of value containing scan data and action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // On any other result code mClickedButton keeps its value.
        if (resultCode == RESULT_OK) {
            switch (mClickedButton) {
                case SAVE_TO_DC:
                    DCMScanAnalytics.getInstance().trackOperation("Save to DC");
                    break;
                default:
                    break;
            }
            // Revert back to default value.
            mClickedButton = ConfirmationScreenButton.INVALID_BUTTON;
        }
        // Passed to the callback whatever the result code was.
        final ScanConfirmScreenCallback scanConfirmScreenCallback = ScanWorkflow.getScanConfirmScreenCallback();
        if (scanConfirmScreenCallback != null) {
            scanConfirmScreenCallback.onActivityResultCallback(this, requestCode, resultCode, data);
        }
    }

    /**
     * This callback is triggered when the back button is clicked.
     *
     * @param  none
     * @return none
     */
    @Override
    public void onBackPressed() {
        onActionButtonClicked();
        if (!isRenameFileSuccessful()) {
            // message dcm scan failed to rename file
            checkAndShowDuplicateFileMsg();
        } else {
            // Finished scanning and done with the document.
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(ScanWorkflow.SCAN_CONFIRMATION_I_AM_DONE_INTENT_DATA, true);
            onDoneButtonClicked(resultIntent);
        }
    }

    /**
     * When edit view loses focus, it is important to hide the keyboard
     * Otherwise, the user can be stuck with a keyboard that is hidden in
     * the bottom of the page!!!
     */
    private class FileNameFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The same listener class is used only for the file name box, but the id check keeps
            // the flag tied to that view.
            if (v.getId() == R.id.scanConfirmFileName) {
                mFileNameHasFocus = hasFocus;
                if (!mFileNameHasFocus) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden whenever the box loses focus.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }
}
