/*
 * Lets the user reorder the shared document's pages. On first creation it adds a headless
 * data-provider fragment and a list fragment, and on re-creation it finds the list fragment again
 * by its tag. When Done is chosen after an item was moved, the document's page list is rebuilt in
 * the provider's order and the result is set to OK; any other item goes to back handling.
 */
package com.adobe.dcmscan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.adobe.dcmscan.analytics.DCMScanAnalytics;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;

import java.util.ArrayList;
import java.util.List;

public class ReorderActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG_DATA_PROVIDER = "data provider";
    private static final String FRAGMENT_LIST_VIEW = "list view";

    private ReorderFragment reorderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reorder_layout);
        // Fragments are added only on first creation, since the fragment manager restores added
        // fragments by itself after re-creation.
        if (savedInstanceState == null) {
            reorderFragment = new ReorderFragment();
            (getSupportFragmentManager().beginTransaction()).add(new ReorderDataProviderFragment(), FRAGMENT_TAG_DATA_PROVIDER).commit();
            (getSupportFragmentManager().beginTransaction()).add(R.id.container, reorderFragment, FRAGMENT_LIST_VIEW).commit();
        } else {
            reorderFragment = (ReorderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.a12_exitaction);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reorder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // If Done is chosen but no item was moved, this takes the back path, which sets no OK
        // result and leaves the document's pages as they were.
        if (menuItemId == R.id.done_button && reorderFragment.getItemAdapter().isItemMoved()) {
            ArrayList<Page> pages = DocumentSingleton.getInstance().document.pages;
            // The same list object is cleared and refilled with the provider's Page objects, so
            // only their order changes.
            pages.clear();
            if (getDataProvider() != null) {
                List<ReorderDataProvider.ConcreteData> data = getDataProvider().getData();
                for (int j = 0; j < data.size(); j++) {
                    pages.add(data.get(j).getPage());
                }
            }
            Intent resultIntent = new Intent();
            setResult(android.app.Activity.RESULT_OK, resultIntent);
            DCMScanAnalytics.getInstance().trackOperation("Reorder");
            finish();
        } else {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public ReorderDataProvider getDataProvider() {
        Fragment dpFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);
        // The cast relies on the fragment under this tag being the data-provider fragment added in
        // onCreate.
        return ((ReorderDataProviderFragment) dpFragment).getDataProvider();
    }
}
