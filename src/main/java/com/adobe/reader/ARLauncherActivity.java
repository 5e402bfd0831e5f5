package com.adobe.reader;

import android.os.Bundle;

import com.adobe.libs.raw.android.RAWAppCompatActivity;

/**
 * The app's start screen: one entry for each job that the app offers.
 */
public class ARLauncherActivity extends RAWAppCompatActivity
{
    @Override
    public void onCreateRAW(Bundle savedInstanceState)
    {
        super.onCreateRAW(savedInstanceState);
        setContentView(R.layout.launcher);
    }
}
