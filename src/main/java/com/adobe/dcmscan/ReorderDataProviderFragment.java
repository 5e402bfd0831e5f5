/*
 * Builds a single ReorderDataProvider from the document held by DocumentSingleton and keeps it
 * across activity recreation. getDataProvider returns null when no document existed at creation.
 */
package com.adobe.dcmscan;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;

public class ReorderDataProviderFragment extends Fragment {
    private ReorderDataProvider mDataProvider = null;

    public ReorderDataProviderFragment() {
        // empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment runs onCreate once, so the provider and the thumbnails cached in it
        // survive configuration changes.
        setRetainInstance(true);

        Document document = DocumentSingleton.getInstance().document;

        if (document != null) {
            mDataProvider = new ReorderDataProvider(document.pages);
        }
    }

    public ReorderDataProvider getDataProvider() {
        return mDataProvider;
    }
}
