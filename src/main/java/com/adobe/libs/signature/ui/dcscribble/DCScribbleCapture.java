/*
 * Records finger scribbles as timed point sequences and draws them onto an offscreen bitmap, or
 * replays stored vector data onto that bitmap or into a string of PDF path commands. Touch events
 * go through _touch_start, _touch_move and _touch_up, which record points in _pointData and call
 * the same stroke routines that replay uses. _initStroke resets per-stroke state. _doStroke then
 * draws smoothed cubic segments, _doStrokePolyline draws straight ones, and _handleDot draws
 * single-point strokes. _generatePDF picks the output for all of these, and the view output needs
 * the canvas that onSizeChanged creates. Sizes are kept unrotated, and rotation is applied only
 * when the bitmap is drawn.
 */
package com.adobe.libs.signature.ui.dcscribble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribbleIntent;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribblePoint;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribbleProperties;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.TrimPolicy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * View for scribble capture. Renders to a bitmap that can be drawn into a canvas.
 * This view also supports generating a PDF stream for the scribble.
 */

public class DCScribbleCapture extends View
{
    /**
     * One inner list of points per stroke, in view coordinates; render replaces it with the
     * sequences of the data it draws, so later touch strokes are appended to those.
     */
    private ArrayList<ArrayList<ScribblePoint>> _pointData;
	/**
	 * Set only by the display constructor; when it has sequences, getVectorData and onSizeChanged
	 * start from it instead of _pointData, so each re-render scales from its own render size.
	 */
	private DCScribbleVectorData _originalVectorData;
    private Paint _paint;
    private Bitmap _bitmap;
    private Canvas _canvas;
    private Path _path;
    /**
     * Text of a PDF content stream; each dot or stroke segment appends a line width, a move, a
     * line or curve, and a stroke operator.
     */
    private StringBuilder _pdfStreamBuilder;
    /**
     * When true, the stroke routines append to _pdfStreamBuilder and do not draw on _canvas.
     */
    private boolean _generatePDF;
    private DCScribbleInterface _scribbleInterface;
    /**
     * Set by the display and fixed-size constructors; onTouchEvent then returns false and records
     * nothing.
     */
    private boolean _touchDisabled;
    /**
     * Degrees, normalized by the display constructor to 0 through 359; 90 and 270 swap width and
     * height in setUnrotatedScribbleSize.
     */
    private int _viewRotationInScreenSpace;
    /**
     * Path tracing fields to store stroke raw points
     */
    private long _startTime;
    /**
     * True between touch-down and touch-up or cancel; move and up events outside that window are
     * ignored.
     */
    private boolean _trackingActive;
    /**
     * Becomes true when a stroke gets a second point that differs from its first; touch-up then
     * finishes a curve instead of drawing a dot.
     */
    private boolean _didDrawStroke;
    /**
     * Last raw point passed to _doStroke; when the next point repeats it, smoothing is skipped.
     */
    private ScribblePoint _previousPoint;


    /**
     * Unrotated scribble size
     */
    private int _width;
    /**
     * Besides sizing the bitmap, _height scales the pen width and is the base for flipping y in
     * PDF output.
     */
    private int _height;

    /**
     * Scribble drawing state
     */
    private ArrayList<ScribblePoint> _touchHistory;
    /**
     * Where the last drawn segment ended; the next segment starts here so the pieces of a stroke
     * join.
     */
    private ScribblePoint _previousPathEnd;
    /**
     * Velocity carried from one smoothing step to the next; reset to zero at each stroke start.
     */
    private PointF _dynaDrawVelocity;
    private ScribbleProperties _properties;

    /**
     * Smoothing parameters
     */
    private static final float DD_SMOOTHING_SPRING_CONSTANT = 0.6f;
    private static final float DD_SMOOTHING_DAMPING = 0.4f;

    /**
     * US formatting keeps '.' as the decimal separator; locales that write commas would produce
     * numbers PDF syntax does not read.
     */
    private static final Locale K_PDF_STREAM_LOCALE = Locale.US;

    /**
     * Width-to-height ratios used when no measured ratio exists; only SIGNATURE and INITIALS have
     * entries, so a lookup for any other intent or null yields null.
     */
    private static final Map<ScribbleIntent, Float> _defaultAspectRatios;
    static
    {
        _defaultAspectRatios = new EnumMap<ScribbleIntent, Float>(ScribbleIntent.class);
        _defaultAspectRatios.put(ScribbleIntent.SIGNATURE, 4.233f);
        _defaultAspectRatios.put(ScribbleIntent.INITIALS, 1.1667f);
    }

