package com.adobe.libs.signature.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Interface definition for a callbacks to be invoked when the image is being processed in
 * Background. Typically this will be done by SGProcessImageAsyncTask.
 */
interface ProcessImageHandler {

    /**
     * Shows the progress dialog while the image processing is in Progress.
     */
    void showProgress();

    /**
     * Dismisses the progress dialog once the Image Processing is done.
     */
    void dismissProgress();

    /**
     * Receives a callback with the processed image. Returns the new image without the background.
     *
     * @param processedImage {@link android.graphics.Bitmap} without the background.
     */
    void onImageProcessed(Bitmap processedImage);

    /**
     * Receives the bounding box coordinates of the signature found in the processed image.
     *
     * @param boundingRect {@link android.graphics.Rect} The Bounding box co-ordinates of the
     *                    signature in the processed image.
     * @param processedImageWidth Width of the processed image.
     */
    void onBoundingBoxCalculated(Rect boundingRect, int processedImageWidth);
}
