/*
 * Shows a bitmap under an editable four-corner crop shape and turns touches on its corners or edge
 * midpoints into handle moves. Corner positions are held in view pixels in the handle array:
 * onSizeChanged and setCrop place them from the crop's fractional points, and
 * cropPointsFromHandles turns them back into fractions of the padded content area for getCrop and
 * saved state. onTouchEvent maps each pointer id to the handle it grabbed on down, moves that
 * corner (or both corners of an edge) on move, and releases handles on up or cancel. onDraw paints
 * edges, side bars, corner circles and, while a corner is dragged, a magnifier that fades in.
 * onMeasure must have run before moves, magnifier placement or crop conversion, since they read
 * the measured rect.
 */
package com.adobe.dcmscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.adobe.dcmscan.document.Crop;

public class ImageCropView extends ImageView {

    /**
     * Whole view bounds at the origin, set in onMeasure; null until the first measure, and the
     * move, magnifier and crop conversion code reads it unchecked.
     */
    private Rect mMeasuredRect;
    /**
     * Corners in order, so index i and (i + 1) % 4 form an edge and (i + 2) % 4 is the opposite
     * corner; the side handle of edge i is the midpoint of that edge and is tracked through corner
     * i.
     */
    private CropHandle[] mCornerCropHandles;
    /**
     * Last crop in fractional coordinates, set by setCrop or by a drag; onSizeChanged places the
     * handles from it.
     */
    private Crop mCrop;

    private int mCropSideHandleDisplayLength;
    private int mCropSideHandleDisplayWidth;
    private Paint mCropHandleFillPaint;
    private Paint mCropHandlePaint;
    private Paint mLinePaint;

    /**
     * The display radius sizes the drawn circles and the gap left in edge lines; the larger or
     * smaller touch radius only decides hit tests.
     */
    private int mCropHandleDisplayRadiusPixels;
    private int mCropHandleTouchRadiusPixels;
    private float mMagnifierRadius;
    private float mMagnifierPadding;
    /**
     * Pixels the touch must pass beyond the view's horizontal middle before the magnifier swaps
     * sides.
     */
    private static final int MAGNIFIER_HYSTERESIS = 15;
    /**
     * Each finger can hold its own handle; entries are added on down and removed on pointer up, or
     * all cleared on up or cancel.
     */
    private final SparseArray<CropHandle> mTouchedCropHandleByPointerId = new SparseArray<>(4);
    /**
     * View-wide rather than per pointer, so the latest down decides whether every held handle
     * moves as a side or as a corner.
     */
    private boolean mIsSideHandleActive;

    private Paint mMagnifierPaint = null;
    private Paint mMagnifierCrosshair;
    private Paint mMagnifierBorderPaint;
    private static final int MAGNIFIER_FADE_MILLISECONDS = 750;
    private static final int MAGNIFIER_FADE_STEP = 50;
    /**
     * Integer math gives 255 * 50 / 750 = 17, so alpha climbs 0, 17, 34 and reaches 255 after 15
     * redraws 50 ms apart, about 750 ms.
     */
    private static final int MAGNIFIER_ALPHA_STEP = 255 * MAGNIFIER_FADE_STEP / MAGNIFIER_FADE_MILLISECONDS;
    /**
     * Reset to 0 on a corner grab or a side swap so the magnifier fades in again.
     */
    private int mCurrentMagnifierAlpha = 0;
    private static final float MAGNIFICATION = 2.5f;
    private boolean mShouldDrawMagnifier = false;
    private int mMagnifierOffsetX;
    private int mMagnifierOffsetY;
    /**
     * Touch position in view pixels, already shifted by the handle's touch offset; the magnifier
     * centres on it.
     */
    private PointF mTouchPoint = new PointF(0,0);
    private Matrix mMagnifierMatrix = new Matrix();
    /**
     * Centre of the magnifier circle in view pixels, computed by setMagnifierPoints.
     */
    private PointF mMagnifierDestPoint = new PointF(0,0);
    /**
     * True when the magnifier sits on the left; it is placed on the side opposite the finger.
     */
    private boolean mMagnifierLeftSide;
    /**
     * Once a crop is restored from saved state this stays true, and every later setCrop call is
     * ignored.
     */
    private boolean mRestoredFromInstanceState;

