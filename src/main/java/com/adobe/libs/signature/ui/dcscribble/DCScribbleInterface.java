package com.adobe.libs.signature.ui.dcscribble;

/**
 * Results are read as index 0 for width and index 1 for height.
 */
public interface DCScribbleInterface {
    /**
     * @param requestedWidth requested width
     * @param requestedHeight requested height
     * @return an array of (width, height)
     */
    int[] onMeasure(int requestedWidth, int requestedHeight);
}
