package com.adobe.libs.signature.ui.dcscribble;

import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;

/* <p>
* Contains general purpose, shared types, methods, and properties
*/

public final class DCScribbleUtils {

    /**
     * Dot radius as a fraction of pen width. Trimming adds ceil(0.65 * penWidth) per side so edge
     * dots are not clipped.
     */
    public static final float DOT_RADIUS_RATIO = 0.65f;
    public static final float MIN_PEN_WIDTH = 1.0f;
    /**
     * Pen width, baseline and padding ratios are fractions of the render height.
     */
    public static final float DEFAULT_PEN_WIDTH_RATIO = 0.018f;
    public static final float DEFAULT_BASELINE_RATIO = 0.64f;
    public static final float DEFAULT_TRIM_PADDING_RATIO = 0.06f;

    // ScribbleType
    public static enum ScribbleType {
        POLYLINE("POLYLINE"), // linear between points
        SMOOTHED("SMOOTHED");

        private final String mTypeStr;
        ScribbleType(String typeStr) {
            this.mTypeStr = typeStr;
        }

        @Override
        public String toString() {
            return mTypeStr;
        }
    }

    // SIGNATURE or INITIALS
    public static enum ScribbleIntent {
        SIGNATURE("SIGNATURE"),
        INITIALS("INITIALS");

        private final String mIntentStr;
        ScribbleIntent(String intentStr) {
            this.mIntentStr = intentStr;
        }

        @Override
        public String toString() {
            return mIntentStr;
        }
    }

    // TrimPolicy
    public static enum TrimPolicy {
        ALL,    // Trim to the bounding box of the scribble
        NONE,   // No trimming
        WIDTH,  // will only trim the width of the scribble, align position accordingly
        HEIGHT  // will only trim the height of the scribble, align position accordingly
    }

    // Scribble Point data
    public static class ScribblePoint {
        public float x;
        public float y;
        public long t;

        public ScribblePoint(float _x, float _y, long _t) {
            x = _x;
            y = _y;
            t = _t;
        }
    }

    // container for general scribble properties
    public static class ScribbleProperties {

        public ScribbleType type;
        public ScribbleIntent intent;
        /**
         * Null means no custom aspect ratio; the copy constructor keeps it null.
         */
        public Float customAspectRatio;
        public int strokeColor; // android.graphics.Color value
        public float baselineRatio;
        public float penWidthRatio;

        // default scribble properties
        public ScribbleProperties() {
            type = ScribbleType.SMOOTHED;
            intent = ScribbleIntent.SIGNATURE;
            customAspectRatio = null;
            strokeColor = Color.BLACK;
            baselineRatio = DEFAULT_BASELINE_RATIO;
            penWidthRatio = DEFAULT_PEN_WIDTH_RATIO;
        }

        /**
         * Copies field by field; a null customAspectRatio stays null rather than being boxed.
         */
        public ScribbleProperties(ScribbleProperties properties) {
            type = properties.type;
            intent = properties.intent;
            strokeColor = properties.strokeColor;
            baselineRatio = properties.baselineRatio;
            penWidthRatio = properties.penWidthRatio;

            if (properties.customAspectRatio != null){
                customAspectRatio = new Float(properties.customAspectRatio);
            }
        }
    }