    /**
     * Set on every move event, even one that moves no handle, and cleared only through
     * setCropChanged.
     */
    private boolean mCropChanged = false;

    public boolean isCropChanged() {
        return mCropChanged;
    }

    public void setCropChanged(boolean cropChanged) {
        mCropChanged = cropChanged;
    }

    /**
     * Corner position in view pixels plus the gap between handle and finger at grab time.
     */
    private static class CropHandle {
        int x;
        int y;
        /**
         * Added to later finger positions so the handle keeps its distance from the finger instead
         * of jumping under it.
         */
        int touchOffsetX;
        int touchOffsetY;

        CropHandle() {
            x = 0;
            y = 0;
        }

        public String toString() {
            return "CropHandle(" + x + ", " + y + ")";
        }
    }

    public ImageCropView(Context context) {
        super(context);
        init();
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Loads the sizes from dimension resources and builds the paints once; the magnifier paint is
     * made later in onSizeChanged because it needs the scaled bitmap.
     */
    private void init() {
        mCropHandleDisplayRadiusPixels = (int) getResources().getDimension(R.dimen.crop_handle_display_radius);
        mCropHandleTouchRadiusPixels = (int) getResources().getDimension(R.dimen.crop_handle_touch_radius);
        mCropSideHandleDisplayLength = (int) getResources().getDimension(R.dimen.crop_side_handle_display_length);
        mCropSideHandleDisplayWidth = (int) getResources().getDimension(R.dimen.crop_side_handle_display_width);

        mMagnifierRadius = getResources().getDimension(R.dimen.crop_magnifier_radius);
        mMagnifierPadding = getResources().getDimension(R.dimen.crop_magnifier_padding);

        mCornerCropHandles = new CropHandle[] {
            new CropHandle(),
            new CropHandle(),
            new CropHandle(),
            new CropHandle()
        };

        mCropHandleFillPaint = new Paint();
        mCropHandleFillPaint.setAntiAlias(true);
        mCropHandleFillPaint.setColor(getResources().getColor(R.color.crop_corner_fill));
        // Alpha 64 of 255 makes the corner circles and side bars a translucent fill under their
        // outline.
        mCropHandleFillPaint.setAlpha(64);
        mCropHandleFillPaint.setStyle(Paint.Style.FILL);

        mCropHandlePaint = new Paint();
        mCropHandlePaint.setAntiAlias(true);
        mCropHandlePaint.setColor(getResources().getColor(R.color.crop_guide));
        mCropHandlePaint.setStyle(Paint.Style.STROKE);
        mCropHandlePaint.setStrokeWidth(getResources().getDimension(R.dimen.crop_handle_stroke_width));

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(getResources().getColor(R.color.crop_guide));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.BEVEL);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(getResources().getDimension(R.dimen.crop_guide_border_stroke_width));

        mMagnifierBorderPaint = new Paint();
        mMagnifierBorderPaint.setAntiAlias(true);
        mMagnifierBorderPaint.setColor(getResources().getColor(R.color.crop_guide));
        mMagnifierBorderPaint.setStyle(Paint.Style.STROKE);
        mMagnifierBorderPaint.setStrokeWidth(getResources().getDimension(R.dimen.crop_magnifier_border_stroke_width));

        mMagnifierCrosshair = new Paint();
        mMagnifierCrosshair.setColor(getResources().getColor(R.color.crop_guide));
        mMagnifierCrosshair.setStyle(Paint.Style.STROKE);
        // The crosshair is half as thick as the magnifier border.
        mMagnifierCrosshair.setStrokeWidth(getResources().getDimension(R.dimen.crop_magnifier_border_stroke_width)/2);
    }

