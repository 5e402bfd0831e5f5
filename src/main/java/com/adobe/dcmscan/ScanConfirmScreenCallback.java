/*
 * Hooks an app supplies to a screen that names, renames and checks for duplicates of a PDF file,
 * and handles new-scan, done, save and share actions and forwarded activity results.
 */
package com.adobe.dcmscan;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.Map;

public interface ScanConfirmScreenCallback {
    String getPDFFileName();

    boolean renameFile(String fileName);

    void onNewScanClicked();

    void onDoneButtonClicked();

    boolean isDuplicateFile(String fileName);

    void onSaveToDCClicked(AppCompatActivity context);

    void onShareClicked(AppCompatActivity context, Map<String, String> analyticsMap);

    void onActivityResultCallback(AppCompatActivity context, int requestCode, int resultCode, Intent data);
}