    // helper function to normalize scribble data
    public static DCScribbleVectorData trimVectorData(final DCScribbleVectorData vectorData,
                                                      final TrimPolicy trimPolicy, float paddingRatio) {

        // Mutates vectorData in place and returns the same object; null input or TrimPolicy.NONE
        // comes back untouched.
        if (vectorData == null || trimPolicy == TrimPolicy.NONE) {
            return vectorData;
        }
        // Pen width and baseline are captured in pixels first because both ratios are relative to
        // render height, which is rewritten below.
        float oldHeight = vectorData.getRenderHeight();
        float oldPenWidth = vectorData.getPenWidthRatio() * oldHeight ;
        float oldBaseLine = vectorData.getBaseLineRatio() * oldHeight;

        float translateX = 0.f;
        float translateY = 0.f;

        // default padding
        if (paddingRatio < 0.f) {
            // Any negative ratio selects the default; zero gives no padding.
            paddingRatio = DEFAULT_TRIM_PADDING_RATIO;
        }

        // get the boundaries with some padding around
        RectF boundBox = getBoundaries(vectorData);
        // The margin uses at least MIN_PEN_WIDTH, so a zero pen width still leaves room around the
        // strokes.
        float penWidth = Math.max(MIN_PEN_WIDTH, oldPenWidth);

        // check for trimming in width
        if (trimPolicy == TrimPolicy.WIDTH || trimPolicy == TrimPolicy.ALL) {
            // Bounding box plus a dot-radius margin on both sides, truncated to int. Example: box
            // width 100, pen width 4 gives 100 + ceil(5.2) = 106.
            vectorData.setRenderWidth((int)(boundBox.width() +
                    Math.ceil(2 * (DOT_RADIUS_RATIO * penWidth))));
            // Shifts points so the leftmost one sits one margin in. Example: left 20, pen width 4
            // gives 20 - ceil(2.6) = 17.
            translateX = (float) (boundBox.left - Math.ceil(DOT_RADIUS_RATIO * penWidth));
        }

        // check for trimming in height
        if (trimPolicy == TrimPolicy.HEIGHT || trimPolicy == TrimPolicy.ALL) {

            vectorData.setRenderHeight((int)(boundBox.height() +
                    Math.ceil(2 * (DOT_RADIUS_RATIO * penWidth))));

            translateY = (float) (boundBox.top - Math.ceil(DOT_RADIUS_RATIO * penWidth));
        }

        // add padding
        float padding = (float) Math.ceil(paddingRatio * vectorData.getRenderHeight());
        // padding comes from the render height after any height trim and pads both axes, so
        // horizontal padding scales with height. Example: height 40, ratio 0.06 gives ceil(2.4) =
        // 3 per side.
        if (trimPolicy == TrimPolicy.WIDTH || trimPolicy == TrimPolicy.ALL) {
            vectorData.setRenderWidth(vectorData.getRenderWidth() + 2 * padding);
            translateX -= padding;
        }

        if (trimPolicy == TrimPolicy.HEIGHT || trimPolicy == TrimPolicy.ALL) {
            vectorData.setRenderHeight(vectorData.getRenderHeight() + 2 * padding);
            translateY = translateY - padding;

            // calculate new baseline ratio according to new content height
            vectorData.setBaseLineRatio((oldBaseLine - translateY) / vectorData.getRenderHeight());
            // Re-expressed against the new height so the stroke keeps its pixel thickness. Under
            // WIDTH the height is unchanged, so the old ratios stay valid.
            vectorData.setPenWidthRatio(oldPenWidth / vectorData.getRenderHeight());
        }

        // apply offsets to coordinates
        ArrayList<ArrayList<ScribblePoint>> points = vectorData.getSequences();
        // Points are shifted in place, so any other holder of these ScribblePoint objects sees the
        // change. Null sequences are skipped.
        int sequenceCount = points.size();
        // iterate over all sequences (lines)
        for (int sequenceIndex = 0; sequenceIndex < sequenceCount; ++sequenceIndex) {

            ArrayList<ScribblePoint> sequence = points.get(sequenceIndex);
            if (sequence != null) {
                int sequencePointCount = sequence.size();

                for (int pointIndex = 0; pointIndex < sequencePointCount; ++pointIndex) {
                    ScribblePoint currentPoint = sequence.get(pointIndex);
                    currentPoint.x = currentPoint.x - translateX;
                    currentPoint.y = currentPoint.y - translateY;
                }
            }
        }
        return vectorData;
    }


    // helper function to determine boundaries of the existing stroke data

    public static RectF getBoundaries(DCScribbleVectorData vectorData) {
        // initialize bounds
        float w = vectorData.getRenderWidth();
        float h = vectorData.getRenderHeight();

        // Bounds start inverted so the first point replaces them. With no points the result is
        // inverted too (left w, right -1), giving a negative width.
        float maxX = -1;
        float maxY = -1;
        float minX = w;
        float minY = h;

        // get all point sequences
        ArrayList<ArrayList<ScribblePoint>> points = vectorData.getSequences();
        int sequenceCount = points.size();

        // iterate over all sequences (lines)
        for (int sequenceIndex = 0; sequenceIndex < sequenceCount; ++sequenceIndex) {

            ArrayList<ScribblePoint> sequence = points.get(sequenceIndex);

            if (sequence != null) {
                int sequencePointCount = sequence.size();

                for (int pointIndex = 0; pointIndex < sequencePointCount; ++pointIndex) {
                    ScribblePoint currentPoint = sequence.get(pointIndex);

                    maxX = Math.max(maxX, currentPoint.x);
                    maxY = Math.max(maxY, currentPoint.y);
                    minX = Math.min(minX, currentPoint.x);
                    minY = Math.min(minY, currentPoint.y);
                }
            }
        }

        return new RectF(minX, minY, maxX, maxY);
    }


}
