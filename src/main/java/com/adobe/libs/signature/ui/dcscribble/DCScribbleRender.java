/*
 * A DCScribbleCapture built from existing vector data for display only. It exposes the parent's
 * aspect ratio and refuses to hand its data out for sync.
 */
package com.adobe.libs.signature.ui.dcscribble;

import android.content.Context;

public class DCScribbleRender extends DCScribbleCapture {

    public DCScribbleRender(Context parentContext,
                     DCScribbleVectorData vectorData,
                     int strokeColor,
                     int viewRotationInScreenSpace) {
        super(parentContext, vectorData, strokeColor, viewRotationInScreenSpace);
    }

    void getVectorDataAspectRatio() {
        if (isEmpty()) {
            throw new RuntimeException("An empty signature has undefined aspect ratio");
        }
        throw new UnsupportedOperationException("TODO: Implement (line 62 onwards in dc-scribble-render.js)");
    }

    public float getCustomAspectRatio() {
        return super.getAspectRatio();
    }

    @Override
    public DCScribbleVectorData getVectorDataForSync() {
        // Always throws, so a render instance can never serve as a source of vector data for sync.
        throw new UnsupportedOperationException("Do not attempt to sync data from DCScribbleRender");
    }
}
