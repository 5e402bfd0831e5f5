/*
 * Shows the progress of a file transfer that reports through local broadcasts. A receiver
 * registered in onCreate and onRestart updates a progress bar and label from
 * BROADCAST_PROGRESS_UPDATED intents, and is unregistered in onStop. The activity also sends local
 * broadcasts announcing its own restart and stop. Subclasses can override the register and
 * unregister pair to listen for more actions.
 */
package com.adobe.libs.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVFileTransferActivity extends AppCompatActivity {

    /**
     * Senders and listeners must use these exact action strings, since the local broadcast filters
     * match the whole string.
     */
    public static final String BROADCAST_PROGRESS_UPDATED =
            "com.adobe.libs.services.ARFileTransferService.ProgressUpdate";
    public static final String BROADCAST_ACTION_ON_RESTART =
            "com.adobe.libs.services.ARFileTransferService.onRestart";
    public static final String BROADCAST_ACTION_ON_STOP =
            "com.adobe.libs.services.ARFileTransferService.onStop";

    /**
     * Extra keys for the progress value and the transfer state; the state reads as 0 when absent.
     */
    public static final String PROGRESS_UPDATED_KEY = "PROGRESS_UPDATED_key";
    public static final String FILE_TRANSFER_STATE = "FILE_TRANSFER_STATE_key";


    private ProgressBar mProgressBar;
    private TextView mProgressPercentage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState skips restoring saved state, which matches
        // the empty onSaveInstanceState below.
        super.onCreate(null);
        setContentView(R.layout.file_transfer_activity_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.downloadingPDFProgressBar);
        mProgressPercentage = (TextView) findViewById(R.id.downloadProgressPercentage);

        ActionBar actionBar = getSupportActionBar();
        // Requires a theme that provides an action bar; otherwise getSupportActionBar returns null
        // and this line throws.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        // Clears only the show-title flag, so the title is hidden while the other display options
        // stay as they were.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        registerBroadcastReceivers();

    }

    /**
     * The empty body does not call super, so nothing is saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // Up/home finishes the activity; returning false for other items leaves them to default
        // handling.
        switch (menuItemId) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                return false;

        }
        return true;
    }

    /**
     * Receivers are registered in onCreate and here, and removed in onStop, keeping the calls paired.
     * Registering before the restart broadcast means updates sent in reply to it are not missed.
     */
    @Override
    protected void onRestart() {
        registerBroadcastReceivers();
        Intent intent = new Intent(BROADCAST_ACTION_ON_RESTART);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent(BROADCAST_ACTION_ON_STOP);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
        unregisterBroadcastReceivers();
    }

    //Separate for overridability
    protected void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver_progressUpdated,
                new IntentFilter(BROADCAST_PROGRESS_UPDATED));
    }

    protected void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver_progressUpdated);
    }

    private BroadcastReceiver mBroadcastReceiver_progressUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is null for an intent with no extras, so senders must attach at least
            // one extra or this throws.
            final int state = intent.getExtras().getInt(FILE_TRANSFER_STATE, 0);
            if (intent.getExtras().containsKey(PROGRESS_UPDATED_KEY)) {
                final int progress = intent.getExtras().getInt(PROGRESS_UPDATED_KEY, 0);
                // State 0 reports a percentage, any other state reports transferred KB
                if (state == 0) {
                    mProgressBar.setProgress(progress);
                    mProgressPercentage.setText(Integer.toString(progress) + "%");
                } else {
                    // For example, state 1 with progress 512 shows "512 KB" on an indeterminate
                    // bar; a progress of 0 leaves the previous text in place.
                    mProgressBar.setIndeterminate(true);
                    if (progress > 0)
                        mProgressPercentage.setText(Integer.toString(progress) + " KB");
                }
            }
        }
    };

    /**
     * True shows a determinate bar with its percentage label; false makes the bar indeterminate
     * and removes the label from the layout with GONE.
     */
    protected void showProgressPercentage(boolean showProgressPercentage) {
        mProgressBar.setIndeterminate(!showProgressPercentage);
        mProgressPercentage.setVisibility(showProgressPercentage ? View.VISIBLE : View.GONE);
    }
}