    /**
     * Constructor used when inflating from a layout; tracks user scribbles.
     */
    public DCScribbleCapture(final Context context, final AttributeSet attrib)
    {
        // No size is known yet; _width and _height stay 0 until onSizeChanged runs.
        super(context, attrib);
        ScribbleProperties properties = new ScribbleProperties();
        _initialize(properties);
        _clearScribble();
    }

    /**
     * Constructor to display existing scribble vector data
     *
     * @param context                  Context to render the view in
     * @param vectorData               Vector data of scribble
     * @param strokeColor              Stroke color to use
     * @param viewRotationInScreenSpace Show the stroke data in view rotated in specific angle
     */
    public DCScribbleCapture(final Context context, DCScribbleVectorData vectorData, int strokeColor, int viewRotationInScreenSpace)
    {
        super(context);

        // Works on a new properties object built from the data's properties, then overrides only
        // the stroke color.
        ScribbleProperties properties = new ScribbleProperties(vectorData.getScribbleProperties());
        properties.strokeColor = strokeColor;

        _initialize(properties);
        _clearScribble();
        _disableTouch();

        // Stored as a new object built from the argument; getVectorData returns it, and
        // onSizeChanged re-renders it at every new size.
        _originalVectorData = new DCScribbleVectorData(vectorData);
        //normalize
        viewRotationInScreenSpace = viewRotationInScreenSpace % 360;
        if (viewRotationInScreenSpace < 0)
        {
            viewRotationInScreenSpace += 360;
        }
        _viewRotationInScreenSpace = viewRotationInScreenSpace;

    }

    /**
     * Constructor to render scribbles at a fixed size
     *
     * @param context     Context to render the view in
     * @param width       Width in px
     * @param height      Height in px
     * @param properties  Scribble properties
     */
    public DCScribbleCapture(final Context context, ScribbleProperties properties, int width, int height)
    {
        super(context);

        _initialize(properties);
        _clearScribble();
        // Rotation is still 0 here, so width and height are stored as given; no bitmap or canvas
        // is created, so drawing needs PDF mode.
        setUnrotatedScribbleSize(width, height);
        _disableTouch();
    }

