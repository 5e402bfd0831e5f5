/*
 * Holds an icon, a title and a status drawable for one entry of a clean-options bottom sheet,
 * exposed through getters only.
 */
package com.adobe.dcmscan;

import android.graphics.drawable.Drawable;

public class CleanOptionsBottomSheetItem {

    private String mTitle;
    private Drawable mCleanOptionIcon;
    private Drawable mCleanOptionStatus;

    /**
     * Stores the given references as they are; null values are kept and returned unchanged.
     */
    public CleanOptionsBottomSheetItem(Drawable cleanOptionIcon, String title, Drawable cleanOptionStatus) {
        this.mCleanOptionIcon = cleanOptionIcon;
        this.mTitle = title;
        this.mCleanOptionStatus = cleanOptionStatus;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getCleanOptionIcon() {
        return mCleanOptionIcon;
    }

    public Drawable getCleanOptionStatus() {
        return mCleanOptionStatus;
    }

}