    /**
     * A bitmap that is not mutable is replaced by a mutable ARGB_8888 copy and then recycled, so
     * the caller must not use it afterwards; a mutable bitmap is shown as is.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (!bitmap.isMutable()) {
            // Work on a mutable copy of the bitmap.
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            super.setImageBitmap(mutableBitmap);
            bitmap.recycle();
        } else {
            super.setImageBitmap(bitmap);
        }
    }

    /**
     * Draws edges and side bars first and corner circles after them so circles sit on top, then
     * the magnifier last; nothing is drawn over the image until a BitmapDrawable with a bitmap is
     * set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
            for (int i = 0; i < mCornerCropHandles.length; i++) {
                final CropHandle cropHandle = mCornerCropHandles[i];
                // The last corner wraps to index 0, closing the shape.
                final int nextIndex = (i == mCornerCropHandles.length - 1) ? 0 : i + 1;
                final double deltaY = Math.abs(cropHandle.y - mCornerCropHandles[nextIndex].y);
                final double deltaX = Math.abs(cropHandle.x - mCornerCropHandles[nextIndex].x);
                double angle = Math.atan2(deltaY, deltaX) * 180 / Math.PI;
                // xMult and yMult are the cosine and sine of the edge's slope from absolute
                // deltas; a vertical edge gives 0 and 1, or -1 when the two corners coincide. For
                // an edge from (0,0) to (300,400) the ratio is 4/3, the root is 5/3, so xMult is
                // 0.6 and yMult 0.8.
                double xMult = deltaX == 0
                        ? 0
                        : 1 / Math.sqrt(1 + deltaY / deltaX * (deltaY / deltaX));
                double yMult = deltaX == 0
                        ? deltaY > 0 ? 1 : -1
                        : deltaY / deltaX / Math.sqrt(1 + deltaY / deltaX * (deltaY / deltaX));
                // Gaps move along the edge: the corner gap by the circle radius so the line starts
                // at the circle rim, the side gap by half the side bar length so the line stops at
                // the bar. With radius 20 the (0,0)–(300,400) edge starts at (12,16).
                float cornerGapX = (float) xMult * mCropHandleDisplayRadiusPixels;
                float sideGapX = (float) xMult * mCropSideHandleDisplayLength/2;
                if (cropHandle.x > mCornerCropHandles[nextIndex].x) {
                    cornerGapX *= -1;
                    sideGapX *= -1;
                }
                // When x and y change in opposite directions the edge slopes the other way, so the
                // bar's rotation angle is negated to stay along the edge.
                if ((cropHandle.y < mCornerCropHandles[nextIndex].y) !=
                    (cropHandle.x < mCornerCropHandles[nextIndex].x)) {
                    angle *= -1;
                }
                float cornerGapY = (float) yMult * mCropHandleDisplayRadiusPixels;
                float sideGapY = (float) yMult * mCropSideHandleDisplayLength / 2;
                if (cropHandle.y > mCornerCropHandles[nextIndex].y) {
                    cornerGapY *= -1;
                    sideGapY *= -1;
                }

                // Each edge is drawn as two segments, corner to side bar and side bar to next
                // corner, leaving the circles and the bar unpainted by lines.
                canvas.drawLine(cropHandle.x + cornerGapX,
                                cropHandle.y + cornerGapY,
                                (mCornerCropHandles[nextIndex].x + cropHandle.x)/2.0F - sideGapX,
                                (mCornerCropHandles[nextIndex].y + cropHandle.y)/2.0F - sideGapY,
                                mLinePaint);

                canvas.drawLine((mCornerCropHandles[nextIndex].x + cropHandle.x)/2.0F + sideGapX,
                                (mCornerCropHandles[nextIndex].y + cropHandle.y)/2.0F + sideGapY,
                                mCornerCropHandles[nextIndex].x - cornerGapX,
                                mCornerCropHandles[nextIndex].y - cornerGapY,
                                mLinePaint);

                Rect sideCropHandleRect = new Rect(
                        0, mCropSideHandleDisplayWidth,
                        mCropSideHandleDisplayLength, 0);
                // Translating to the edge midpoint and rotating there lets the bar be drawn as a
                // centred axis-aligned rect; restore undoes the transform for the next edge.
                canvas.save();
                canvas.translate((mCornerCropHandles[nextIndex].x + cropHandle.x)/2.0F, (mCornerCropHandles[nextIndex].y + cropHandle.y)/2.0F);
                canvas.rotate((float) angle);
                canvas.drawRect(-mCropSideHandleDisplayLength/2.0F,
                                -mCropSideHandleDisplayWidth/2.0F,
                                 mCropSideHandleDisplayLength/2.0F,
                                 mCropSideHandleDisplayWidth/2.0F,
                                 mCropHandleFillPaint);
                canvas.drawRect(-mCropSideHandleDisplayLength/2.0F,
                                -mCropSideHandleDisplayWidth/2.0F,
                                 mCropSideHandleDisplayLength/2.0F,
                                 mCropSideHandleDisplayWidth/2.0F,
                                 mLinePaint);
                canvas.restore();
            }
            for (CropHandle cropHandle :
                    mCornerCropHandles) {
                canvas.drawCircle(cropHandle.x, cropHandle.y, mCropHandleDisplayRadiusPixels, mCropHandleFillPaint);
                canvas.drawCircle(cropHandle.x, cropHandle.y, mCropHandleDisplayRadiusPixels, mCropHandlePaint);
            }

            // The magnifier paint exists only if a drawable was present when onSizeChanged last
            // ran.
            if (mShouldDrawMagnifier && mMagnifierPaint != null) {
                mMagnifierMatrix.reset();
                mMagnifierMatrix.setScale(MAGNIFICATION, MAGNIFICATION);

                // The shader bitmap covers the content area, so the touch point is made relative
                // to the padding first, then scaled and shifted to the magnifier centre. Touch
                // (200,300), no padding, centre (150,150): translate (-350,-600), and 200 * 2.5 -
                // 350 = 150 lands on the centre.
                float transTouchPointToOriginX = (mTouchPoint.x - getPaddingLeft()) * MAGNIFICATION * (-1);
                float transTouchPointToOriginY = (mTouchPoint.y - getPaddingTop()) * MAGNIFICATION * (-1);
                mMagnifierMatrix.postTranslate(mMagnifierDestPoint.x + transTouchPointToOriginX, mMagnifierDestPoint.y + transTouchPointToOriginY);

                // Each frame below full alpha raises it one step and asks for a delayed redraw of
                // just the magnifier's square, giving the fade-in loop.
                if (mCurrentMagnifierAlpha < 0xFF) {
                    mMagnifierPaint.setAlpha(mCurrentMagnifierAlpha);
                    mMagnifierCrosshair.setAlpha(mCurrentMagnifierAlpha);
                    mMagnifierBorderPaint.setAlpha(mCurrentMagnifierAlpha);
                    mCurrentMagnifierAlpha += MAGNIFIER_ALPHA_STEP;
                    postInvalidateDelayed(MAGNIFIER_FADE_STEP,
                            (int) (mMagnifierDestPoint.x - mMagnifierRadius),
                            (int) (mMagnifierDestPoint.y - (int) mMagnifierRadius),
                            (int) (mMagnifierDestPoint.x + (int) mMagnifierRadius),
                            (int) (mMagnifierDestPoint.y + (int) mMagnifierRadius));
                } else {
                    // Clamps to 255 once reached so the fade loop stops posting redraws.
                    mCurrentMagnifierAlpha = 0xFF;
                    mMagnifierPaint.setAlpha(mCurrentMagnifierAlpha);
                    mMagnifierCrosshair.setAlpha(mCurrentMagnifierAlpha);
                    mMagnifierBorderPaint.setAlpha(mCurrentMagnifierAlpha);
                }

                // The shader comes from onSizeChanged; its local matrix is rewritten each frame to
                // follow the touch.
                Shader magnifierShader = mMagnifierPaint.getShader();
                magnifierShader.setLocalMatrix(mMagnifierMatrix);
                canvas.drawCircle(mMagnifierDestPoint.x, mMagnifierDestPoint.y, mMagnifierRadius, mMagnifierPaint);
                canvas.drawCircle(mMagnifierDestPoint.x, mMagnifierDestPoint.y, mMagnifierRadius, mMagnifierBorderPaint);
                canvas.drawLine(mMagnifierDestPoint.x - mMagnifierRadius,
                        mMagnifierDestPoint.y, mMagnifierDestPoint.x + mMagnifierRadius, mMagnifierDestPoint.y, mMagnifierCrosshair);
                canvas.drawLine(mMagnifierDestPoint.x,
                        mMagnifierDestPoint.y - mMagnifierRadius, mMagnifierDestPoint.x, mMagnifierDestPoint.y + mMagnifierRadius, mMagnifierCrosshair);
            }
        }
    }

    /**
     * Returns true for the handled actions whatever the superclass does; other actions only hide
     * the magnifier and return the superclass result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;
        final int action = e.getActionMasked();
        final int pointerIndex = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Each new finger clears the magnifier and side mode before its own hit test sets
                // them again.
                mShouldDrawMagnifier = false;
                mIsSideHandleActive = false;
                final int fingerId = e.getPointerId(pointerIndex);
                int x = (int) e.getX(pointerIndex);
                int y = (int) e.getY(pointerIndex);
                int cornerHandleIndex = setTouchedCropHandle(x, y);
                // Corners are tested first, so a touch within reach of both a corner and a side
                // midpoint grabs the corner.
                if (-1 == cornerHandleIndex) {
                    cornerHandleIndex = setTouchedSideCropHandle(x, y);
                    if (-1 != cornerHandleIndex) {
                        mIsSideHandleActive = true;
                    }
                }
                if (-1 != cornerHandleIndex) {
                    CropHandle handle = mCornerCropHandles[cornerHandleIndex];
                    mTouchedCropHandleByPointerId.put(fingerId, handle);
                    // The stored offset is applied so the magnifier starts centred on the handle,
                    // not on the finger.
                    x += handle.touchOffsetX;
                    y += handle.touchOffsetY;
                    // Only corner grabs show the magnifier.
                    if (!mIsSideHandleActive) {
                        setMagnifierPoints(x, y);
                        mCurrentMagnifierAlpha = 0;
                        mShouldDrawMagnifier = true;
                    }
                }
                invalidate();
                handled = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int pointerCount = e.getPointerCount();

                mCropChanged = true;

                int paddingLeft = getPaddingLeft();
                int paddingRight = getPaddingRight();
                int paddingTop = getPaddingTop();
                int paddingBottom = getPaddingBottom();
                // Each pointer that holds a handle is handled in turn; pointers that grabbed
                // nothing are skipped.
                for (int i = 0; i < pointerCount; i++) {
                    final int fingerId = e.getPointerId(i);
                    int x = (int) e.getX(i);
                    int y = (int) e.getY(i);
                    CropHandle handle = mTouchedCropHandleByPointerId.get(fingerId);
                    if (handle != null) {
                        int handleIndex = -1;
                        // Recovers the index by identity so edge and convexity code can find
                        // neighbouring corners.
                        for (int j = 0; j < mCornerCropHandles.length; j++) {
                            if (handle == mCornerCropHandles[j]) {
                                handleIndex = j;
                                x += mCornerCropHandles[j].touchOffsetX;
                                y += mCornerCropHandles[j].touchOffsetY;
                                break;
                            }
                        }

                        if (handleIndex != -1) {
                            if (mIsSideHandleActive) {
                                // A side handle moves both corners of its edge
                                CropHandle handle1 = mCornerCropHandles[handleIndex];
                                CropHandle handle2 = mCornerCropHandles[(handleIndex + 1) % 4];
                                // The finger, offset back to the grab point, sets the new
                                // midpoint; both corners shift by its difference from the current
                                // midpoint.
                                int handleAvgX = (handle1.x + handle2.x)/2;
                                int handleAvgY = (handle1.y + handle2.y)/2;
                                int deltaX = x - handleAvgX;
                                int deltaY = y - handleAvgY;
                                Point newPoint1 = new Point(handle1.x + deltaX, handle1.y + deltaY);
                                Point newPoint2 = new Point(handle2.x + deltaX, handle2.y + deltaY);
                                // If either moved corner would make the shape non-convex the whole
                                // edge move for this pointer is dropped.
                                if (!isValidConvex(handleIndex,                newPoint1.x, newPoint1.y)
                                    || !isValidConvex((handleIndex + 1) % 4, newPoint2.x, newPoint2.y)) {

                                    continue;
                                }
                                // Each axis is applied only if both new corners stay inside the
                                // content area on it, so an edge at a border still slides along
                                // the other axis. With left padding 0, corners at x 10 and 50 and
                                // deltaX -20, x stays put since -10 is out.
                                if (newPoint1.x >= paddingLeft && newPoint2.x >= paddingLeft &&
                                    newPoint1.x <= mMeasuredRect.right - paddingRight && newPoint2.x <= mMeasuredRect.right - paddingRight) {
                                    handle1.x += deltaX;
                                    handle2.x += deltaX;
                                }
                                if (newPoint1.y >= paddingTop && newPoint2.y >= paddingTop &&
                                    newPoint1.y <= mMeasuredRect.bottom - paddingBottom && newPoint2.y <= mMeasuredRect.bottom - paddingBottom) {
                                    handle1.y += deltaY;
                                    handle2.y += deltaY;
                                }
                                // The crop is rebuilt from the handles after each accepted move,
                                // keeping mCrop in step with the drag.
                                mCrop = cropFromHandles();
                            } else {
                                // Convexity is tested at the unclamped finger position; only then
                                // is the point clamped into the content area.
                                if (isValidConvex(handleIndex, x, y)) {
                                    if (x < paddingLeft) {
                                        x = paddingLeft;
                                    }
                                    if (x > mMeasuredRect.right - paddingRight) {
                                        x = mMeasuredRect.right - paddingRight;
                                    }
                                    handle.x = x;
                                    if (y < paddingTop) {
                                        y = paddingTop;
                                    }
                                    if (y > mMeasuredRect.bottom - paddingBottom) {
                                        y = mMeasuredRect.bottom - paddingBottom;
                                    }
                                    handle.y = y;
                                    mCrop = cropFromHandles();
                                    // The magnifier follows the clamped point.
                                    setMagnifierPoints(x, y);
                                    mShouldDrawMagnifier = true;
                                }
                            }
                        }
                    }
                }
                invalidate();
                handled = true;
                break;
            }
            // The last finger lifting releases every handle.
            case MotionEvent.ACTION_UP: {
                mShouldDrawMagnifier = false;
                mTouchedCropHandleByPointerId.clear();
                invalidate();
                handled = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mShouldDrawMagnifier = false;
                mTouchedCropHandleByPointerId.clear();
                invalidate();
                handled = true;
                break;
            }
            // Only the lifted finger's handle is released; other fingers keep dragging.
            case MotionEvent.ACTION_POINTER_UP: {
                mShouldDrawMagnifier = false;
                final int fingerId = e.getPointerId(pointerIndex);
                mTouchedCropHandleByPointerId.remove(fingerId);
                invalidate();
                handled = true;
                break;
            }
            default:
                mShouldDrawMagnifier = false;
                break;
        }
        // Taps still reach the superclass, so click handling on the image keeps working.
        return super.onTouchEvent(e) || handled;
    }

    /**
     * Places the magnifier centre at fixed offsets from the screen corner, converted to view
     * coordinates by assuming the view is centred on the screen, on the side away from the finger.
     */
    private void setMagnifierPoints(float x, float y) {
        int[] viewPosition = new int[2];
        int top = getTop();
        getLocationInWindow(viewPosition);
        mTouchPoint.x = x;
        mTouchPoint.y = y;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        // The magnifier switches sides once the touch crosses the middle by more than the hysteresis
        float middlePoint = mMeasuredRect.width()/2.0F;
        // With width 1000 the middle is 500: a left magnifier swaps to the right once x < 485, a
        // right one swaps to the left once x > 515, so small moves near the middle don't flicker.
        float breakAt = mMagnifierLeftSide
                        ? middlePoint - MAGNIFIER_HYSTERESIS
                        : middlePoint + MAGNIFIER_HYSTERESIS;

        if ((mMagnifierLeftSide && x < breakAt) ||
            (!mMagnifierLeftSide && x > breakAt)) {
            mCurrentMagnifierAlpha = 0;
            mMagnifierLeftSide = !mMagnifierLeftSide;
        }

        if (mMagnifierLeftSide) {
            // Screen width 1080, view 1000, offset 40, radius 100: left gives 40 + 100 - 40 = 100,
            // right gives 1040 - 40 - 100 = 900.
            mMagnifierDestPoint.x = mMagnifierOffsetX + mMagnifierRadius - (screenWidth - mMeasuredRect.width())/2;
        } else {
            mMagnifierDestPoint.x = (mMeasuredRect.width() + screenWidth)/2 - mMagnifierOffsetX - mMagnifierRadius;
        }
        mMagnifierDestPoint.y = mMagnifierOffsetY + mMagnifierRadius - (screenHeight - mMeasuredRect.height())/2;

        // Top of the circle plus padding, measured from the parent's top; if negative the centre
        // moves down by that amount so the circle is not cut off.
        float top1 = mMagnifierDestPoint.y - mMagnifierRadius + top  - mMagnifierPadding;
        if (top1 < 0.0) {
            mMagnifierDestPoint.y -= top1;
        }
    }

