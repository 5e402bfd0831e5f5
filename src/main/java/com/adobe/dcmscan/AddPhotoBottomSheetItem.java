package com.adobe.dcmscan;

/**
 * Simple class representing an item in the add photo bottom sheet.
 */
public class AddPhotoBottomSheetItem {

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private String mTitle;

    public AddPhotoBottomSheetItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
