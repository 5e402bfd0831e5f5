package com.adobe.dcmscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.dcmanalytics.DCMAnalytics;
import com.adobe.dcmscan.analytics.DCMScanAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The ScanWorkflow class is responsible for starting the
 * Document Cloud Scan Workflow. This is the Entry application point
 * of the DC Scan workflow.
 *
 * ScanWorkflow starts an Activity to capture Scan a document.
 */
public class ScanWorkflow {

    // Activity request ID for Camera to PDF request
    public static final int CAMERA_TO_PDF_REQUEST_CODE = 21116;

    // Intent data returned to the caller of the scan workflow
    public static final String OPEN_FILE_INTENT_DATA = "OpenFile";
    public static final String SCAN_CONFIRMATION_I_AM_DONE_INTENT_DATA = "ScanConfirmationIAmDone";

    // Map key to send share data info back to consumers (DCM Scan)
    public static final String NUM_PAGES_SHARE_DATA = "NumberOfPages";

    // DCM Scan, scan confirmation screen callback
    private static ScanConfirmScreenCallback sScanConfirmScreenCallback = null;

    // A set of characters that are not permitted to exist in the filename.
    private static final String FILENAME_REPLACEMENT_CHARACTERS = "[?:\"*|/\\\\<>]";

    // Prevent instantiating ScanWorkflow class since it is a library class used in an
    // Android application mainly by using static member variables and static methods.
    private ScanWorkflow() {}

/**
 * This method helps to generate file name.
 *
 * @param context   Context of the application or the Activity that initiated the scan workflow
 * @return A String built from the scan file name pattern and the current date and time,
 *         formatted with the locale's short date/time format in 24 hour form without AM / PM marker.
 */
    public static String generateFileName(Context context) {
        // The cast relies on getDateTimeInstance returning a SimpleDateFormat, as it does on
        // Android. Any other DateFormat would throw ClassCastException here.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);

        // h (1-12) becomes H (0-23) and K (0-11) becomes k (1-24). The AM/PM marker a is removed,
        // along with every other 'a' in the pattern. Each pair of whitespace characters is deleted
        // and the ends are trimmed. For example, "M/d/yy h:mm a" becomes "M/d/yy H:mm".
        final String pattern = simpleDateFormat.toPattern()
                .replace("h", "H")
                .replace("K", "k")
                .replace("a", "")
                .replaceAll("\\s{2}", "")
                .trim();

        // Switch the pattern to 24 hour format without AM / PM marker
        simpleDateFormat.applyPattern(pattern);
        // The date and time separators can include characters that are not allowed in file names.
        // Each one is replaced with '_', so "12:30" becomes "12_30".
        String currentDataTime = simpleDateFormat.format(new Date());
        // Replacing all the not allowed characters with '_'
        currentDataTime = currentDataTime.replaceAll(FILENAME_REPLACEMENT_CHARACTERS, "_");
        // The resource string must hold one format argument, which receives the cleaned timestamp.
        String fileName = context.getString(R.string.scan_filename_pattern, currentDataTime);
        return fileName;
    }

 /**
 * Starts the scan workflow.
 *
 * @param activity  Activity in which this ScanWorkflow is initiated
 * @param outputUri Uri pointing to the file where the PDF will be saved.
 * @param analytics Analytics data that will be used for tracking
 *                  This can be null
 * @param scanConfiguration Configuration of the DC Scan UI
 * @param scanConfirmScreenCallback Callbacks from the DC Scan final screen
 *
 * @return boolean indicating whether startWorkflow succeeded or not.
 */
    public static boolean startWorkflow(Activity activity, Uri outputUri,
                                        @Nullable DCMAnalytics analytics,
                                        @NonNull ScanConfiguration scanConfiguration,
                                        ScanConfirmScreenCallback scanConfirmScreenCallback) {

        DCMScanAnalytics.getInstance();
        DCMScanAnalytics.setSharedAnalytics(analytics);
        DCMScanAnalytics.getInstance().trackLifecycle("Start");

        // Replaced on every start, including with null from the default overload. It is stored
        // even if starting the activity fails below.
        sScanConfirmScreenCallback = scanConfirmScreenCallback; // Save for calling back
        Intent cameraToPdfIntent = new Intent(activity, EditorActivity.class);
        boolean workflowStarted = true;
        // Any exception from building or starting the intent is reported as false rather than
        // thrown to the caller.
        try {
            cameraToPdfIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            cameraToPdfIntent.putExtra("scanConfiguration", scanConfiguration);

            // The result returns to the caller's onActivityResult with this request code.
            // isScanWorkflowResult recognises it.
            activity.startActivityForResult(cameraToPdfIntent, CAMERA_TO_PDF_REQUEST_CODE);
        } catch(Exception e) {
            e.printStackTrace();
            workflowStarted = false;
        }

        return workflowStarted;
    }

/**
 * Starts the scan workflow with the default configuration.
 *
 * @param activity  Activity in which this ScanWorkflow is initiated
 * @param outputUri Uri pointing to the file where the PDF will be saved.
 * @param analytics Analytics data that will be used for tracking
 *                  This can be null
 *
 * @return boolean indicating whether startWorkflow succeeded or not.
 */
    public static boolean startWorkflow(Activity activity, Uri outputUri,
                                        @Nullable DCMAnalytics analytics) {
        // A null callback means the confirmation screen can fill in no file name and makes no
        // save, share or done callback calls.
        return startWorkflow(activity,
                outputUri,
                analytics,
                ScanConfiguration.defaultConfig().build(),
                null);
    }

/**
 * This method helps check if ScanWorkflow result is true or false
 *
 * @param requestCode Request code for sending intent to Android
 * @return a boolean  whether the result code is equal to CAMERA_TO_PDF_REQUEST_CODE or not.
 *
 * This method should be called from the Activity that originally initiated the ScanWorkflow,
 * inside onActivityResult()
 */
    public static boolean isScanWorkflowResult(int requestCode) {
        return (requestCode == CAMERA_TO_PDF_REQUEST_CODE) ? true : false;
    }

/**
 * @return scan confirm screen callback.
 */
    public static ScanConfirmScreenCallback getScanConfirmScreenCallback() {
        return sScanConfirmScreenCallback;
    }
}