    /**
     * Keeps a bounds rect at the origin for the touch and crop code, which reads its right,
     * bottom, width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMeasuredRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Handles are placed from mCrop here and, once laid out, in setCrop. Crop points are fractions of the content area
     * inside the padding. Example: width 1000 with 20 padding on each side gives maxX 960, so x
     * 0.5 becomes 480 + 20 = 500.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With no crop set yet a default Crop is used so the handles have positions.
        if (mCrop == null) {
            mCrop = new Crop();
        }
        int minX = getPaddingLeft();
        int minY = getPaddingTop();
        int maxX = w - (getPaddingRight() + minX);
        int maxY = h - (getPaddingBottom() + minY);
        for (int i = 0; i < 4; i++) {
            mCornerCropHandles[i].x = Math.round(mCrop.points[i].x * maxX) + minX;
            mCornerCropHandles[i].y = Math.round(mCrop.points[i].y * maxY) + minY;
        }

        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable != null) {
            // The bitmap is scaled to the content size so shader pixels line up with view pixels
            // inside the padding, which the magnifier matrix relies on.
            Bitmap bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), maxX, maxY, false);
            Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mMagnifierPaint = new Paint();
            mMagnifierPaint.setShader(shader);
            mMagnifierOffsetX = (int) getResources().getDimension(R.dimen.crop_magnifier_x_offset);
            mMagnifierOffsetY = (int) getResources().getDimension(R.dimen.crop_magnifier_y_offset);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Compares squared distances so no square root is needed; with touch radius 40, a touch 20 and
     * 30 pixels away gives 400 + 900 = 1300 ≤ 1600 and hits. The first corner in index order wins,
     * and its touch offset is stored; returns -1 on a miss.
     */
    private int setTouchedCropHandle(int eventX, int eventY) {
        int index = -1;
        for (int i = 0; i < mCornerCropHandles.length; i++) {
            CropHandle cropHandle = mCornerCropHandles[i];
            if ((cropHandle.x - eventX) * (cropHandle.x - eventX) +
                    (cropHandle.y - eventY) * (cropHandle.y - eventY) <=
                    mCropHandleTouchRadiusPixels * mCropHandleTouchRadiusPixels) {
                cropHandle.touchOffsetX = cropHandle.x - eventX;
                cropHandle.touchOffsetY = cropHandle.y - eventY;
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Tests each edge midpoint, with integer halves, against the same touch radius, and stores the
     * offset on the edge's starting corner, whose index is returned; -1 on a miss.
     */
    private int setTouchedSideCropHandle(int eventX, int eventY) {
        int index = -1;
        for (int i = 0; i < mCornerCropHandles.length; i++) {
            CropHandle cropHandle = mCornerCropHandles[i];
            CropHandle nextCropHandle = mCornerCropHandles[(i + 1) % 4];
            int sideHandleX = (cropHandle.x + nextCropHandle.x)/2;
            int sideHandleY = (cropHandle.y + nextCropHandle.y)/2;
            if ((sideHandleX - eventX) * (sideHandleX - eventX) +
                (sideHandleY - eventY) * (sideHandleY - eventY) <=
                mCropHandleTouchRadiusPixels * mCropHandleTouchRadiusPixels) {
                    cropHandle.touchOffsetX = sideHandleX - eventX;
                    cropHandle.touchOffsetY = sideHandleY - eventY;
                    index = i;
                    break;
            }
        }

        return index;
    }

    /**
     * setCrop runs before the flag is set so the restored crop is applied, and then blocks any
     * crop set later.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("superState");
            // Expects the four points written by onSaveInstanceState under the same key.
            Parcelable[] parcelables = bundle.getParcelableArray("crop");
            assert parcelables != null;
            Crop crop = new Crop();
            for (int i = 0; i < 4; i++) {
                crop.points[i] = (PointF) parcelables[i];
            }
            setCrop(crop);
            mRestoredFromInstanceState = true;
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves handle positions as fractions, so a different view size after restore still maps them
     * right; needs a prior measure since the conversion reads the measured rect.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        PointF[] cropPoints = cropPointsFromHandles();
        bundle.putParcelableArray("crop", cropPoints);
        return bundle;
    }

    /**
     * Builds a new Crop on each call from the handles' current pixels.
     */
    private Crop cropFromHandles() {
        PointF[] points = cropPointsFromHandles();
        return new Crop(points[0], points[1], points[2], points[3]);
    }

    /**
     * Inverse of the placement in onSizeChanged: width 1000 with 20 padding each side leaves 960,
     * so handle x 500 becomes (500 - 20) / 960 = 0.5. A zero-wide content area gives infinity or
     * NaN from the float division.
     */
    private PointF[] cropPointsFromHandles() {
        float width = mMeasuredRect.width() - (getPaddingLeft() + getPaddingRight());
        float height = mMeasuredRect.height() - (getPaddingTop() + getPaddingBottom());
        PointF[] points = new PointF[4];
        for (int i = 0; i < points.length; i++) {
            CropHandle cropHandle = mCornerCropHandles[i];
            float x = (cropHandle.x - getPaddingLeft()) / width;
            float y = (cropHandle.y - getPaddingTop()) / height;
            points[i] = new PointF(x, y);
        }
        return points;
    }

    /**
     * Reads the live handles, so it reflects a drag in progress rather than mCrop.
     */
    public Crop getCrop() {
        return cropFromHandles();
    }

    public void setCrop(Crop crop) {
        if (mRestoredFromInstanceState) {
            // A crop restored from saved state takes precedence
            return;
        }
        // Keeps its own copy of the given crop; handles are placed now only if the view has a
        // size, otherwise onSizeChanged places them from mCrop.
        mCrop = new Crop(crop);
        if (getWidth() > 0 && getHeight() > 0) {
            int minX = getPaddingLeft();
            int minY = getPaddingTop();
            int maxX = getWidth() - (getPaddingRight() + minX);
            int maxY = getHeight() - (getPaddingBottom() + minY);
            for (int i = 0; i < 4; i++) {
                mCornerCropHandles[i].x = Math.round(mCrop.points[i].x * maxX) + minX;
                mCornerCropHandles[i].y = Math.round(mCrop.points[i].y * maxY) + minY;
            }
            invalidate();
        }
        // Asks for layout even when the handles were placed here.
        requestLayout();
    }

    /**
     * Checks that moving corner index to (x, y) keeps the shape convex: the new point and the
     * opposite corner must lie on opposite sides of the diagonal through the two neighbours, and
     * the two neighbours on opposite sides of the diagonal from the new point to the opposite
     * corner. Collinear cases give a zero product and fail.
     */
    private boolean isValidConvex(int index, int x, int y) {
        CropHandle cropHandleA1 = mCornerCropHandles[(index + 1)%4];
        CropHandle cropHandleA2 = mCornerCropHandles[(index + 3)%4];
        CropHandle cropHandleOpp = mCornerCropHandles[(index + 2)%4];
        // Cross product of the two vectors from the opposite corner to the neighbours; its sign
        // tells which side of diagonal A1–A2 the opposite corner is on.
        float oppSideOfA1A2 = (cropHandleA2.x - cropHandleOpp.x) *
                         (cropHandleA1.y - cropHandleOpp.y) -
                         (cropHandleA2.y - cropHandleOpp.y) *
                         (cropHandleA1.x - cropHandleOpp.x);
        // Same cross product taken from the new point, giving its side of diagonal A1–A2.
        float newSideOfA1A2 = (cropHandleA2.x - x)              *
                         (cropHandleA1.y - y)              -
                         (cropHandleA2.y - y)              *
                         (cropHandleA1.x - x);
        // Side of A2 relative to the line from the new point to the opposite corner.
        float a2SideOfNewOpp = (cropHandleOpp.x - cropHandleA2.x)    *
                         (y - cropHandleA2.y)                 -
                         (cropHandleOpp.y - cropHandleA2.y) *
                         (x - cropHandleA2.x);
        // A1's side of that line is derived from the three products instead of computed; for a
        // unit square with the new point at (0,0) it gives 1, matching the direct cross product,
        // while A2's side is -1.
        float a1SideOfNewOpp = a2SideOfNewOpp + oppSideOfA1A2 - newSideOfA1A2;

        // The new point must lie opposite the other corners across both diagonals
        return (oppSideOfA1A2 * newSideOfA1A2 < 0) && (a2SideOfNewOpp * a1SideOfNewOpp < 0);
    }
}
