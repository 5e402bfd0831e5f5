/*
 * Binds a list of AddPhotoBottomSheetItem rows to a RecyclerView. onCreateViewHolder inflates one
 * row layout per holder, and onBindViewHolder hands the item at each position to its holder, which
 * shows the title. A click on a row passes the item bound to that holder to the adapter's
 * ItemListener. The listener can be replaced with setListener, and clicks read it when they
 * happen, so a new listener also serves rows already on screen.
 */
package com.adobe.dcmscan;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the rows of the add-photo bottom sheet: one title per row.
 */
public class AddPhotoBottomSheetItemAdapter extends RecyclerView.Adapter<AddPhotoBottomSheetItemAdapter.ViewHolder> {

    /**
     * The list is held as given, and binding and getItemCount read it directly, so the caller must
     * notify the adapter after changing it.
     */
    private List<AddPhotoBottomSheetItem> mItems;
    private ItemListener mListener;

    public AddPhotoBottomSheetItemAdapter(List<AddPhotoBottomSheetItem> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
    }

    public void setListener(ItemListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_photo_bottom_sheet_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setData(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface ItemListener {
        void onItemClick(AddPhotoBottomSheetItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitle;
        private AddPhotoBottomSheetItem mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The row layout's root view must itself be a TextView, or this cast throws.
            mTitle = (TextView) itemView;
        }

        public void setData(AddPhotoBottomSheetItem item) {
            mItem = item;
            mTitle.setText(item.getTitle());
        }

        @Override
        public void onClick(View v) {
            // With no listener set, a click does nothing.
            if (mListener != null) {
                mListener.onItemClick(mItem);
            }
        }
    }
}
