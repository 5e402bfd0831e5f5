/*
 * Shows the pages of the host ReorderActivity in a grid whose cells can be dragged to new places.
 * onViewCreated picks the column count and builds a ReorderAdapter over the activity's data
 * provider. It wraps that adapter with the drag-drop manager and attaches the manager to the
 * RecyclerView. onDestroyView releases the manager, detaches the adapter and frees the wrapper, in
 * that order. The host must be a ReorderActivity because its data provider is read through a cast.
 * getItemAdapter returns the unwrapped adapter, which is null until the view has been created.
 */
package com.adobe.dcmscan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

/**
 * The grid of page thumbnails in which a page is dragged to its new place.
 */
public class ReorderFragment extends Fragment {

    private static final int COLUMNS = 2;
    private static final int TABLET_COLUMNS = 3;

    private RecyclerView mRecyclerView;
    private RecyclerViewDragDropManager mDragDropManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private ReorderAdapter mAdapter;

    public ReorderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reorder_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int columns = getResources().getBoolean(R.bool.isRunningOnTablet) ? TABLET_COLUMNS : COLUMNS;
        // Each cell gets an equal share of the full display width, not of the RecyclerView's
        // width; for example, 1080 px over 2 columns gives 540 px per thumbnail.
        int itemWidth = getResources().getDisplayMetrics().widthPixels / columns;

        mRecyclerView = (RecyclerView) view.findViewById(R.id.reorder_recycler_view);
        mDragDropManager = new RecyclerViewDragDropManager();
        mAdapter = new ReorderAdapter(getActivity(), ((ReorderActivity) getActivity()).getDataProvider(), itemWidth);
        // The RecyclerView must get this wrapped adapter rather than mAdapter, or the manager
        // cannot take part in the drags.
        mWrappedAdapter = mDragDropManager.createWrappedAdapter(mAdapter);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        mRecyclerView.setAdapter(mWrappedAdapter);
        mDragDropManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        if (mDragDropManager != null) {
            mDragDropManager.release();
            mDragDropManager = null;
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        // Frees the wrapper chain made by createWrappedAdapter; mAdapter itself is kept and is
        // still returned by getItemAdapter.
        WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        mWrappedAdapter = null;
        super.onDestroyView();
    }

    public ReorderAdapter getItemAdapter() {
        return mAdapter;
    }
}
