/*
 * Holds the pages in display order as ConcreteData entries, each pairing a Page with a fixed id
 * and a thumbnail bitmap that starts null and is filled in later. Entries are built once from a
 * page list, read by index, and reordered in place by moveItem.
 */
package com.adobe.dcmscan;

import android.graphics.Bitmap;

import com.adobe.dcmscan.document.Page;

import java.util.ArrayList;

public class ReorderDataProvider {

    /**
     * getData returns this list itself, not a copy, so changes made through it show in getCount
     * and getItem.
     */
    private ArrayList<ConcreteData> mData = new ArrayList<>();

    public ArrayList<ConcreteData> getData(){
        return mData;
    }

    public static final class ConcreteData {
        private Bitmap mBitmap;
        private final long mId;
        private Page mPage;

        ConcreteData(long id, Page page) {
            mId = id;
            mPage = page;
            mBitmap = null;
        }

        public long getId() {
            return mId;
        }

        public Page getPage() {
            return mPage;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.mBitmap = bitmap;
        }
    }

    public ReorderDataProvider(ArrayList<Page> documentPages) {
        for (int i = 0; i < documentPages.size(); i++) {
            // Ids are 0 to n-1 in the order the pages arrive, and moveItem never changes them.
            final long id = mData.size();
            final ConcreteData item = new ConcreteData(id, documentPages.get(i));
            mData.add(item);
        }
    }

    public int getCount() {
        return mData.size();
    }

    public ConcreteData getItem(int index) {
        // Out-of-range indexes, including any index on an empty list, throw
        // IndexOutOfBoundsException.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // Remove then insert. Example: A,B,C,D moving 0 to 2 becomes B,C,D and then B,C,A,D, which
        // is the order notifyItemMoved expects.
        final ConcreteData item = mData.remove(fromPosition);

        mData.add(toPosition, item);
    }
}
