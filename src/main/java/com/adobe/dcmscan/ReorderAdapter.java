/*
 * Feeds a draggable RecyclerView grid of page thumbnails from a ReorderDataProvider and writes
 * drag moves back to it. onBindViewHolder shows an item's cached bitmap, or starts an async render
 * through getReorderThumbnailImage, whose callback fits the result to the item width in
 * setThumbnailandPageNumber and caches it on the item. The drag library's state flags pick each
 * item's border colour. onMoveItem reorders the provider and notifies the RecyclerView, and
 * mItemMoved records that a drag became active so callers can read it through isItemMoved.
 */
package com.adobe.dcmscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.ScanLog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class ReorderAdapter
        extends RecyclerView.Adapter<ReorderAdapter.PageViewHolder>
        implements DraggableItemAdapter<ReorderAdapter.PageViewHolder> {

    private static final String TAG = "MyDraggableItemAdapter";

    /**
     * May be null; getItemCount then reports zero items, getItemId returns -1 and binding does
     * nothing.
     */
    private ReorderDataProvider mProvider;
    private Context mContext;
    /**
     * Bound for both the width and the height of a thumbnail, in the same units as bitmap
     * dimensions.
     */
    private int mReorderItemContainerWidth;
    /**
     * Set to true in onBindViewHolder when an item is bound in the active drag state; only
     * setItemMoved clears it.
     */
    private boolean mItemMoved = false;

    /**
     * Looks up each child view once per inflated item; extending AbstractDraggableItemViewHolder
     * gives getDragStateFlags, which onBindViewHolder reads.
     */
    public static class PageViewHolder extends AbstractDraggableItemViewHolder {
        public FrameLayout mContainer;
        public FrameLayout mImageBorder;
        public ImageView mImageView;
        public TextView mPageNumber;
        public ProgressBar mProgressBar;

        public PageViewHolder(View v) {
            super(v);
            mContainer = (FrameLayout) v.findViewById(R.id.container);
            mImageBorder = (FrameLayout) v.findViewById(R.id.border);
            mImageView = (ImageView) v.findViewById(R.id.reorderThumbnail);
            mPageNumber = (TextView) v.findViewById(R.id.pageNumber);
            mProgressBar = (ProgressBar) v.findViewById(R.id.image_review_progressBar);
        }
    }

    public ReorderAdapter(Context context, ReorderDataProvider dataProvider, int reorderItemContainerWidth) {
        mProvider = dataProvider;
        mContext = context;
        mReorderItemContainerWidth = reorderItemContainerWidth;
        // Stable ids let the RecyclerView and the drag library follow an item across moves; ids
        // come from ConcreteData and stay with their item when it moves.
        setHasStableIds(true);
    }

    public boolean isItemMoved() {
        return mItemMoved;
    }

    public void setItemMoved(boolean isItemMoved) {
        this.mItemMoved = isItemMoved;
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position throws from getItem rather than returning -1.
        return (mProvider != null) ? mProvider.getItem(position).getId() : -1;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View itemView = inflater.inflate(R.layout.reorder_list_grid_item, parent, false);
        return new PageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        final ReorderDataProvider.ConcreteData item = mProvider != null ? mProvider.getItem(position) : null;

        if (item != null) {
            // The tag records which item this recycled view now shows; the async callback compares
            // against it so that a late bitmap for an earlier item is dropped.
            holder.mImageView.setTag(item);
            // No cached thumbnail yet: show the spinner and render asynchronously. Otherwise show
            // the cached bitmap straight away.
            if (item.getBitmap() == null) {
                getReorderThumbnailImage(item, holder.mImageView, holder.mPageNumber, holder.mProgressBar, position);
            } else {
                holder.mImageView.setImageBitmap(item.getBitmap());
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mPageNumber.setVisibility(View.VISIBLE);
                // Page numbers are one-based, so position 0 shows "1".
                holder.mPageNumber.setText(Integer.toString(position + 1));
            }

            // set background resource (target view ID: border)
            final int dragState = holder.getDragStateFlags();

            // The border is repainted only when the drag library marks the state as updated;
            // otherwise the current background is kept.
            if (((dragState & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0)) {
                int bgResId;

                // Active means this item is the one being lifted: its number is hidden and the
                // adapter records that a drag took place, even if it ends where it began.
                if ((dragState & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.color.bg_item_dragging_active_state;
                    holder.mPageNumber.setVisibility(View.INVISIBLE);
                    mItemMoved = true;
                    if (holder.mContainer.getForeground() != null) {
                        // Clears the container foreground's state flags so the lifted item drops
                        // whatever state drawable it showed when touched.
                        holder.mContainer.getForeground().setState(new int[]{});
                    }
                } else if ((dragState & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0) {
                    // Another drag is in progress but this item is not the one being moved.
                    bgResId = R.color.bg_item_dragging_state;
                    holder.mPageNumber.setVisibility(View.VISIBLE);
                } else {
                    bgResId = R.color.bg_item_normal_state;
                    holder.mPageNumber.setVisibility(View.VISIBLE);
                }

                holder.mImageBorder.setBackgroundResource(bgResId);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mProvider != null) ? mProvider.getCount() : 0;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        ScanLog.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // Dropping onto the same slot changes nothing, so no notify is sent.
        if (fromPosition == toPosition) {
            return;
        }

        if (mProvider != null) {
            mProvider.moveItem(fromPosition, toPosition);
            // The notify comes after the provider has moved the item, so positions the
            // RecyclerView asks for next already match the data.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanStartDrag(PageViewHolder holder, int position, int x, int y) {
        // Any item can be dragged from any touch point.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(PageViewHolder holder, int position) {
        // Returning no range object leaves the drag target limits to the drag library.
        return null;
    }

    private interface Draggable {
    }

    /**
     * Puts the views into the loading look, then asks the page for its processed screen-resolution
     * bitmap. The rotation is read before the request and passed on with the item and position
     * captured at call time.
     */
    private void getReorderThumbnailImage(final ReorderDataProvider.ConcreteData item, final ImageView imageView, final TextView textView, final ProgressBar progressBar, final int position) {
        final Page page = item.getPage();
        final int rotation = page.getRotation();

        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.INVISIBLE);

        page.getProcessedScreenResBitmapAsync(mContext, null, new Page.IProcessingCompleted() {
            @Override
            public void onProcessingCompleted(Bitmap bitmap) {
                // A null result leaves the spinner showing. The tag test skips views that were
                // rebound to another item while rendering ran.
                if (bitmap != null && imageView.getTag() == item) {
                    setThumbnailandPageNumber(rotation, bitmap, imageView, textView, progressBar, position, item);
                }
            }
        });
    }

    /**
     * Rotates, fits the bitmap inside a square of side mReorderItemContainerWidth keeping its
     * aspect ratio, shows it with the page number and caches it on the item.
     */
    private void setThumbnailandPageNumber(int rotation, Bitmap bitmap, ImageView imageView, TextView textView, ProgressBar progressBar, int position, ReorderDataProvider.ConcreteData item) {
        if (rotation != 0) {
            // Rotating first makes the ratios below use the rotated width and height.
            bitmap = Helper.rotateBitmap(bitmap, rotation);
        }

        // A null or empty bitmap skips scaling, which also avoids dividing by zero.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            float heightRatio = (((float) mReorderItemContainerWidth)/((float) bitmap.getHeight()));
            float widthRatio = (((float) mReorderItemContainerWidth)/((float) bitmap.getWidth()));

            // The smaller ratio makes the longer side fill the width. Example: width 300 and a
            // 600x800 bitmap give ratios 0.375 and 0.5, so 0.375 is used and the result is
            // 225x300.
            float ratio = Math.min(heightRatio, widthRatio);
            // The final false turns off filtering while scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * ratio),
                    (int)(bitmap.getHeight() * ratio), false);
        }

        imageView.setImageBitmap(bitmap);
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // Caching the bitmap lets later binds of this item skip the async render.
        item.setBitmap(bitmap);

        // The position comes from the request, so after a move this number can be stale until the
        // item is bound again.
        textView.setText(Integer.toString(position + 1));
        textView.setVisibility(View.VISIBLE);
    }
}
