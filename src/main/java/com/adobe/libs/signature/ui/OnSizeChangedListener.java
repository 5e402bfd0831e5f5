package com.adobe.libs.signature.ui;

/**
 * Interface definition for a callback to be invoked when the size of view group changes.
 */
interface OnSizeChangedListener {

    /**
     * Callback which gets called when size of view group changes.
     */
    public void onSizeChanged();
}
