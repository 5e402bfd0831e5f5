/*
 * Lists the clean options in a RecyclerView, one row per entry of the given item list, each row
 * inflated from clean_options_bottom_sheet_adapter. onBindViewHolder fills a row's title, icon and
 * status drawable through ViewHolder.setData. It hides the separator on the last row and shows the
 * status icon only on the row whose position equals mCurrentCleanLevel. A tap on a row goes
 * through ViewHolder.onClick to the ItemListener with that row's bound item.
 */
package com.adobe.dcmscan;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The RecyclerView decides when rows are created and bound; this adapter only supplies the row
 * view and fills it for a position.
 */
public class CleanOptionsBottomSheetItemAdapter extends RecyclerView.Adapter<CleanOptionsBottomSheetItemAdapter.ViewHolder>
{
    private List<CleanOptionsBottomSheetItem> mItems;
    /**
     * Holders read this field at click time, so a listener passed to setListener also applies to
     * rows already on screen.
     */
    private ItemListener mListener;
    private int mCurrentCleanLevel = 0; // 0 to 3, matching the item positions

    public CleanOptionsBottomSheetItemAdapter(int currentCleanLevel, List<CleanOptionsBottomSheetItem> items, ItemListener listener)
    {
        mItems = items;
        mListener = listener;
        mCurrentCleanLevel = currentCleanLevel;
    }

    /**
     * mCurrentCleanLevel keeps its default of 0 here, so the first row is the one marked as
     * selected.
     */
    public CleanOptionsBottomSheetItemAdapter(List<CleanOptionsBottomSheetItem> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
    }

    public void setListener(ItemListener listener)
    {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Passing false leaves attaching the row to the RecyclerView, which adds it to parent
        // itself.
        View view = inflater.inflate(R.layout.clean_options_bottom_sheet_adapter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.setData(mItems.get(position));

        // Holders are recycled, so the separator is set both ways on every bind; otherwise a
        // reused last-row holder would keep GONE. For example, with 4 items only position 3 hides
        // it.
        if (position == (mItems.size()-1)) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Each case shows the status icon when the position equals the current level and keeps its
        // space (INVISIBLE) otherwise. Positions above 3 match no case and leave the icon's
        // visibility as it was.
        switch(position)
        {
            case 0:
                if (mCurrentCleanLevel == 0) {
                    holder.cleanOptionStatus.setVisibility(View.VISIBLE);
                }
                else {
                    holder.cleanOptionStatus.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (mCurrentCleanLevel == 1) {
                    holder.cleanOptionStatus.setVisibility(View.VISIBLE);
                }
                else {
                    holder.cleanOptionStatus.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                if (mCurrentCleanLevel == 2) {
                    holder.cleanOptionStatus.setVisibility(View.VISIBLE);
                }
                else {
                    holder.cleanOptionStatus.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                if (mCurrentCleanLevel == 3) {
                    holder.cleanOptionStatus.setVisibility(View.VISIBLE);
                }
                else {
                    holder.cleanOptionStatus.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    public interface ItemListener
    {
        void onItemClick(CleanOptionsBottomSheetItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView textView;
        private ImageView cleanOptionIcon;
        private CleanOptionsBottomSheetItem item;
        private ImageView cleanOptionStatus;
        private View separator;

        /**
         * Each holder registers itself as the row's click listener once, when the row is created,
         * rather than on every bind.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(this);

            cleanOptionIcon = (ImageView) itemView.findViewById(R.id.clean_option_item_icon);
            textView = (TextView) itemView.findViewById(R.id.textView);
            cleanOptionStatus = (ImageView) itemView.findViewById(R.id.clean_option_item_status);
            separator = (View) itemView.findViewById(R.id.separator);
        }

        public void setData(CleanOptionsBottomSheetItem item)
        {
            // The item is stored so that onClick reports whichever item was bound most recently to
            // this recycled row.
            this.item = item;
            textView.setText(item.getTitle());
            cleanOptionIcon.setImageDrawable(item.getCleanOptionIcon());
            cleanOptionStatus.setImageDrawable(item.getCleanOptionStatus());
        }

        @Override
        public void onClick(View v)
        {
            // With no listener set, taps are ignored.
            if (mListener != null)
            {
                mListener.onItemClick(item);
            }
        }
    }
}
