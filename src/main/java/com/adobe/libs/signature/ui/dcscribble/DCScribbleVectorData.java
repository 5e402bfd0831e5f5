/*
 * Holds one scribble: a private copy of its properties, the render width and height that the
 * points are measured in, and the point sequences. The first constructor copies the properties but
 * keeps the caller's sequence list itself. The copy constructor and setSequences deep-copy every
 * point through _createCopy. The getters hand out the live properties object and sequence list, so
 * DCScribbleUtils.trimVectorData can shift points and rewrite the size, baseline and pen-width
 * ratios in place.
 */
package com.adobe.libs.signature.ui.dcscribble;

import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribbleIntent;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribblePoint;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribbleProperties;

import java.util.ArrayList;

// Container for scribble properties, render size and point sequences
public class DCScribbleVectorData {

    private ScribbleProperties _scribbleProperties;
    private float _renderWidth;
    private float _renderHeight;
    private ArrayList<ArrayList<ScribblePoint>> _pointData;

    public DCScribbleVectorData(final ScribbleProperties properties, float _parentContextWidth,
                                float _parentContextHeight, ArrayList<ArrayList<ScribblePoint>> sequenceSets) {
        // Copied so that setters here never change the caller's properties object.
        _scribbleProperties = new ScribbleProperties(properties);
        _renderWidth = _parentContextWidth;
        _renderHeight = _parentContextHeight;
        // Stored by reference, so changes the caller makes to these lists or points show up here.
        _pointData = sequenceSets;
    }

    public DCScribbleVectorData(DCScribbleVectorData vector) {
        _scribbleProperties = new ScribbleProperties(vector.getScribbleProperties());
        _renderWidth = vector.getRenderWidth();
        _renderHeight = vector.getRenderHeight();
        // Deep copy, so the new object shares no lists or points with vector.
        _pointData = this._createCopy(vector.getSequences());
    }

    // stores a deep copy of the given sequences
    public void setSequences(ArrayList<ArrayList<ScribblePoint>> sequences) {
        _pointData = this._createCopy(sequences);
    }

    public void setIntent(ScribbleIntent intent) {
        _scribbleProperties.intent = intent;
    }

    public void setPenWidthRatio(float penWidthRatio){
        _scribbleProperties.penWidthRatio = penWidthRatio;
    }

    /**
     * Pen width and baseline are ratios of render height; trimVectorData multiplies them by
     * getRenderHeight to get pixel values.
     */
    public float getPenWidthRatio() {
        return _scribbleProperties.penWidthRatio;
    }

    public void setPenColor(int penColor) {
        _scribbleProperties.strokeColor = penColor;
    }

    /**
     * Returns the internal object, so edits made through it change this data.
     */
    final public ScribbleProperties getScribbleProperties() {
        return _scribbleProperties;
    }

    // getter for renderWidth
    public float getRenderWidth() {
        return _renderWidth;
    }

    // setter for renderWidth
    public void setRenderWidth (float renderWidth) {
        _renderWidth = renderWidth;
    }

    // getter for renderHeight
    public float getRenderHeight() {
        return _renderHeight;
    }

    // setter for renderHeight
    public void setRenderHeight(float renderHeight) {
        _renderHeight = renderHeight;
    }

    public float getBaseLineRatio()
    {
        return _scribbleProperties.baselineRatio;
    }

    public void setBaseLineRatio(float baselineRatio)
    {
        _scribbleProperties.baselineRatio = baselineRatio;
    }

    public ArrayList<ArrayList<ScribblePoint>> getSequences() {
        // Returns the live list, not a copy; trimVectorData edits its points in place.
        return _pointData;
    }

    // private method to create a copy of the sequences[][] for the constructor/ mutator deep copy
    private ArrayList<ArrayList<ScribblePoint>> _createCopy(ArrayList<ArrayList<ScribblePoint>> strokes) {
        ArrayList<ArrayList<ScribblePoint>> sequences = new ArrayList<ArrayList<ScribblePoint>>();
        // strokes and each inner list must be non-null because size() is called on them. An empty
        // strokes list yields an empty copy.
        int strokeLen = strokes.size();

        for (int sequenceIndex = 0; sequenceIndex < strokeLen; sequenceIndex++) {
            sequences.add(new ArrayList<ScribblePoint>());
            int sequenceLen = strokes.get(sequenceIndex).size();

            for (int pointIndex = 0; pointIndex < sequenceLen; pointIndex++) {
                ScribblePoint curPoint = strokes.get(sequenceIndex).get(pointIndex);
                // A new point carrying x, y and timestamp t, so edits to the copy never reach the
                // source points.
                ScribblePoint newPoint = new ScribblePoint(curPoint.x, curPoint.y, curPoint.t);
                sequences.get(sequenceIndex).add(newPoint);
            }
        }
        return sequences;
    }
}
