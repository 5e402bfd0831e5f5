/*
 * Runs the editing screen for a multi-page scan: the pages appear in a swipeable pager, and
 * toolbar actions rotate, delete, crop, reorder and re-clean them, or start capture, photo-library
 * import and PDF creation as activities for result. The document lives in DocumentSingleton.
 * onDestroy hands it to a retained fragment, so that a recreated activity finds it there instead
 * of starting a new capture. onActivityResult reacts to each child screen by rebuilding the layout
 * through initView and then repositioning the pager through updateImages; initView must run first
 * because it installs the pager. Local broadcasts about edge detection and zoom refresh page
 * views, buttons and paging. Open sheets, the delete dialog and the page number are saved in the
 * instance state bundle.
 */
package com.adobe.dcmscan;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.CleanLevel;
import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.document.RetainedDocumentFragment;
import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.ImageFileHelper;
import com.adobe.dcmscan.util.PermissionsHelper;
import com.adobe.dcmscan.util.PhotoLibraryHelper;
import com.adobe.dcmscan.util.ScanLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditorActivity extends AppCompatActivity implements AddPhotoBottomSheetItemAdapter.ItemListener, CleanOptionsBottomSheetItemAdapter.ItemListener {

    private static final String LOG_TAG = EditorActivity.class.getName();

    /**
     * Key for the zero-based pager index sent to the crop screen and read back from its result in
     * the CROP_REQUEST branch.
     */
    public static final String EXTRA_PAGE_NUM = "pageNum";
    /**
     * Key for the Uri the caller supplies; it is read in onCreate and forwarded to the PDF
     * creation screen under the same key.
     */
    public static final String EXTRA_OUTPUT = "output";
    /**
     * Key that wraps the whole photo-library result intent for the import screen; the import
     * result is read back under the same literal string "intentData".
     */
    public static final String EXTRA_INTENT_DATA = "intentData";

    /**
     * Result code from the capture screen that means the user picked photos to import; its value
     * differs from RESULT_OK (-1) and RESULT_CANCELED (0), and the returned intent is forwarded to
     * the import screen.
     */
    public static final int RESULT_NEED_PHOTO_IMPORT = 2;

    /**
     * The request codes are distinct, so onActivityResult can tell the replies apart;
     * onRequestPermissionsResult also matches CAPTURE_REQUEST and REQUEST_PHOTO_LIBRARY as
     * permission request codes.
     */
    private static final int CAPTURE_REQUEST = 1;
    private static final int CROP_REQUEST = 2;
    private static final int REQUEST_PHOTO_LIBRARY = 4;
    private static final int REORDER_REQUEST = 5;
    private static final int IMPORT_PHOTO_COMPLETED_REQUEST = 6;
    private static final int SCAN_CONFIRM_SCREEN_REQUEST = 7;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; initView uses the three
     * restored flags to reopen the add-photo sheet, the clean sheet or the delete dialog after
     * recreation.
     */
    private static final String ADD_PHOTO_BOTTOM_SHEET_EXPANDED = "addPhotoBottomSheetExpanded";
    private static final String CLEAN_OPTIONS_BOTTOM_SHEET_EXPANDED = "cleanOptionsBottomSheetExpanded";
    private static final String DELETE_CONFIRMATION_DISPLAYED = "deleteConfirmationDisplayed";
    private static final String CURRENT_PAGE_NUMBER = "currentPageNumber";

    /**
     * The pager keeps up to three pages on each side of the current one instantiated, so those
     * pages keep their loaded bitmaps while the user swipes nearby.
     */
    private static final int OFFSCREEN_PAGE_COUNT = 3;
    /**
     * Margin in pixels on one side of the review image, truncated from the dimension resource in
     * onCreate; the layout listener in initView subtracts it twice from the pager's smaller side.
     */
    private int mReviewMargins = 0;
    /**
     * Square bounding size recomputed on each pager layout change; when it differs from the
     * previous value, the pager adapter is notified.
     */
    private int mBBoxSize;

    private Uri mOutputUri;

    /**
     * Found by the tag "data" in onCreate; if one already exists, the activity is being recreated
     * and the document comes from it instead of a fresh capture session.
     */
    private RetainedDocumentFragment mDataFragment;
    /**
     * Assigned in initView; the zoom broadcast receivers toggle paging on it.
     */
    private CustomViewPager mViewPager;
    /**
     * Created once per activity instance and attached to each new pager that initView inflates.
     */
    private CustomPagerAdapter mViewPagerAdapter = new CustomPagerAdapter();
    private TextView mPageIndicatorTextView;

    private View mCapture_button;
    private View mClean_button;
    private TextView mAddPhotosMessage;
    private LinearLayout mNoDocumentsMessageContainer;

    /**
     * Each option sheet has two parts: an inline view in the editor layout, whose behavior is kept
     * collapsed at peek height 0, and a BottomSheetDialog built anew each time the sheet is
     * opened, which is the part the user sees.
     */
    private View mAddPhotoBottomSheet;
    private BottomSheetBehavior mAddPhotoBottomSheetBehavior;
    private BottomSheetDialog mAddPhotoBottomSheetDialog;
    private AddPhotoBottomSheetItemAdapter mAddPhotoBottomSheetItemAdapter;
    private View mCleanOptionsBottomSheet;
    private BottomSheetBehavior mCleanOptionsBottomSheetBehavior;
    private BottomSheetDialog mCleanOptionsBottomSheetDialog;
    private CleanOptionsBottomSheetItemAdapter mCleanOptionsBottomSheetItemAdapter;

    private static final int CREATE_PDF_REQUEST = 3;

    /**
     * Read from the launching intent; it decides the start mode, the confirmation screen, the done
     * button title and the processing settings, and it is forwarded to the capture and import
     * screens.
     */
    private ScanConfiguration mScanConfiguration;

    /**
     * These flags are true while the matching dialog is showing; they are set when it opens,
     * cleared by its dismiss listener and saved across recreation.
     */
    private boolean mAddPhotoBottomSheetExpanded = false;
    private boolean mCleanOptionsBottomSheetExpanded = false;
    private boolean mDeleteConfirmationDisplayed = false;

    /**
     * Pager index of the page last selected by the user; delete and the clean options sheet act on
     * this page rather than re-reading the pager.
     */
    private int mCurrentPageNum = 0;

    /**
     * Registered in onCreate with the application context's LocalBroadcastManager and unregistered
     * and nulled in onDestroy.
     */
    private BroadcastReceiver mEdgeDetectedReceiver = null;
    private BroadcastReceiver mEdgeDetectedForPreviewReceiver = null;
    private BroadcastReceiver mZoomStartedReceiver = null;
    private BroadcastReceiver mZoomEndedReceiver = null;
    /**
     * After each updateImages call this holds the last page index (page count minus one), or -1
     * for an empty document. updateImages() then targets index +1, the first page added since.
     * Example: 3 pages give 2; a capture adds 2 pages; updateImages() asks for index 3 and the
     * field becomes 4.
     */
    private int mAnchorPageIndex = -1; // Anchor page index used for page list updates

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only flags and the page number go into the bundle; the document itself survives through
        // the retained fragment.
        super.onSaveInstanceState(outState);

        outState.putBoolean(ADD_PHOTO_BOTTOM_SHEET_EXPANDED, mAddPhotoBottomSheetExpanded);
        outState.putBoolean(CLEAN_OPTIONS_BOTTOM_SHEET_EXPANDED, mCleanOptionsBottomSheetExpanded);
        outState.putBoolean(DELETE_CONFIRMATION_DISPLAYED, mDeleteConfirmationDisplayed);
        outState.putInt(CURRENT_PAGE_NUMBER, mCurrentPageNum);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewPager viewPager = findViewById(R.id.image_pager);
        if (viewPager != null) {
            // Re-instantiate destroyed pages
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScanLog.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Restore instance state
        if (savedInstanceState != null) {
            mAddPhotoBottomSheetExpanded = savedInstanceState.getBoolean(ADD_PHOTO_BOTTOM_SHEET_EXPANDED, false);
            mCleanOptionsBottomSheetExpanded = savedInstanceState.getBoolean(CLEAN_OPTIONS_BOTTOM_SHEET_EXPANDED, false);
            mDeleteConfirmationDisplayed = savedInstanceState.getBoolean(DELETE_CONFIRMATION_DISPLAYED, false);
            mCurrentPageNum = savedInstanceState.getInt(CURRENT_PAGE_NUMBER, 0);
        }

        Intent intent = getIntent();
        mOutputUri = intent.getParcelableExtra(EditorActivity.EXTRA_OUTPUT);

        mScanConfiguration = intent.getParcelableExtra("scanConfiguration");

        // getDimension returns a float in pixels; the cast drops any fractional part.
        mReviewMargins = (int) getResources().getDimension(R.dimen.review_image_margins);

        // Install DocEdgeDetected receiver to receive asynchronous notifications
        mEdgeDetectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as success, so a broadcast without these extras records
                // no failure events.
                boolean magicCropSuccess = intent.getBooleanExtra("magicCropSuccess", true);
                boolean magicCleanSuccess = intent.getBooleanExtra("magicCleanSuccess", true);
                // Each failed step records its own event, so both flags false send both events and
                // one false flag sends only its event.
                if (!magicCropSuccess && !magicCleanSuccess) {
                    DCMScanAnalytics.getInstance().trackOperation("MC Crop Failed");
                    DCMScanAnalytics.getInstance().trackOperation("MC Clean Failed");
                } else {
                    if (!magicCropSuccess) {
                        DCMScanAnalytics.getInstance().trackOperation("MC Crop Failed");
                    }
                    if (!magicCleanSuccess) {
                        DCMScanAnalytics.getInstance().trackOperation("MC Clean Failed");
                    }
                }
                // A page's processing state may have changed, which affects whether crop, clean
                // and rotate are enabled.
                updateButtonStatusAndNoDocumentsMessage();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEdgeDetectedReceiver, new IntentFilter("EdgeDetected"));

        mEdgeDetectedForPreviewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The page id is mapped to its current index, because reordering or deleting may
                // have moved the page since processing began.
                final int pageId = intent.getIntExtra("pageId", -1);
                Document document = getDocument();
                if (document != null) {
                    int pageNum = document.getPageNumForId(pageId);
                    // Silent update rebuilds the page's view without moving the pager or touching
                    // the page indicator, so a background result does not pull the user away from
                    // the page they are viewing.
                    updatePage(pageNum, true);
                }
                updateButtonStatusAndNoDocumentsMessage();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEdgeDetectedForPreviewReceiver, new IntentFilter("EdgeDetectedForPreview"));

        // Zoom started receiver
        mZoomStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While an image is zoomed, swiping is off so pan gestures do not flip pages, and
                // the indicator fades out; the ZoomEnded receiver reverses both.
                mViewPager.setPagingEnabled(false);
                pageIndicatorAnimation(false);
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mZoomStartedReceiver, new IntentFilter("ZoomStarted"));

        // Zoom ended receiver
        mZoomEndedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mViewPager.setPagingEnabled(true);
                pageIndicatorAnimation(true);
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mZoomEndedReceiver, new IntentFilter("ZoomEnded"));

        // Obtain data object from retained fragment
        FragmentManager fm = getFragmentManager();
        // Lookup goes through the platform FragmentManager, to match how the fragment was added
        // below under the same "data" tag.
        mDataFragment = (RetainedDocumentFragment) fm.findFragmentByTag("data");

        // Restore the retained data object
        if (mDataFragment == null) {
            // Create new retained fragment
            mDataFragment = new RetainedDocumentFragment();
            // commit is asynchronous; on this first launch nothing reads the fragment's data until
            // onDestroy calls setData.
            fm.beginTransaction().add(mDataFragment, "data").commit();

            // Create new document
            DocumentSingleton.getInstance().document = new Document();

            // Delete unused files from previous runs
            ImageFileHelper.deleteUnusedImageFiles(getApplicationContext());

            // No layout is set in this branch; initView runs only once the picker or the capture
            // screen returns to onActivityResult.
            if (mScanConfiguration.launchScanIntoPhotoLibrary()) {
                DCMScanAnalytics.getInstance().trackWorkflow("Add from Library");
                PhotoLibraryHelper.dispatchPhotoLibraryIntent(this, REQUEST_PHOTO_LIBRARY);
            } else {
                dispatchCaptureIntent(CAPTURE_REQUEST, true, false);
            }
        } else {
            // A retained fragment holding no document means there is nothing to edit, so the
            // editor returns a cancelled result.
            Document document = mDataFragment.getData();
            DocumentSingleton.getInstance().document = document;
            if (document == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // Now that document is set up initialize the view
                initView();

                // Update image display
                updateImages();

                updateButtonStatusAndNoDocumentsMessage();
            }
        }
    }

    @Override
    public void onDestroy() {
        ScanLog.d(LOG_TAG, "onDestroy");
        super.onDestroy();

        // Pages and files are removed only when the activity is really leaving; on a configuration
        // change the new instance still needs them.
        if (isFinishing()) {
            Document document = getDocument();
            if (document != null) {
                for (Page page : document.pages) {
                    // Delete previously processed files for the current page
                    page.deleteRenditions();
                }
                // Clear pages list to make sure we don't reference deleted files
                document.pages.clear();
            }

            // Delete unused files generated so far
            ImageFileHelper.deleteUnusedImageFiles(getApplicationContext());
        }

        // Stop listening to doc edges detected broadcast intents
        if (mEdgeDetectedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEdgeDetectedReceiver);
            mEdgeDetectedReceiver = null;
        }

        // Stop listening to doc edges detected for preview broadcast intents
        if (mEdgeDetectedForPreviewReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEdgeDetectedForPreviewReceiver);
            mEdgeDetectedForPreviewReceiver = null;
        }

        // Stop listening to zoom started intents
        if (mZoomStartedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mZoomStartedReceiver);
            mZoomStartedReceiver = null;
        }

        // Stop listening to zoom ended intents
        if (mZoomEndedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mZoomEndedReceiver);
            mZoomEndedReceiver = null;
        }

        // Clear views
        if (mAddPhotoBottomSheetItemAdapter != null) {
            // Nulling the adapter listeners releases their references to this activity.
            mAddPhotoBottomSheetItemAdapter.setListener(null);
        }
        if (mCleanOptionsBottomSheetItemAdapter != null) {
            mCleanOptionsBottomSheetItemAdapter.setListener(null);
        }
        // Dismissing fires the dismiss listeners, which clear the expanded flags;
        // onSaveInstanceState has already run by this point, so the saved flags still reopen the
        // sheets after recreation.
        if (mAddPhotoBottomSheetDialog != null) {
            mAddPhotoBottomSheetDialog.dismiss();
        }
        if (mCleanOptionsBottomSheetDialog != null) {
            mCleanOptionsBottomSheetDialog.dismiss();
        }

        // On a configuration change this gives the next instance the document; when finishing, the
        // stored document has an empty page list.
        mDataFragment.setData(getDocument());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAPTURE_REQUEST:
                // The capture screen has added pages to the shared document; updateImages() uses
                // the anchor to show the first newly added page.
                if (resultCode == RESULT_OK) {

                    // Initialize view
                    initView();

                    // update image display
                    updateImages();

                } else if (resultCode == RESULT_NEED_PHOTO_IMPORT && data != null) {
                    dispatchImportPhotoIntent(data);
                } else {
                    setResult(RESULT_CANCELED);
                    updateImages();
                    finish();
                }
                break;
            case REQUEST_PHOTO_LIBRARY:
                // The picker's result intent is passed on whole; the import screen adds the pages
                // and replies under IMPORT_PHOTO_COMPLETED_REQUEST.
                if (resultCode == RESULT_OK && data != null) {
                    dispatchImportPhotoIntent(data);
                } else {
                    // The scan into PL workflow should only take place when zero photos are in this
                    // document, so if photo selection fails on this initial photo,
                    // bail out of the editor entirely and return to the previous screen.
                    if (mScanConfiguration.launchScanIntoPhotoLibrary() &&
                            DocumentSingleton.getInstance().document.pages.size() == 0) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
                break;
            case CROP_REQUEST:
                if (resultCode == RESULT_OK) {
                    // A missing index defaults to -1, which getPage rejects, so the branch then
                    // does nothing.
                    int pageNum = data.getIntExtra(EXTRA_PAGE_NUM, -1);
                    Page page = getPage(pageNum);
                    if (page != null) {
                        final ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
                        if (viewPager != null) {
                            // The page is re-processed at its current clean level, so the new crop
                            // is applied and the chosen clean setting is kept.
                            cropAndCleanWithMagicClean(page, page.getCleanLevel(), mScanConfiguration);
                        }
                    }
                }
                break;
            case REORDER_REQUEST:
                if (resultCode == RESULT_OK) {
                    ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
                    if (viewPager != null) {
                        // Reordering changed document.pages; getItemPosition maps each tagged view
                        // to its new index, so existing views move instead of being rebuilt.
                        viewPager.getAdapter().notifyDataSetChanged();
                    }
                }
                break;
            case CREATE_PDF_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The confirmation screen is started for a result, and its result closes the
                    // editor.
                    if (mScanConfiguration.showScanConfirmationScreen()) {
                        Intent scanConfirmationIntent = new Intent(this, ScanConfirmationActivity.class);
                        startActivityForResult(scanConfirmationIntent, SCAN_CONFIRM_SCREEN_REQUEST);
                    } else {
                        // The PDF screen's reply intent goes back to the caller unchanged.
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
                break;
            case IMPORT_PHOTO_COMPLETED_REQUEST:
                if (resultCode == RESULT_OK && data != null) {
                    // The import screen reports the files it could not import in this list; a
                    // missing list shows no error.
                    ArrayList<String> importErrorFileNameList = data.getStringArrayListExtra("intentData");
                    String errorMessageFileNames = "";
                    if (importErrorFileNameList != null) {
                        // Non-null names are joined, each preceded by a newline. Example:
                        // ["a.jpg", null, "b.png"] gives "\na.jpg\nb.png"; if every entry is null
                        // the string stays empty and no dialog appears.
                        for (String fileName : importErrorFileNameList) {
                            if (fileName != null) {
                                errorMessageFileNames = errorMessageFileNames + "\n" + fileName;
                            }
                        }
                        if (!errorMessageFileNames.isEmpty()) {
                            String errorMessage = String.format(getString(R.string.photo_library_import_failed_error_message), errorMessageFileNames);
                            PhotoLibraryHelper.showPhotoLibraryImportErrorDialog(this, errorMessage);
                        }
                    }
                }
                // Initialize view
                initView();

                // update image display
                updateImages();
                break;
            case SCAN_CONFIRM_SCREEN_REQUEST:
                // Any other result from the confirmation screen leaves the editor open, and the
                // case continues into default, which only breaks.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            default:
                break;
        }

        // Branches that called finish skip the refresh, since the activity is going away.
        if (!isFinishing()) {
            updateButtonStatusAndNoDocumentsMessage();

            // Force menu update
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.review_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.done_button);

        if (menuItem != null) {
            Document document = DocumentSingleton.getInstance().document;
            boolean enabled = (document != null && document.pages.size() > 0);
            menuItem.setEnabled(enabled);

            // Set appropriate item title string
            if (mScanConfiguration.reviewScreenActionButtonType() == ScanConfiguration.ReviewScreenActionButtonType.ATTACH) {
                menuItem.setTitle(R.string.attach);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        int id = item.getItemId();

        if (id == R.id.done_button) {
            dispatchCreatePDFIntent();
            retValue = true;
        } else {
            if (id == android.R.id.home) {
                finishEditor();
            }

            // Pass on the event to the parent method.
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Discarding pages needs confirmation; with no pages or no document, the editor closes at
     * once. The "Cancel" lifecycle event is recorded only when the editor actually finishes.
     */
    private void finishEditor() {
        // Show exit confirmation dialog
        int numPagesToDiscard = 0;
        Document document = DocumentSingleton.getInstance().document;
        if (document != null) {
            numPagesToDiscard = document.pages.size();
        }
        if (numPagesToDiscard > 0) {
            Helper.showInfo(this, getString(R.string.close_capture_confirmation_title), getString(R.string.close_capture_confirmation_message),
                    false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DCMScanAnalytics.getInstance().trackLifecycle("Cancel");
                            finish();
                        }
                    }, null, null, true, getString(R.string.yes), getString(R.string.no));
        } else {
            DCMScanAnalytics.getInstance().trackLifecycle("Cancel");
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        dispatchCaptureIntent(CAPTURE_REQUEST, false, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAPTURE_REQUEST:
                if (PermissionsHelper.checkPermissionGranted(this, permissions, grantResults, R.string.camera_permission_required)) {
                    dispatchCaptureIntent(requestCode, false, false);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            case REQUEST_PHOTO_LIBRARY:
                if (PermissionsHelper.checkPermissionGranted(this, permissions, grantResults, R.string.photo_library_permission_required)) {
                    // Once permission is granted, the internal dispatch variant opens the picker,
                    // and its reply arrives under REQUEST_PHOTO_LIBRARY.
                    PhotoLibraryHelper.dispatchPhotoLibraryIntentInternal(this, requestCode);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads the shared document on each call rather than caching it, because the onCreate branches
     * replace the singleton's document.
     */
    private Document getDocument() {
        return DocumentSingleton.getInstance().document;
    }

    /**
     * Bounds-checked lookup. Example: with 3 pages, indexes 0 to 2 return pages, while 3 or -1
     * return null; a null document also returns null.
     */
    private Page getPage(int pageNum) {
        Page page = null;
        Document document = getDocument();
        if (document != null) {
            int numPages = document.pages.size();
            if (pageNum >= 0 && pageNum < numPages) {
                page = document.pages.get(pageNum);
            }
        }
        return page;
    }

    /**
     * The page is captured when the button is pressed, so confirming deletes that page even if the
     * pager moves while the dialog is open. The flag lets initView reopen the dialog after
     * recreation, and any dismissal clears it.
     */
    private void deleteButtonPressed() {
        final Page page = getPage(mCurrentPageNum);
        mDeleteConfirmationDisplayed = true;
        String warningMsg = getString(R.string.delete_warning);
        String confirmDelete = getString(R.string.yes);
        String cancelDelete = getString(R.string.no);

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePage(page);
            }
        };

        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDeleteConfirmationDisplayed = false;
            }
        };

        Helper.showInfo(this, null, warningMsg, false, deleteListener, null, onDismissListener, true, confirmDelete, cancelDelete);
    }

    /**
     * Views missing from the current layout are skipped.
     */
    private void setCustomImageButtonEnabled(int resourceId, boolean enabled) {
        View view = findViewById(resourceId);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Enables the toolbar from the pager's current page. Example: if that page is still
     * processing, crop, clean and rotate are disabled, organize depends only on the page count,
     * and delete also needs the original image file.
     */
    private void updateButtonStatusAndNoDocumentsMessage() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        if (viewPager != null) {
            final int pageNum = viewPager.getCurrentItem();
            Page page = getPage(pageNum);
            boolean isProcessingBitmap = page != null && page.isProcessingBitmap();
            boolean isOriginalImageFilePresent = page != null && page.getOriginalImageFile() != null;

            Document document = getDocument();
            final boolean hasDocuments = document != null && document.pages.size() > 0;

            setCustomImageButtonEnabled(R.id.organize_button, hasDocuments);
            setCustomImageButtonEnabled(R.id.crop_button, hasDocuments && !isProcessingBitmap);
            setCustomImageButtonEnabled(R.id.clean_button, hasDocuments && !isProcessingBitmap);
            setCustomImageButtonEnabled(R.id.rotate_button, hasDocuments && !isProcessingBitmap);
            setCustomImageButtonEnabled(R.id.delete_button, hasDocuments && isOriginalImageFilePresent);

            // No documents message
            if (mNoDocumentsMessageContainer != null && mAddPhotosMessage != null) {

                // Text and click listener are set again on each call, because initView may have
                // inflated new views since the last call.
                setColoredText(mAddPhotosMessage, getString(R.string.add_photos_message),
                        getString(R.string.add_photos), ContextCompat.getColor(getApplicationContext(),
                                R.color.blue));

                // The empty-state message shows only when the document has no pages.
                mNoDocumentsMessageContainer.setVisibility(hasDocuments ? View.GONE : View.VISIBLE);

                mAddPhotosMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddPhotoBottomSheetDialog();
                    }
                });
            }
        }
    }

    /**
     * Colours the first occurrence of subtext within fulltext. Example: "Tap Add photos to begin"
     * with "Add photos" gets a span from 4 to 14; if subtext is not found, the whole text is
     * coloured.
     */
    private void setColoredText(TextView view, String fulltext, String subtext, int color) {
        Spannable spannable = new SpannableString(fulltext);
        int subtextIndex = fulltext.indexOf(subtext);
        if (subtextIndex == -1) {
            spannable.setSpan(new ForegroundColorSpan(color), 0,
                    fulltext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannable.setSpan(new ForegroundColorSpan(color), subtextIndex,
                    subtextIndex + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    /**
     * The index is taken before removal and becomes the new anchor, so the pager stays at that
     * index, which now holds the next page. Example: deleting index 2 of 3 asks for index 2, which
     * updateImages clamps to the new last index 1.
     */
    private void deletePage(Page page) {
        if (page != null) {
            // Delete current page
            Document document = getDocument();
            int pageNum = document.pages.indexOf(page);
            document.pages.remove(page);

            // Tracking
            DCMScanAnalytics.getInstance().trackOperation("Delete");

            // Update image display
            updateImages(pageNum);

            updateButtonStatusAndNoDocumentsMessage();

            // Force menu update
            invalidateOptionsMenu();
        }
    }

    /**
     * Rotation accumulates in steps of 90 (0, 90, 180, 270, 360 and on); only the stored angle
     * changes, and the display is updated from a freshly processed bitmap.
     */
    private void rotatePage() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        if (viewPager != null) {
            int pageNum = viewPager.getCurrentItem();
            Page page = getPage(pageNum);
            if (page != null) {
                // Increment rotation
                page.setRotation(page.getRotation() + 90);

                // Tracking
                DCMScanAnalytics.getInstance().trackOperation("Rotate");

                setImageViewRotation(pageNum, page.getRotation());
            }
        }
    }

    /**
     * Finds the page's view by its tag. Pages with no live view are skipped here and get the
     * rotation applied when instantiateItem builds them.
     */
    private void setImageViewRotation(int pageNum, int rotation) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        if (viewPager != null) {
            View view = viewPager.findViewWithTag(getPage(pageNum));
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.image_review);
                if (imageView != null) {
                    Page page = getPage(pageNum);
                    // The bitmap arrives asynchronously and is rotated just before display; a null
                    // bitmap leaves the image unchanged.
                    page.getProcessedScreenResBitmapAsync(getApplicationContext(), mScanConfiguration, new Page.IProcessingCompleted() {
                        @Override
                        public void onProcessingCompleted(Bitmap bitmap) {
                            if (bitmap != null) {
                                Bitmap rotatedBitmap = Helper.rotateBitmap(bitmap, rotation);
                                imageView.setImageBitmap(rotatedBitmap);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * On the initial launch the takeAnotherPhoto extra is left out entirely, which lets the
     * capture screen tell a first launch from a later one.
     */
    private void dispatchCaptureIntent(int request, boolean initialLaunch, boolean takeAnotherPhoto) {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("scanConfiguration", mScanConfiguration);
        if (!initialLaunch) {
            intent.putExtra("takeAnotherPhoto", takeAnotherPhoto);
        }
        startActivityForResult(intent, request);
    }

    /**
     * Sends the pager's current index, which the CROP_REQUEST branch reads back to find the page.
     */
    private void dispatchCropIntent(int request) {
        Intent intent = new Intent(this, CropActivity.class);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        int pageNum = viewPager.getCurrentItem();
        intent.putExtra(EXTRA_PAGE_NUM, pageNum);
        startActivityForResult(intent, request);
    }

    private void dispatchReorderIntent(int request) {
        Intent intent = new Intent(this, ReorderActivity.class);
        startActivityForResult(intent, request);
    }

    /**
     * The debug and product extras are added only when a configuration is present; the result
     * returns under CREATE_PDF_REQUEST.
     */
    private void dispatchCreatePDFIntent() {
        Intent intent = new Intent(this, CreatePdfActivity.class);
        intent.putExtra(EXTRA_OUTPUT, mOutputUri);

        if (mScanConfiguration != null) {
            intent.putExtra("outputDebugImages", mScanConfiguration.shouldOutputDebugImages());
            intent.putExtra("productName", mScanConfiguration.productName());
            intent.putExtra("productVersion", mScanConfiguration.productVersion());
        }

        startActivityForResult(intent, CREATE_PDF_REQUEST);
    }

    /**
     * The picker's reply is nested whole as an extra, alongside the configuration, for the import
     * screen.
     */
    private void dispatchImportPhotoIntent(Intent data) {
        Intent intent = new Intent(this, ImportPhotoActivity.class);
        intent.putExtra(EXTRA_INTENT_DATA, data);
        intent.putExtra("scanConfiguration", mScanConfiguration);
        startActivityForResult(intent, IMPORT_PHOTO_COMPLETED_REQUEST);
    }

    /**
     * Shows a one-based position. Example: pageNum 0 with 3 pages passes 1 and 3 to the pattern;
     * an empty document or a negative index hides the indicator and clears its text.
     */
    private void updatePageIndicator(int pageNum) {
        if (mPageIndicatorTextView != null) {
            int numPages = 0;
            Document document = getDocument();
            if (document != null) {
                numPages = document.pages.size();
            }

            if (numPages <= 0 || pageNum < 0) {
                mPageIndicatorTextView.setVisibility(View.GONE);
                mPageIndicatorTextView.setText("");
            } else {
                String pattern = getString(R.string.review_selected_image_pattern);
                String indicator = String.format(pattern, pageNum + 1, getDocument().pages.size());
                mPageIndicatorTextView.setText(indicator);
                mPageIndicatorTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Targets the first page added since the last update; see mAnchorPageIndex.
     */
    private void updateImages() {
        updateImages(mAnchorPageIndex + 1);
    }

    private void updateImages(int anchorPageIndex) {
        updateImages(anchorPageIndex, false);
    }

    /**
     * Refreshes the pager and resets the anchor to the last index; a requested index that is
     * negative or past the end is clamped to that index. Example: 5 pages and request 7 give 4;
     * request -1 also gives 4; an empty document gives -1 and hides the indicator.
     */
    private void updateImages(int anchorPageIndex, boolean silentUpdate) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        if (viewPager != null) {
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            mAnchorPageIndex = getDocument().pages.size() - 1;

            if (anchorPageIndex < 0 || anchorPageIndex > mAnchorPageIndex) {
                anchorPageIndex = mAnchorPageIndex;
            }

            if (!silentUpdate) {
                if (anchorPageIndex >= 0) {
                    // setCurrentItem on the item already shown fires no onPageSelected, so the
                    // indicator is updated directly; otherwise onPageSelected updates the
                    // indicator and the buttons.
                    if (viewPager.getCurrentItem() == anchorPageIndex) {
                        updatePageIndicator(anchorPageIndex);
                    } else {
                        viewPager.setCurrentItem(anchorPageIndex);
                    }
                } else {
                    updatePageIndicator(anchorPageIndex);
                }
            }

        }
    }

    private void updatePage(int pageIndex) {
        updatePage(pageIndex, false);
    }

    /**
     * Clearing the view's tag makes getItemPosition return POSITION_NONE for it, so the
     * notifyDataSetChanged inside updateImages destroys that view and instantiates the page again
     * with a fresh bitmap. Nothing happens if the page has no live view.
     */
    private void updatePage(int pageIndex, boolean silentUpdate) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        Page page = getPage(pageIndex);
        if (viewPager != null) {
            View view = viewPager.findViewWithTag(page);
            if (view != null) {
                view.setTag(null);
                updateImages(pageIndex, silentUpdate);
                updateButtonStatusAndNoDocumentsMessage();
            }
        }

    }

    /**
     * setContentView replaces the whole layout, so every view field is found again and every
     * listener is attached again; this runs after each capture or import result, not only once.
     */
    private void initView() {
        // Load Layout
        setContentView(R.layout.editor_layout);

        // Setup controls
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.a12_clearsearch);
        }

        mPageIndicatorTextView = (TextView) findViewById(R.id.image_page_indicator);
        mAddPhotosMessage = (TextView) findViewById(R.id.add_photos_message);
        mNoDocumentsMessageContainer = (LinearLayout) findViewById(R.id.no_documents_message_container);

        // The layout's pager must be a CustomViewPager, since the zoom receivers call
        // setPagingEnabled on it.
        mViewPager = (CustomViewPager) findViewById(R.id.image_pager);
        mViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_COUNT);
        mViewPager.setClipToPadding(false);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the page choice that delete and the clean sheet use in sync with swipes
                // and programmatic moves.
                mCurrentPageNum = position;
                updatePageIndicator(position);
                updateButtonStatusAndNoDocumentsMessage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example: a 1080x1700 pager with 24px margins gives min(1080, 1700) - 48 = 1032.
                int width = right - left;
                int height = bottom - top;
                int prevBBoxSize = mBBoxSize;
                final int margins = mReviewMargins * 2;
                mBBoxSize = Math.min(width, height) - margins;
                // Notifying only on a change means repeated layout passes at the same size do not
                // refresh the pager.
                if (prevBBoxSize != mBBoxSize) {
                    mViewPagerAdapter.notifyDataSetChanged();
                }
            }
        });

        mCapture_button = findViewById(R.id.capture_button);
        mCapture_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPhotoBottomSheetDialog();
            }
        });

        // This inline list gets an adapter whose listener is this activity; what the user sees is
        // the dialog that showAddPhotoBottomSheetDialog builds.
        RecyclerView addPhotoRecyclerView = (RecyclerView) findViewById(R.id.add_photo_recyclerView);

        // use a linear layout manager
        addPhotoRecyclerView.setHasFixedSize(true);
        addPhotoRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAddPhotoBottomSheet = findViewById(R.id.add_photo_bottom_sheet);
        mAddPhotoBottomSheetBehavior = BottomSheetBehavior.from(mAddPhotoBottomSheet);
        mAddPhotoBottomSheetBehavior.setPeekHeight(0);

        // Reopens the add-photo dialog if it was open before recreation; the dialog builds its own
        // adapter, so it does not depend on the adapter created below.
        if (mAddPhotoBottomSheetExpanded) {
            showAddPhotoBottomSheetDialog();
        }

        // The item list reflects the page count at this moment, which is one reason initView
        // rebuilds it after each result.
        mAddPhotoBottomSheetItemAdapter = new AddPhotoBottomSheetItemAdapter(addPhotoBottomSheetCreateItems(), this);
        // set recycler view adapter to the list adapter
        addPhotoRecyclerView.setAdapter(mAddPhotoBottomSheetItemAdapter);

        View reorder_button = findViewById(R.id.organize_button);
        reorder_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toolbar action first returns the current page to its unzoomed view.
                resetZoom();
                DCMScanAnalytics.getInstance().trackWorkflow("Reorder Started");
                dispatchReorderIntent(REORDER_REQUEST);
            }
        });

        View delete_button = findViewById(R.id.delete_button);
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetZoom();
                deleteButtonPressed();
            }
        });

        View rotate_button = findViewById(R.id.rotate_button);
        rotate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetZoom();
                rotatePage();
            }
        });

        View crop_button = findViewById(R.id.crop_button);
        crop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetZoom();
                DCMScanAnalytics.getInstance().trackWorkflow("Crop Started");
                dispatchCropIntent(CROP_REQUEST);
            }
        });

        mClean_button = findViewById(R.id.clean_button);
        mClean_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetZoom();
                showCleanOptionsBottomSheetDialog();
            }
        });

        RecyclerView cleanOptionsRecyclerView = (RecyclerView) findViewById(R.id.clean_options_recyclerView);

        // use a linear layout manager
        cleanOptionsRecyclerView.setHasFixedSize(true);
        cleanOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mCleanOptionsBottomSheet = findViewById(R.id.clean_options_bottom_sheet);
        mCleanOptionsBottomSheetBehavior = BottomSheetBehavior.from(mCleanOptionsBottomSheet);
        mCleanOptionsBottomSheetBehavior.setPeekHeight(0);

        if (mCleanOptionsBottomSheetExpanded) {
            showCleanOptionsBottomSheetDialog();
        }

        mCleanOptionsBottomSheetItemAdapter = new CleanOptionsBottomSheetItemAdapter(cleanOptionsBottomSheetCreateItems(), this);
        // set recycler view adapter to the list adapter
        cleanOptionsRecyclerView.setAdapter(mCleanOptionsBottomSheetItemAdapter);

        // Reopens the delete confirmation if it was showing before recreation; it targets the
        // restored mCurrentPageNum.
        if (mDeleteConfirmationDisplayed) {
            deleteButtonPressed();
        }

        updateButtonStatusAndNoDocumentsMessage();
    }

    /**
     * Collapses the inline sheet if it is expanded, then builds a new dialog with its own list. An
     * item is matched by comparing its title with the same string resources used in
     * addPhotoBottomSheetCreateItems, so the titles must stay identical.
     */
    private void showAddPhotoBottomSheetDialog() {
        if (mAddPhotoBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mAddPhotoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        mAddPhotoBottomSheetDialog = new BottomSheetDialog(EditorActivity.this);
        View bottomSheetDialogView = getLayoutInflater().inflate(R.layout.add_photo_bottom_sheet, null);
        RecyclerView addPhotoRecyclerView = (RecyclerView) bottomSheetDialogView.findViewById(R.id.add_photo_recyclerView);

        // use a linear layout manager
        addPhotoRecyclerView.setHasFixedSize(true);
        addPhotoRecyclerView.setLayoutManager(new LinearLayoutManager(EditorActivity.this));

        addPhotoRecyclerView.setAdapter(new AddPhotoBottomSheetItemAdapter(addPhotoBottomSheetCreateItems(), new AddPhotoBottomSheetItemAdapter.ItemListener() {
            @Override
            public void onItemClick(AddPhotoBottomSheetItem item) {

                // Both capture titles map to the same action, because the list offers whichever of
                // the two fits the page count.
                if (item.getTitle().equals(getString(R.string.take_another_photo))
                        || item.getTitle().equals(getString(R.string.take_photo))) {
                    DCMScanAnalytics.getInstance().trackWorkflow("Add from Camera");
                    dispatchCaptureIntent(CAPTURE_REQUEST, false, true);
                }

                if (item.getTitle().equals(getString(R.string.select_from_photos))) {
                    DCMScanAnalytics.getInstance().trackWorkflow("Add from Library");
                    PhotoLibraryHelper.dispatchPhotoLibraryIntent(EditorActivity.this, REQUEST_PHOTO_LIBRARY);
                }

                // After a choice the dialog closes, and its dismiss listener clears the field and
                // the flag.
                if (mAddPhotoBottomSheetDialog != null) {
                    mAddPhotoBottomSheetDialog.dismiss();
                }
            }
        }));

        mAddPhotoBottomSheetDialog.setContentView(bottomSheetDialogView);

        // The dialog wraps the content in a container managed by BottomSheetBehavior. measure(0,
        // 0) uses UNSPECIFIED specs to get the content's natural height, and that becomes the peek
        // height, so the whole sheet shows at once.
        View parent = (View) bottomSheetDialogView.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        bottomSheetDialogView.measure(0, 0);
        behavior.setPeekHeight(bottomSheetDialogView.getMeasuredHeight());

        // The cast holds because BottomSheetBehavior.from above already required CoordinatorLayout
        // params on this container.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);

        mAddPhotoBottomSheetDialog.show();
        // The flag is true only between show and dismiss, which is what onSaveInstanceState
        // records.
        mAddPhotoBottomSheetExpanded = true;

        mAddPhotoBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mAddPhotoBottomSheetDialog = null;
                mAddPhotoBottomSheetExpanded = false;
            }
        });
    }

    /**
     * Starts background crop and clean; when it starts, the page's live view is dimmed to 0.25
     * alpha with a spinner. The EdgeDetectedForPreview receiver later calls updatePage for the
     * page's id, which replaces the dimmed view.
     */
    private void cropAndCleanWithMagicClean(final Page page, int cleanLevel, ScanConfiguration scanConfiguration) {
        if (page.cropAndCleanWithMagicCleanAsync(getApplicationContext(), page.getCropToBeValidated(), cleanLevel, scanConfiguration)) {
            ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
            if (viewPager != null) {
                View view = viewPager.findViewWithTag(page);
                if (view != null) {
                    final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.image_review_progressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    final ImageView imageView = (ImageView) view.findViewById(R.id.image_review);
                    if (imageView != null) {
                        imageView.setAlpha(0.25f);
                    }
                }
            }
        }

        // The page may now report processing, so crop, clean and rotate should turn off.
        updateButtonStatusAndNoDocumentsMessage();
    }

    /**
     * Builds the clean-options dialog for the page at mCurrentPageNum; its list is set up only
     * when that page exists. The flag and dismiss handling work as in the add-photo dialog.
     */
    private void showCleanOptionsBottomSheetDialog() {
        if (mCleanOptionsBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mCleanOptionsBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        mCleanOptionsBottomSheetDialog = new BottomSheetDialog(EditorActivity.this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        if (viewPager != null) {
            final Page page = getPage(mCurrentPageNum);
            if (page != null) {
                View bottomSheetDialogView = getLayoutInflater().inflate(R.layout.clean_options_bottom_sheet, null);
                RecyclerView cleanOptionsRecyclerView = (RecyclerView) bottomSheetDialogView.findViewById(R.id.clean_options_recyclerView);

                // use a linear layout manager
                cleanOptionsRecyclerView.setHasFixedSize(true);
                cleanOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(EditorActivity.this));

                // The adapter receives the page's current clean level along with the four items; a
                // choice is matched by title against the strings used in
                // cleanOptionsBottomSheetCreateItems.
                cleanOptionsRecyclerView.setAdapter(new CleanOptionsBottomSheetItemAdapter(page.getCleanLevel(), cleanOptionsBottomSheetCreateItems(), new CleanOptionsBottomSheetItemAdapter.ItemListener() {
                    @Override
                    public void onItemClick(CleanOptionsBottomSheetItem item) {
                        // Each matching branch re-processes the page at its level (original, auto
                        // colour, grayscale, whiteboard) and records the option name in the shared
                        // context map before tracking.
                        HashMap<String, Object> contextData = new HashMap<>();
                        if (item.getTitle().equals(getString(R.string.clean_options_original_photo))) {
                            cropAndCleanWithMagicClean(page, CleanLevel.ORIGINAL, mScanConfiguration);
                            contextData.put("adb.event.context.dcmscan.cleanOption", "original");
                            DCMScanAnalytics.getInstance().trackAction("ManualClean", "DCMScan", "Clean", contextData);
                        }

                        if (item.getTitle().equals(getString(R.string.clean_options_color_document))) {
                            cropAndCleanWithMagicClean(page, CleanLevel.AUTO, mScanConfiguration);
                            contextData.put("adb.event.context.dcmscan.cleanOption", "autoColor");
                            DCMScanAnalytics.getInstance().trackAction("ManualClean", "DCMScan", "Clean", contextData);
                        }

                        if (item.getTitle().equals(getString(R.string.clean_options_grayscale))) {
                            cropAndCleanWithMagicClean(page, CleanLevel.GRAYSCALE, mScanConfiguration);
                            contextData.put("adb.event.context.dcmscan.cleanOption", "grayScale");
                            DCMScanAnalytics.getInstance().trackAction("ManualClean", "DCMScan", "Clean", contextData);
                        }

                        if (item.getTitle().equals(getString(R.string.clean_options_whiteboard))) {
                            cropAndCleanWithMagicClean(page, CleanLevel.WHITEBOARD, mScanConfiguration);
                            contextData.put("adb.event.context.dcmscan.cleanOption", "whiteBoard");
                            DCMScanAnalytics.getInstance().trackAction("ManualClean", "DCMScan", "Clean", contextData);
                        }
                        if (mCleanOptionsBottomSheetDialog != null) {
                            mCleanOptionsBottomSheetDialog.dismiss();
                        }
                    }
                }));

                mCleanOptionsBottomSheetDialog.setContentView(bottomSheetDialogView);

                View parent = (View) bottomSheetDialogView.getParent();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
                bottomSheetDialogView.measure(0, 0);
                behavior.setPeekHeight(bottomSheetDialogView.getMeasuredHeight());

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                parent.setLayoutParams(params);
            }
        }

        mCleanOptionsBottomSheetDialog.show();
        mCleanOptionsBottomSheetExpanded = true;

        mCleanOptionsBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCleanOptionsBottomSheetDialog = null;
                mCleanOptionsBottomSheetExpanded = false;
            }
        });
    }

    /**
     * The first entry depends on the document: with pages it offers "take another photo", with an
     * empty document "take photo", and with a null document nothing; "select from photos" always
     * comes last.
     */
    public List<AddPhotoBottomSheetItem> addPhotoBottomSheetCreateItems() {

        ArrayList<AddPhotoBottomSheetItem> itemList = new ArrayList<>();

        // Empty document
        Document document = getDocument();
        if (document != null && document.pages.size() > 0) {
            itemList.add(new AddPhotoBottomSheetItem(getString(R.string.take_another_photo)));
        } else if (document != null) {
            itemList.add(new AddPhotoBottomSheetItem(getString(R.string.take_photo)));
        }

        itemList.add(new AddPhotoBottomSheetItem(getString(R.string.select_from_photos)));

        return itemList;
    }

    /**
     * Four options in a fixed order: original, colour document, grayscale, whiteboard. All four
     * items share one status drawable instance.
     */
    public List<CleanOptionsBottomSheetItem> cleanOptionsBottomSheetCreateItems() {

        ArrayList<CleanOptionsBottomSheetItem> itemList = new ArrayList<>();

        Drawable cleanOptionStatus = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_done_24dp);

        itemList.add(new CleanOptionsBottomSheetItem(ContextCompat.getDrawable(getApplicationContext(), R.drawable.a12_scan_original_photo),
                getString(R.string.clean_options_original_photo),
                cleanOptionStatus));

        itemList.add(new CleanOptionsBottomSheetItem(ContextCompat.getDrawable(getApplicationContext(), R.drawable.a12_scan_auto_color),
                getString(R.string.clean_options_color_document),
                cleanOptionStatus));

        itemList.add(new CleanOptionsBottomSheetItem(ContextCompat.getDrawable(getApplicationContext(), R.drawable.a12_scan_grayscale),
                getString(R.string.clean_options_grayscale),
                cleanOptionStatus));

        itemList.add(new CleanOptionsBottomSheetItem(ContextCompat.getDrawable(getApplicationContext(), R.drawable.a12_scan_whiteboard),
                getString(R.string.clean_options_whiteboard),
                cleanOptionStatus));

        return itemList;
    }

    /**
     * Only the inline sheet adapters call these; each one just collapses its inline sheet.
     */
    @Override
    public void onItemClick(AddPhotoBottomSheetItem item) {
        mAddPhotoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onItemClick(CleanOptionsBottomSheetItem item) {
        mCleanOptionsBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Fades the indicator in 500 ms; the listener is cleared because a view reuses its animator,
     * so a listener set earlier by other code would otherwise still fire.
     */
    private void pageIndicatorAnimation(boolean show) {
        if (mPageIndicatorTextView != null) {
            ViewPropertyAnimator pageIndicatorAnimator = mPageIndicatorTextView.animate();
            pageIndicatorAnimator.alpha(show ? 1f : 0f)
                    .setDuration(500)
                    .setListener(null);
        }
    }

    /**
     * The page view's image must be a TouchImageView, as instantiateItem also assumes.
     */
    private void resetZoom() {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.image_pager);
        if (viewPager != null) {
            final int pageNum = viewPager.getCurrentItem();
            View view = viewPager.findViewWithTag(getPage(pageNum));
            if (view != null) {
                TouchImageView photoView = (TouchImageView) view.findViewById(R.id.image_review);
                if (photoView != null) {
                    photoView.resetZoom();
                }
            }
        }
    }

    /**
     * Each page view is tagged with its Page, which lets getItemPosition follow a page through
     * reorders and deletes and lets callers find a page's view with findViewWithTag.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        /**
         * Always 1, so each page fills the pager's full width.
         */
        private float mPageWidth = 1;

        @Override
        public float getPageWidth(int position){
            return mPageWidth;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            Object layout = null;
            // An out-of-range position gives a null page; nothing is added and null is returned.
            final Page page = getPage(position);
            if (page != null) {
                final android.view.View imageLayout = getLayoutInflater().inflate(R.layout.image_layout, null);
                imageLayout.setTag(page);

                final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image_review);
                final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.image_review_progressBar);
                // The view starts dimmed with a spinner until the processed bitmap arrives.
                progressBar.setVisibility(View.VISIBLE);
                imageView.setAlpha(0.25f);
                updateButtonStatusAndNoDocumentsMessage();

                // Rotation is applied at display time, so the cached processed bitmap stays
                // unrotated; the callback hides the spinner and restores full opacity even when
                // the bitmap is null.
                page.getProcessedScreenResBitmapAsync(EditorActivity.this, mScanConfiguration, new Page.IProcessingCompleted() {
                    @Override
                    public void onProcessingCompleted(Bitmap bitmap) {
                        if (bitmap != null) {
                            Bitmap rotatedBitmap = Helper.rotateBitmap(bitmap, page.getRotation());
                            imageView.setImageBitmap(rotatedBitmap);
                        }

                        progressBar.setVisibility(View.GONE);
                        imageView.setAlpha(1f);
                        updateButtonStatusAndNoDocumentsMessage();
                    }
                });

                // While processing runs, any screen-resolution bitmap already available is shown
                // as a placeholder; the spinner check keeps it from overwriting a processed bitmap
                // that arrived first.
                if (page.isProcessingBitmap()) {
                    page.getAvailableScreenResBitmapAsync(EditorActivity.this, new Page.IProcessingCompleted() {
                        @Override
                        public void onProcessingCompleted(Bitmap bitmap) {
                            // Display this image only if original single screen res
                            // image decoding is still in progress
                            if (bitmap != null && progressBar.getVisibility() == View.VISIBLE) {
                                Bitmap rotatedBitmap = Helper.rotateBitmap(bitmap, page.getRotation());
                                imageView.setImageBitmap(rotatedBitmap);
                            }
                        }
                    });
                }

                // The view is added only when it has no parent yet.
                if (imageLayout.getParent() == null) {
                    collection.addView(imageLayout);
                }
                layout = imageLayout;
            }
            return layout;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof View) {
                View view = (View) object;
                final Page page = (Page)view.getTag();
                final Document document = getDocument();
                if (document != null && page != null) {
                    int index = document.pages.indexOf(page);
                    if (index >= 0) {
                        return index;
                    } else {
                        return POSITION_NONE;
                    }
                }
            }
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Reads the live page count, so notifyDataSetChanged after adds or deletes changes the
            // number of pages.
            return getDocument().pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The view returned by instantiateItem serves as its own key object.
            return view == object;
        }
    }
}
