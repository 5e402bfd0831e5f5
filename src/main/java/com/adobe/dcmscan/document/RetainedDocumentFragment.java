package com.adobe.dcmscan.document;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Fragment used to store the document objects for each scan activity.
 * Necessary for orientation change.
 */
public class RetainedDocumentFragment extends Fragment {
    // data object we want to retain
    private Document data;

    // this method is only called once for this fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining keeps this instance, and its data, across configuration changes such as
        // rotation. The data is not kept if the process ends.
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

    public void setData(Document data) {
        this.data = data;
    }

    public Document getData() {
        return data;
    }
}