    /**
     * Rebuilds the paint from the properties; setStrokeColor and resetScribble call it again to
     * apply a new color. Round joins and caps keep the short segments of one stroke looking
     * continuous.
     */
    private void _initialize(ScribbleProperties properties)
    {
        _properties = properties;

        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setDither(true);
        _paint.setColor(properties.strokeColor);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Drops recorded points and all stroke and smoothing state and restarts the PDF stream; bitmap
     * pixels are not touched, so resetScribble clears them separately.
     */
    private void _clearScribble()
    {
        _path = new Path();
        _pointData = new ArrayList<ArrayList<ScribblePoint>>();
        if (_touchHistory == null)
        {
            _touchHistory = new ArrayList<ScribblePoint>(3);
        }
        else
        {
            _touchHistory.clear();
        }
        // Null placeholders give the list three slots, because _initStroke and _doStroke write
        // with set(), which throws on a shorter list.
        _touchHistory.add(0, null);
        _touchHistory.add(1, null);
        _touchHistory.add(2, null);

        _startTime = -1;
        _trackingActive = false;
        _didDrawStroke = false;

        _previousPoint = new ScribblePoint(0, 0, 0);
        _previousPathEnd = new ScribblePoint(0, 0, 0);
        _dynaDrawVelocity = new PointF(0, 0);

        // J and j with operand 1 set round line caps and round line joins for everything that
        // follows.
        _pdfStreamBuilder = new StringBuilder("1 J 1 j");
        invalidate();
    }

    /**
     * Clears the bitmap, returns the stroke color to the default while keeping the other
     * properties, and discards all points.
     */
    public void resetScribble()
    {
        if (_canvas != null)
        {
            _drawTransparent(_canvas);
        }

        ScribbleProperties defaultProperties = new ScribbleProperties();
        _properties.strokeColor = defaultProperties.strokeColor;

        _initialize(_properties);
        _clearScribble();
    }

    /**
     * Check if the scribble is empty
     *
     * @return true if scribble is empty
     */
    public boolean isEmpty()
    {
        return _pointData.isEmpty();
    }

    /**
     * Pen width scales with the unrotated height and is at least 1 px: a ratio of 0.02 gives 4 px
     * at height 200, while at height 30 it gives 0.6, which is raised to 1.
     */
    private float _getPenWidth()
    {
        return Math.max(1.0f, _properties.penWidthRatio * _height);
    }

    /**
     * Get the PDF stream for the signature data.
     *
     * @param context Context Application context used for creating the view
     * @param data    Scribble vector data
     * @return PDF stream data containing the path commands, width and height
     */
    public static DCScribblePDFStreamData getPDFStreamData(final Context context, DCScribbleVectorData data)
    {
        // Builds a throwaway instance at the data's render size, truncated to whole pixels; with
        // whole-number sizes the resize factors in render are 1 and the points are left unchanged.
        ScribbleProperties properties = new ScribbleProperties();

        int width = (int) data.getRenderWidth();
        int height = (int) data.getRenderHeight();

        DCScribbleCapture scribble = new DCScribbleCapture(context, properties, width, height);
        // A null intent has no default ratio, so getAspectRatio on this instance returns null.
        scribble.setIntent(null);
        // PDF mode makes every stroke append to the stream, so the missing canvas is never used.
        scribble.setGeneratePDF(true);
        scribble.render(data);

        DCScribblePDFStreamData streamData = new DCScribblePDFStreamData();
        streamData.pdfStream = scribble.getPDFStream();
        streamData.width = width;
        streamData.height = height;

        return streamData;
    }

    /**
     * Get the image data for the current scribble.
     *
     * @return Bitmap of the scribble image
     */
    private Bitmap _getImageData(final Context context, TrimPolicy trimPolicy, float padding, int maxPixels , int maxValue)
    {
        throw new UnsupportedOperationException("_getImageData() not implemented yet as it isn't being used in any workflow");
    }

    /**
     * Get the PDF path commands for the signature data, including saved paths
     *
     * @return The vector path commands
     */
    public String getPDFStream()
    {
        // Holds commands appended since the last clear; render clears first, so after render it
        // holds only that data's commands.
        return _pdfStreamBuilder.toString();
    }

    private boolean _hasVectorDataPoints(DCScribbleVectorData data)
    {
        // True for at least one sequence, even if every sequence is empty.
        return !data.getSequences().isEmpty();
    }

    /**
     * Get the vector signature data, trimmed according to trimPolicy and padding ratio value
     *
     * @param policy  Trim policy to use
     * @param padding Padding amount
     * @return The vector data
     */
    public DCScribbleVectorData getVectorData(TrimPolicy policy, float padding)
    {
        ArrayList<ArrayList<ScribblePoint>> vectorPoints = new ArrayList<ArrayList<ScribblePoint>>(0);

        // Starts with no sequences and labels the data with the current unrotated size, the space
        // the points were recorded or rendered in.
        DCScribbleVectorData vectorData = new DCScribbleVectorData(_properties, _width, _height, vectorPoints);
		
		// Display-mode data takes precedence; its own render size is kept because its points have
		// not been scaled.
		if (_originalVectorData != null && !_originalVectorData.getSequences().isEmpty())
		{
			DCScribbleVectorData originalCopy = new DCScribbleVectorData(_originalVectorData);
			vectorData.setSequences(originalCopy.getSequences());
			vectorData.setRenderWidth(originalCopy.getRenderWidth());
			vectorData.setRenderHeight(originalCopy.getRenderHeight());
		}
        else if (!_pointData.isEmpty())
        {
            vectorData.setSequences(_pointData);
        }
        
        // Any policy other than NONE goes to DCScribbleUtils, which returns the trimmed data used
        // as the result.
        if (policy != TrimPolicy.NONE)
        {
            vectorData = DCScribbleUtils.trimVectorData(vectorData, policy, padding);
        }
        return vectorData;
    }


    /**
     * Uses the default aspect ratio of the intent to fit the signature into a box of that ratio:
     * either the render width is widened, or the render height is increased and the points are
     * shifted down by a fixed share of the added height.
     */
    private static final float K_SIGNATURE_CENTERING_RATIO = 0.64f;

    /**
     * Requires an intent with a default ratio, because the lookup result is unboxed to a float.
     */
    public DCScribbleVectorData getVectorDataForSync()
    {
        float intentAspectRatio = _defaultAspectRatios.get(_properties.intent);
        float aspectRatioDiff;

        DCScribbleVectorData vectorData = getVectorData(TrimPolicy.NONE, 0.00f);
        // Adjusts only when there are points and a measured ratio exists; onSizeChanged sets that
        // ratio for any nonzero size.
        if (_hasVectorDataPoints(vectorData) && _properties.customAspectRatio != null)
        {
            // A wider default ratio only widens the render box, leaving points untouched and the
            // extra space on the right: height 100 with 4.233 gives width 423.3.
            if (intentAspectRatio > _properties.customAspectRatio)
            {
                vectorData.setRenderWidth(vectorData.getRenderHeight() * intentAspectRatio);
            }
            else
            {
                float oldHeight = vectorData.getRenderHeight();
                // Height becomes ceil(width / ratio): width 500 with 4.233 gives 118.12, rounded
                // up to 119; from an old height of 100 the difference is 19 and the offset is
                // 12.16.
                float newHeight = (float) Math.ceil(vectorData.getRenderWidth() / intentAspectRatio);
                aspectRatioDiff = newHeight - oldHeight;

                float centeringOffset = aspectRatioDiff * K_SIGNATURE_CENTERING_RATIO;

                ArrayList<ArrayList<ScribblePoint>> sequences = vectorData.getSequences();
                for (int s = 0, sizeOfSequences = sequences.size(); s < sizeOfSequences; ++s)
                {
                    for (int j = 0, sizeOfPoints = sequences.get(s).size(); j < sizeOfPoints; ++j)
                    {
                        ScribblePoint point = sequences.get(s).get(j);
                        // Moves every point in place by the same offset, so only the vertical
                        // position changes.
                        point.y = point.y + centeringOffset;
                    }
                }

                //resize the stroke width to match the new height
                Float penWidthRatio = vectorData.getScribbleProperties().penWidthRatio;
                if (penWidthRatio != null && oldHeight != newHeight)
                {
                    float penWidth = (penWidthRatio * oldHeight);
                    penWidthRatio = penWidth / newHeight;
                    vectorData.setPenWidthRatio(penWidthRatio);
                }
                
                vectorData.setRenderHeight(newHeight);
            }
        }

        return vectorData;
    }


    /**
     * Render the specified vector data to a view and optionally generate a PDF stream
     *
     * @param data Vector data to render
     */
    public void render(DCScribbleVectorData data)
    {
         // The data points have to be resized in the coordinate system of the view they are going to rendered in.
        if (_hasVectorDataPoints(data))
        {
            // Scales the points in place into this view's unrotated size before drawing; the
            // data's render size becomes _width by _height.
            _resizeVectorData(data, _width, _height);
        }

        // Clears stroke state and the PDF stream but not bitmap pixels, so drawing lands on top of
        // whatever the bitmap already holds.
        _clearScribble();

        ScribbleProperties props = data.getScribbleProperties();

        // The rendered sequences become the current points, so getVectorData returns them and new
        // touch strokes extend them.
        _pointData = data.getSequences();
        // Only type, pen width ratio and stroke color come from the data; intent and the measured
        // ratio keep their current values.
        _properties.type = props.type;
        _properties.penWidthRatio = props.penWidthRatio;
        _properties.strokeColor = props.strokeColor;

        // Any type other than POLYLINE or SMOOTHED throws UnsupportedOperationException.
        switch (_properties.type)
        {
            case POLYLINE:
                _renderPolyline(data);
                break;
            case SMOOTHED:
                _renderSmoothed(data);
                break;
            default:
                throw new UnsupportedOperationException("Unavailable rendering support for signature type");
        }
    }

    /**
     * Per sequence: one point becomes a dot, and longer sequences become straight segments between
     * consecutive points; null and empty sequences are skipped.
     */
    private void _renderPolyline(DCScribbleVectorData data)
    {
        if (!_hasVectorDataPoints(data))
        {
            return;
        }

        ArrayList<ArrayList<ScribblePoint>> sequences = data.getSequences();
        for (int s = 0, sizeOfSequences = sequences.size(); s < sizeOfSequences; s++)
        {
            ArrayList<ScribblePoint> sequence = sequences.get(s);

            if (sequence != null)
            {
                int sequenceSize = sequence.size();
                if (sequenceSize == 1)
                {
                    _handleDot(sequence.get(0));
                }
                else if (sequenceSize > 1)
                {
                    for (int j = 0; j < sequenceSize; j++)
                    {
                        ScribblePoint curPoint = sequence.get(j);

                        if (j == 0)
                        {
                            _initStroke(curPoint);
                        }
                        else
                        {
                            _doStrokePolyline(curPoint);
                        }

                    }
                }
            }

        }
    }

    /**
     * Replays each sequence through the same start, stroke and finish calls that live touch input
     * uses, so a replayed scribble matches the one drawn on screen.
     */
    private void _renderSmoothed(DCScribbleVectorData data)
    {
        if (!_hasVectorDataPoints(data))
        {
            return;
        }

        ArrayList<ArrayList<ScribblePoint>> sequences = data.getSequences();
        for (int s = 0, sizeOfSequences = sequences.size(); s < sizeOfSequences; s++)
        {
            ArrayList<ScribblePoint> sequence = sequences.get(s);

            if (sequence != null)
            {
                int sequenceSize = sequence.size();
                if (sequenceSize == 1)
                {
                    _handleDot(sequence.get(0));
                }
                else if (sequenceSize > 1)
                {
                    for (int j = 0; j < sequenceSize; j++)
                    {
                        ScribblePoint point = sequence.get(j);

                        if (j == 0)
                        {
                            _initStroke(point);
                        }
                        else
                        {
                            _doStroke(point, false);
                        }

                    }

                    // Final update to finish the arc
                    ScribblePoint lastPoint = sequence.get(sequenceSize - 1);
                    // The last point repeats _previousPoint, so smoothing is skipped and the final
                    // segment ends exactly on the last raw point, not on the lagging spline end.
                    _doStroke(lastPoint, true);
                }
            }
        }
    }

    /**
     * @param data (Mutable) data to resize (mutable)
     * @param width Target width of the view
     * @param height Target height of the view
     */
    private void _resizeVectorData(DCScribbleVectorData data, float width, float height)
    {
        // Skips data without sequences or with a zero or negative render size, which would
        // otherwise divide by zero.
        if (!_hasVectorDataPoints(data)) return;

        if (data.getRenderWidth() <= 0 || data.getRenderHeight() <= 0) return;
        ArrayList<ArrayList<ScribblePoint>> sequences = data.getSequences();
        // Axes scale independently: 400x100 data into a 200x50 view gives 0.5 on both, so point
        // (100, 40) becomes (50, 20); unequal factors stretch the scribble.
        float resizeFactorWidth = width / data.getRenderWidth();
        float resizeFactorHeight = height / data.getRenderHeight();

        // Exact factors of 1 leave the points and render size untouched.
        if (resizeFactorWidth != 1.0f || resizeFactorHeight != 1.0f)
        {
            int pointIndex;
            int sizeOfSequences = sequences.size();
            for (int s = 0; s < sizeOfSequences; s++)
            {
                ArrayList<ScribblePoint> sequence = sequences.get(s);
                if (sequence != null)
                {
                    int sizeOfPoints = sequence.size();
                    for (pointIndex = 0; pointIndex < sizeOfPoints; pointIndex++)
                    {
                        ScribblePoint curPoint = sequence.get(pointIndex);
                        curPoint.x *= resizeFactorWidth;
                        curPoint.y *= resizeFactorHeight;
                    }
                }
            }

            data.setRenderWidth(width);
            data.setRenderHeight(height);

        }
    }

    /**
     * Path tracing code
     */

    private void _touch_start(float x, float y)
    {
        // A second down event while a stroke is active is ignored.
        if (!_trackingActive)
        {
            _trackingActive = true;
            // The first stroke uses the list _recordPoint creates; each later stroke gets a new
            // empty list here.
            if (_pointData.size() > 0)
            {
                // New stroke
                _pointData.add(new ArrayList<ScribblePoint>());
            }

            ScribblePoint curPoint = new ScribblePoint(x, y, 0);
            _recordPoint(curPoint.x, curPoint.y);

            _initStroke(curPoint);
            // Reset after recording, because _recordPoint only changes the flag when a stroke
            // already holds one point.
            _didDrawStroke = false;
        }
    }

    private void _touch_move(float x, float y)
    {
        if (_trackingActive)
        {
            ScribblePoint curPoint = new ScribblePoint(x, y, 0);
            _recordPoint(curPoint.x, curPoint.y);

            _doStroke(curPoint, false);
        }
    }

    private void _touch_up(float x, float y)
    {
        if (_trackingActive)
        {
            // Ends at the last recorded point rather than the event position.
            ScribblePoint lastPoint = _getLastPoint();
            if (lastPoint != null)
            {
                ScribblePoint curPoint = new ScribblePoint(lastPoint.x, lastPoint.y, 0);
                if (!_didDrawStroke)
                {
                    // A stroke whose points never differed from its first is drawn as a dot.
                    _handleDot(curPoint);
                }
                else
                {
                    _doStroke(curPoint, true);
                }
            }

            _trackingActive = false;
        }
    }

    /**
     * Returns null when no stroke or no point has been recorded.
     */
    private ScribblePoint _getLastPoint()
    {
        int numSequences = _pointData.size();
        if (numSequences > 0)
        {
            ArrayList<ScribblePoint> lastSequence = _pointData.get(numSequences - 1);
            if (lastSequence.size() > 0)
            {
                return lastSequence.get(lastSequence.size() - 1);
            }
        }

        return null;
    }

    private void _recordPoint(float x, float y)
    {
        // The very first point creates the first stroke list.
        if (_pointData.isEmpty())
        {
            _pointData.add(new ArrayList<ScribblePoint>());
        }

        long time = System.currentTimeMillis();
        // Timestamps are milliseconds since the first point recorded after the last clear, so that
        // point has time 0.
        if (_startTime < 0)
        {
            _startTime = time;
        }

        ScribblePoint newPoint = new ScribblePoint(x, y, (time - _startTime));

        boolean shouldRecordPoint = true;

        ArrayList<ScribblePoint> currentStroke = _pointData.get(_pointData.size() - 1);
        // Only the second point is checked: one identical to the first is dropped and leaves
        // _didDrawStroke false. Down at (10,10), move to (10,10) is dropped, then (12,10) is kept
        // and marks the stroke as drawn. Later duplicates are kept.
        if (currentStroke.size() == 1)
        {
            ScribblePoint lastPoint = currentStroke.get(currentStroke.size() - 1);
            if (newPoint.x == lastPoint.x && newPoint.y == lastPoint.y)
            {
                shouldRecordPoint = false;
            }

            _didDrawStroke = shouldRecordPoint;
        }

        if (shouldRecordPoint)
        {
            currentStroke.add(newPoint);
        }
    }

    /**
     * Scribbling code
     */

    private void _initStroke(ScribblePoint curPoint)
    {
        // Zero velocity keeps one stroke's momentum from bending the start of the next.
        _dynaDrawVelocity = new PointF(0, 0);
        _previousPoint = new ScribblePoint(0, 0, 0);
        // Filling all three slots with the start point makes the first spline segments begin
        // exactly at it.
        _touchHistory.set(0, curPoint);
        _touchHistory.set(1, curPoint);
        _touchHistory.set(2, curPoint);
        _previousPathEnd = curPoint;
    }

    private void _doStrokePolyline(ScribblePoint curPoint)
    {
        // Slides a two-point window; the third history slot is not used for straight segments.
        _touchHistory.set(0, _touchHistory.get(1));
        _touchHistory.set(1, curPoint);

        ScribblePoint start = _touchHistory.get(0);
        ScribblePoint end = _touchHistory.get(1);

        // Update PDF if requested
        if (_generatePDF)
        {
            //PDFWorks uses bottom left as reference whereas Android uses top left as reference. Hence we need to flip y coordinate for PDF.
            float PDF_DEVICE_HEIGHT = _height;
            // In PDF, w sets line width, m moves, l draws a line and S strokes; y is flipped as
            // height minus y, so y = 10 in a 100-high view becomes 90.
            _pdfStreamBuilder.append(String.format(K_PDF_STREAM_LOCALE, " %.5f w %.5f %.5f m %.5f %.5f l S",
                    _getPenWidth(),
                    start.x, PDF_DEVICE_HEIGHT - start.y,
                    end.x, PDF_DEVICE_HEIGHT - end.y));
        }
        else // Update view if requested
        {
            _path.reset();
            _path.moveTo(start.x, start.y);
            _path.lineTo(end.x, end.y);

            _paint.setStrokeWidth(_getPenWidth());
            _canvas.drawPath(_path, _paint);
        }
    }

    private void _doStroke(ScribblePoint curPoint, boolean finalizeStroke)
    {
        // Use smoothing only if there is new information from the current point to previous point.
        ScribblePoint newPoint = ((curPoint.x != _previousPoint.x || curPoint.y != _previousPoint.y))? _newDynaDrawPoint(curPoint, _touchHistory.get(2)) : curPoint;
        _previousPoint = curPoint;
        _touchHistory.set(0, _touchHistory.get(1));
        _touchHistory.set(1, _touchHistory.get(2));
        _touchHistory.set(2, newPoint);

        ScribblePoint start = _previousPathEnd;

        // Converts the three history points into a uniform cubic B-spline segment in Bezier form:
        // controls at one and two thirds between slots 0 and 1, end at (P0 + 4 P1 + P2) / 6. With
        // x values 0, 6 and 12, c1 is 2, c2 is 4 and the end is 6.
        PointF c1 = new PointF((2.0f * _touchHistory.get(0).x + _touchHistory.get(1).x) * (1.0f / 3.0f),
                (2.0f * _touchHistory.get(0).y + _touchHistory.get(1).y) * (1.0f / 3.0f));
        PointF c2 = new PointF((2.0f * _touchHistory.get(1).x + _touchHistory.get(0).x) * (1.0f / 3.0f),
                (2.0f * _touchHistory.get(1).y + _touchHistory.get(0).y) * (1.0f / 3.0f));
        float endX = (_touchHistory.get(0).x + 4.0f * _touchHistory.get(1).x + _touchHistory.get(2).x) * (1.0f / 6.0f);
        float endY = (_touchHistory.get(0).y + 4.0f * _touchHistory.get(1).y + _touchHistory.get(2).y) * (1.0f / 6.0f);

        ScribblePoint end;
        if (finalizeStroke)
        {
            // A finished stroke ends on the raw point, so the line reaches where the finger
            // stopped.
            end = curPoint;
        }
        else
        {
            end = new ScribblePoint(endX, endY, 0);
        }

        // Draw
        if (_generatePDF)
        {
            //PDFWorks uses bottom left as reference whereas Android uses top left as reference. Hence we need to flip y coordinate for PDF.
            float PDF_DEVICE_HEIGHT = _height;
            // c appends a cubic curve with two control points, flipped in y like the other PDF
            // output.
            _pdfStreamBuilder.append(String.format(K_PDF_STREAM_LOCALE, " %.5f w %.5f %.5f m %.5f %.5f %.5f %.5f %.5f %.5f c S",
                    _getPenWidth(),
                    start.x, PDF_DEVICE_HEIGHT - start.y,
                    c1.x, PDF_DEVICE_HEIGHT - c1.y,
                    c2.x, PDF_DEVICE_HEIGHT - c2.y,
                    end.x, PDF_DEVICE_HEIGHT - end.y));
        }
        else
        {
            _path.reset();
            _path.moveTo(start.x, start.y);
            _path.cubicTo(c1.x, c1.y,
                    c2.x, c2.y,
                    end.x, end.y);
            _paint.setStrokeWidth(_getPenWidth());
            _canvas.drawPath(_path, _paint);
        }

        // Save the last path end so that we can continue drawing from it after finalizing the stroke.
        _previousPathEnd = end;
    }

    private void _handleDot(ScribblePoint curPoint)
    {
        // The dot radius is 0.65 times the pen width, so a 4 px pen gives radius 2.6.
        final float K_DOT_WEIGHT = 0.65f;
        float radius = K_DOT_WEIGHT * _getPenWidth();

        if (_generatePDF)
        {
            //PDFWorks uses bottom left as reference whereas Android uses top left as reference. Hence we need to flip y coordinate for PDF.
            float PDF_DEVICE_HEIGHT = _height;
            // A zero-length line with round caps, set by the stream's opening J, renders as a
            // filled circle of diameter 2 times radius.
            _pdfStreamBuilder.append(String.format(K_PDF_STREAM_LOCALE, " %.5f w %.5f %.5f m %.5f %.5f l S",
                    radius * 2,
                    curPoint.x, PDF_DEVICE_HEIGHT - curPoint.y,
                    curPoint.x, PDF_DEVICE_HEIGHT - curPoint.y));
        }
        else
        {
            // FILL stops the pen width from enlarging the circle; the stroke style is restored for
            // later segments.
            _paint.setStyle(Paint.Style.FILL);
            _canvas.drawCircle(curPoint.x, curPoint.y, radius, _paint);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    private ScribblePoint _newDynaDrawPoint(ScribblePoint touchPoint, ScribblePoint oldPoint)
    {
        // Spring step with k = 0.6: starting at velocity 0, a 10 px gap gives acceleration 6 and
        // velocity (0 + 6) * 0.6 = 3.6. The point moves 3.6 toward the touch, and 2.16 is carried
        // into the next step.
        float dx = touchPoint.x - oldPoint.x;
        float dy = touchPoint.y - oldPoint.y;

        // Spring-like smoothing with a fixed constant
        float springConstant = DD_SMOOTHING_SPRING_CONSTANT;

        PointF acceleration = new PointF(dx * springConstant, dy * springConstant);
        PointF velocity = new PointF(
                (_dynaDrawVelocity.x + acceleration.x) * springConstant,
                (_dynaDrawVelocity.y + acceleration.y) * springConstant);
        ScribblePoint newPoint = new ScribblePoint(oldPoint.x + velocity.x, oldPoint.y + velocity.y, 0);

        _dynaDrawVelocity = new PointF(velocity.x * springConstant, velocity.y * springConstant);
        return newPoint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!_touchDisabled)
        {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    _touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Batched samples from the event are replayed in order before the current
                    // position, so fast moves keep every point.
                    int historicalSize = event.getHistorySize();
                    for (int i = 0; i < historicalSize; i++){
                        _touch_move(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    _touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                // Cancel ends the stroke the same way as lifting the finger.
                case MotionEvent.ACTION_CANCEL:
                    _touch_up(x, y);
                    break;
            }
            invalidate();
            // Consuming the down event is what makes Android deliver the later move and up events
            // to this view.
            return true;
        }

        // We should only receive touch events when scribbling
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Bitmap bitmapToDraw = _bitmap;
        // Rotates about the bitmap center into a new bitmap on each draw; for 90 or 270 the bitmap
        // was created with swapped sides, so the rotated copy matches the view's shape. Expects
        // onSizeChanged to have created _bitmap.
        if (_viewRotationInScreenSpace != 0)
        {
            Matrix mat = new Matrix();
            float pivotX = _bitmap.getWidth() / 2.0f;
            float pivotY = _bitmap.getHeight() / 2.0f;
            mat.setRotate(_viewRotationInScreenSpace, pivotX, pivotY);
            bitmapToDraw = Bitmap.createBitmap(_bitmap, 0,
                                               0, _bitmap.getWidth(),
                                               _bitmap.getHeight(),
                                               mat, false);
        }
        canvas.drawBitmap(bitmapToDraw, 0, 0, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        try
        {
            DCScribbleVectorData vectorData;

            // Before overwriting the scribble height values, make a copy of the original vector data
            if (_originalVectorData != null)
            {
                // A new object on each resize keeps the original points unscaled, so repeated
                // resizes do not compound.
                vectorData = new DCScribbleVectorData(_originalVectorData);
            }
            else
            {
                // Keep a reference to the old vector data
                vectorData = getVectorData(TrimPolicy.NONE, 0);
            }


            setUnrotatedScribbleSize(w, h);

            // Re-render the captured vector data.
            _bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
            _canvas = new Canvas(_bitmap);
            // render overwrites _pointData with the rescaled sequences.
            render(vectorData);

            boolean customAspectRatioNotDefined = (_height <= 0 || _width <= 0);

            // The measured ratio is unrotated width over height, so 800x200 gives 4.0; a zero side
            // leaves it null and getAspectRatio falls back to the intent default.
            _properties.customAspectRatio = (customAspectRatioNotDefined)? null : _width / (float) _height;
        }
        catch (OutOfMemoryError err)
        {
            BBLogUtils.logError("DCScribbleCapture: onSizeChanged", err);
        }
        catch (IllegalArgumentException ex)
        {
            BBLogUtils.logException("DCScribbleCapture: onSizeChanged", ex);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // Redraws on becoming visible only once a bitmap exists, since onDraw reads it.
        if (visibility == View.VISIBLE && _bitmap != null && _canvas != null)
        {
            invalidate();
        }
    }

    /**
     * Lets the scribble interface, if set, replace the measure specs before measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (_scribbleInterface != null)
        {
            // The interface returns two specs, width first and height second, which replace the
            // incoming ones.
            final int[] newSize = _scribbleInterface.onMeasure(widthMeasureSpec, heightMeasureSpec);
            widthMeasureSpec = newSize[0];
            heightMeasureSpec = newSize[1];
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Draw transparent color to canvas
     *
     * @param canvas     Canvas to draw onto
     */
    private void _drawTransparent(Canvas canvas)
    {
        // CLEAR sets every pixel, alpha included, to zero; drawing color 0 in the default mode
        // would leave existing content unchanged.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /**
     * Redraw the current scribble.
     */
    public void redraw()
    {
        // Re-renders the current data on top of the existing bitmap without clearing it first.
        DCScribbleVectorData vectorData = getVectorData(TrimPolicy.NONE, 0);
        render(vectorData);
        invalidate();
    }

    public void setScribbleInterface(DCScribbleInterface scribbleInterface)
    {
        _scribbleInterface = scribbleInterface;
    }

    public void setGeneratePDF(boolean generatePDF)
    {
        _generatePDF = generatePDF;
    }

    public void setIntent(ScribbleIntent intent)
    {
        _properties.intent = intent;
    }

    public void setStrokeColor(int color)
    {
        // Rebuilding the paint applies the color only to strokes drawn afterwards; existing pixels
        // keep their color until re-rendered.
        _properties.strokeColor = color;
        _initialize(_properties);
    }

    private void _disableTouch()
    {
        _touchDisabled = true;
    }

    public Float getAspectRatio()
    {
        // The measured ratio comes first, then the intent default, and null when the intent has no
        // entry or is null.
        Float ratio = _properties.customAspectRatio;
        if (ratio == null)
        {
            ratio = _defaultAspectRatios.containsKey(_properties.intent) ? _defaultAspectRatios.get(_properties.intent) : null;
        }

        return ratio;
    }

    private void setUnrotatedScribbleSize(int width, int height)
    {
        // For quarter-turn rotations the view's width is the scribble's height, and its height is
        // the scribble's width.
        if (_viewRotationInScreenSpace == 90 || _viewRotationInScreenSpace == 270)
        {
            _width = height;
            _height = width;
        }
        else
        {
            _width = width;
            _height = height;
        }
    }
}
