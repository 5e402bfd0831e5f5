/*
 * An ImageView serves as a movable, resizable crop frame over a sibling image view in the same
 * RelativeLayout, and it cuts that sibling's bitmap. refreshScaledImageRect must run after layout.
 * It finds the sibling, its fit scale and its displayed rect, and updateRectPosition then places
 * the frame from the crop rect, which is kept in bitmap pixels. A touch down near a corner starts
 * a resize; a touch elsewhere starts a move. Each move rewrites the layout params, kept inside the
 * displayed image, and touch up converts the frame back into bitmap coordinates. cropImage and
 * rotateImage read the sibling found by the refresh.
 */
package com.adobe.libs.signature.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.libs.buildingblocks.utils.BBGraphicsUtils;
import com.adobe.libs.buildingblocks.utils.BBImageUtils;
import com.adobe.libs.signature.R;
import com.adobe.libs.signature.SGContext;

public class SGCropImageView extends ImageView {
    /**
     * The constant order must match the corner order written into mGrabberPoints in touch_start,
     * because getTouchedGrabber maps an array index to a constant through values().
     */
    private enum GRABBER_TYPE {
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        NO_GRABBER
    }

    private ImageView mImageToBeCroppedView;
    private static final int TOUCH_TOLERANCE = 4;
    /**
     * The frame view extends this far beyond the crop area on every side, so the frame's bounds
     * are inset by it to get the crop area and outset by it when the frame is placed.
     */
    private static final int CROP_VIEW_PADDING = (int) SGContext.getInstance().getAppContext().getResources().getDimension(R.dimen.crop_view_padding);
    /**
     * This is the touch radius around a corner, and twice it plus the grabber spacing gives the
     * minimum frame size while resizing.
     */
    private final static int GRABBER_SIZE = (int) SGContext.getInstance().getAppContext().getResources().getDimension (R.dimen.grabber_width) + CROP_VIEW_PADDING;
    private final static int PADDING_BETWEEN_GRABBERS = (int) SGContext.getInstance().getAppContext().getResources().getDimension(R.dimen.padding_between_grabbers);


    /**
     * Displayed pixels per bitmap pixel, set by refreshScaledImageRect; every conversion between
     * bitmap and parent coordinates multiplies or divides by it.
     */
    private double mScale;
    private boolean mIsResizing;
    /**
     * The last raw screen position at which a move was applied; deltas are measured from it.
     */
    private float mX, mY;
    private Point mParentOrigin;

    /**
     * The displayed image outset by the padding, in screen coordinates, captured on touch down and
     * used to bound moves and resizes.
     */
    private Rect mImageRect;
    private Point[] mGrabberPoints; // accessed by GRABBER_TYPE

    private GRABBER_TYPE mGrabberType = GRABBER_TYPE.NO_GRABBER;

    /**
     * Stored in parent coordinates, since it is built from the sibling's getLeft and getTop.
     */
    private final Rect mScaledImageRect = new Rect();
    /**
     * Kept in bitmap pixel coordinates, not view coordinates.
     */
    private final Rect mCurrentCropRect = new Rect();
    /**
     * Used only as a fallback while the current crop rect is still empty.
     */
    private final Rect mInitialCropRect = new Rect();

    public SGCropImageView(Context context, int drawableID, Rect initialCropArea) {
        super(context);
        
        // The frame's drawable is stretched to whatever size the layout params give the view.
        this.setScaleType(ScaleType.FIT_XY);
        this.setImageResource(drawableID);
        mInitialCropRect.set(initialCropArea);

        initComponents();
    }

    private void initComponents() {
        mGrabberPoints = new Point[4];
        for (int grabberIndex = 0; grabberIndex < mGrabberPoints.length; grabberIndex++) {
            mGrabberPoints[grabberIndex] = new Point();
        }
    }

    /**
     * Rotates the sibling's bitmap and maps the crop rect about the bitmap centres. The rect's
     * centre is moved to the origin, rotated, then moved to the rotated bitmap's centre. For
     * example, with a 100x50 bitmap and a 50x100 result at 90 degrees, point (0,0) becomes
     * (-50,-25), then (25,-50), then (50,0). The frame itself is not repositioned here.
     */
    public void rotateImage(int angle) {
        Bitmap   bitmap = ((BitmapDrawable) mImageToBeCroppedView.getDrawable() ).getBitmap();
        Bitmap rotatedBitmap = BBImageUtils.rotateImage(bitmap, angle);
        mImageToBeCroppedView.setImageBitmap(rotatedBitmap);
        
        // create the translation matrix we need
        Matrix m = new Matrix();
        m.postTranslate(-bitmap.getWidth()/2f, -bitmap.getHeight()/2f);
        // some rotation
        m.postRotate(angle);
        // some translation
        m.postTranslate(rotatedBitmap.getWidth()/2f, rotatedBitmap.getHeight()/2f);
        
        // convert the rect to RectF so the matrix can map it
        RectF rf = new RectF();
        // map the source rect to destination rect, from which
        // we will recover the CropRect
        m.mapRect(rf, new RectF(mCurrentCropRect));
        // Rounding back to integers can shift edges by a pixel.
        rf.round(mCurrentCropRect);
    }

    /**
     * Picks the nearest corner whose squared distance is below GRABBER_SIZE squared. With
     * GRABBER_SIZE 40 the limit is 1600, so a touch 30 px off on both axes gives 1800 and misses.
     * On equal distances the earlier corner wins, because the comparison is strict.
     */
    private GRABBER_TYPE getTouchedGrabber(float touchedX, float touchedY) {
        int minHitSpace = GRABBER_SIZE * GRABBER_SIZE;
        GRABBER_TYPE retGrabber = GRABBER_TYPE.NO_GRABBER;
        Point touchPoint = new Point((int)touchedX, (int)touchedY);
        double distanceFromClosestGrabberCenter = Integer.MAX_VALUE;
        int grabberIndex = 0;

        for(Point grabberPoint:mGrabberPoints) {
            double distance = BBGraphicsUtils.getDistanceBetweenPoints(touchPoint, grabberPoint);
            int hitSpace = (int) (Math.pow (grabberPoint.x-touchedX, 2) + Math.pow (grabberPoint.y - touchedY, 2));

            if (hitSpace < minHitSpace && distance < distanceFromClosestGrabberCenter) {
                distanceFromClosestGrabberCenter = distance;
                retGrabber = GRABBER_TYPE.values()[grabberIndex];
            }
            grabberIndex++;
        }

        return retGrabber;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates stay stable while the view itself moves under the finger, and
        // they match getLocationOnScreen.
        float x = event.getRawX();
        float y = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touch_up();
                break;
            default:
                // Every event is consumed, so touches never fall through to views below.
                return true;
        }

        return true;
    }

    // when ACTION_DOWN start touch according to X,Y values
    private void touch_start(float x, float y) {
        int[] viewOrigin = {0, 0};

        getLocationOnScreen(viewOrigin);
        int viewLeft = viewOrigin[0];
        int viewTop = viewOrigin[1];
        int viewRight = viewLeft + getWidth();
        int viewBottom = viewTop + getHeight();

        // These are the view's screen corners, in the same order as the enum constants.
        mGrabberPoints[0].x = viewLeft; mGrabberPoints[0].y = viewTop;
        mGrabberPoints[1].x = viewRight; mGrabberPoints[1].y = viewTop;
        mGrabberPoints[2].x = viewLeft; mGrabberPoints[2].y = viewBottom;
        mGrabberPoints[3].x = viewRight; mGrabberPoints[3].y = viewBottom;

        mGrabberType = getTouchedGrabber(x, y);

        RelativeLayout parentLayout = (RelativeLayout) getParent();

        // The parent's screen origin is used later to turn screen positions back into margins
        // relative to the parent.
        parentLayout.getLocationOnScreen(viewOrigin);
        mParentOrigin = new Point(viewOrigin[0], viewOrigin[1]);
        Rect sourceRect = new Rect(mScaledImageRect);
        // The frame includes the padding, so the bounds are widened by it, letting the crop area
        // reach the image edges.
        sourceRect.inset(-CROP_VIEW_PADDING, -CROP_VIEW_PADDING);

        mImageRect = new Rect(mParentOrigin.x + sourceRect.left,
                mParentOrigin.y + sourceRect.top,
                mParentOrigin.x + sourceRect.left + sourceRect.width(),
                mParentOrigin.y + sourceRect.top + sourceRect.height());

        mX = x;
        mY = y;

        switch (mGrabberType) {
            case LEFT_TOP:
            case RIGHT_TOP:
            case LEFT_BOTTOM:
            case RIGHT_BOTTOM:
                mIsResizing = true;
                break;
            default:
                mIsResizing = false;
                break;
        }
    }

    // when ACTION_MOVE move touch according to the X,Y values
    private boolean touch_move(float x, float y) {
        boolean isActionHandled = false;

        int[] viewOrigin = {0, 0};

        getLocationOnScreen(viewOrigin);
        int viewLeft = viewOrigin[0];
        int viewTop = viewOrigin[1];

        // Because mX and mY advance only when a change is applied, small motions build up until
        // one axis reaches TOUCH_TOLERANCE.
        int dx = (int) (x - mX);
        int dy = (int) (y - mY);

        if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE) {
            if (mIsResizing) {
                // The same minimum applies to both width and height.
                final int minWidth = GRABBER_SIZE * 2 + PADDING_BETWEEN_GRABBERS;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

                switch (mGrabberType) {
                    case LEFT_TOP:
                        // The corner opposite the grabber stays fixed while the deltas are
                        // clamped. For example, with width 200, minWidth 100 and dx 150, the width
                        // would be 50, so dx becomes 100 and the width becomes 100.
                        if (getWidth() - dx < minWidth) dx = getWidth() - minWidth;
                        if (getHeight() - dy < minWidth) dy = getHeight() - minWidth;
                        params = new RelativeLayout.LayoutParams(getWidth() - dx, getHeight() - dy);
                        // These margins are screen coordinates for now; they are converted to
                        // parent-relative values only after clipping.
                        params.setMargins(viewLeft + dx, viewTop + dy, 0, 0);
                        break;

                    case RIGHT_TOP:
                        if (getWidth() + dx < minWidth) dx = minWidth - getWidth();
                        if (getHeight() - dy < minWidth) dy = getHeight() - minWidth;
                        params = new RelativeLayout.LayoutParams(getWidth() + dx, getHeight() - dy);
                        params.setMargins(viewLeft, viewTop + dy, 0, 0);
                        break;

                    case LEFT_BOTTOM:
                        if (getWidth() - dx < minWidth) dx = getWidth() - minWidth;
                        if (getHeight() + dy < minWidth) dy = minWidth - getHeight();
                        params = new RelativeLayout.LayoutParams(getWidth() - dx, getHeight() + dy);
                        params.setMargins(viewLeft + dx, viewTop, 0, 0);
                        break;

                    case RIGHT_BOTTOM:
                        if (getWidth() + dx < minWidth) dx = minWidth - getWidth();
                        if (getHeight() + dy < minWidth) dy = minWidth - getHeight();
                        params = new RelativeLayout.LayoutParams(getWidth() + dx, getHeight() + dy);
                        params.setMargins(viewLeft, viewTop, 0, 0);
                        break;

                }

                Rect intersectingRect = new Rect(params.leftMargin, params.topMargin,
                        params.leftMargin + params.width,
                        params.topMargin + params.height);
                // intersect clips the candidate to the image bounds in place. If the clipped frame
                // falls below the minimum, nothing changes and the stored touch point is kept, so
                // the delta keeps growing.
                if (intersectingRect.intersect(mImageRect)
                        && intersectingRect.width() >= minWidth
                        && intersectingRect.height() >= minWidth) {
                    mX = x;
                    mY = y;

                    params.width = intersectingRect.width();
                    params.height = intersectingRect.height();
                    params.setMargins(intersectingRect.left - mParentOrigin.x,
                                      intersectingRect.top - mParentOrigin.y, 0, 0);
                    setLayoutParams(params);
                }
            } else {
                // In move mode the touch point advances even when the move is later rejected.
                mX = x;
                mY = y;

                Rect moveRect = new Rect(viewLeft + dx, viewTop + dy, viewLeft + dx + getWidth(), viewTop + dy + getHeight());
                if (Rect.intersects(moveRect, mImageRect)) {
                    int newHeight = getHeight(), newWidth = getWidth();
                    // A frame larger than the image is shrunk to the image size on that axis.
                    if (mImageRect.height() < newHeight) {
                        newHeight = mImageRect.height();
                    }
                    // The top is shifted when both edges stay inside, snapped to the image top
                    // when it would pass above, or snapped so the bottom meets the image bottom.
                    // For example, with the image spanning 100 to 500, viewTop 120 and dy -40 give
                    // a top of 80, so viewTop snaps to 100.
                    if (mImageRect.bottom > moveRect.bottom) {
                        if (mImageRect.top < moveRect.top) {
                            viewTop += dy;
                        } else {
                            viewTop = mImageRect.top;
                        }
                    } else {
                        viewTop = mImageRect.bottom - newHeight;
                    }

                    if (mImageRect.width() < newWidth) {
                        newWidth = mImageRect.width();
                    }
                    if (mImageRect.right > moveRect.right) {
                        if (mImageRect.left < moveRect.left) {
                            viewLeft += dx;
                        } else {
                            viewLeft = mImageRect.left;
                        }
                    } else {
                        viewLeft = mImageRect.right - newWidth;
                    }

                    Rect modMoveRect = new Rect(viewLeft, viewTop, viewLeft + newWidth, viewTop + newHeight);

                    // The move is applied only if the adjusted frame lies fully inside the bounds.
                    if (mImageRect.contains(modMoveRect)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
                        params.setMargins(viewLeft - mParentOrigin.x, viewTop - mParentOrigin.y, 0, 0);
                        setLayoutParams(params);
                    }
                }
            }
            isActionHandled = true;
        }
        return isActionHandled;
    }

    // when ACTION_UP stop touch
    private void touch_up() {
        // These edges are relative to the parent, the same space as mScaledImageRect.
        Rect cropRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        Rect paddedCropRect = new Rect(cropRect);
        paddedCropRect.inset(CROP_VIEW_PADDING, CROP_VIEW_PADDING);

        // For example, a padded left edge of 130, an image left of 100 and a scale of 0.5 give
        // bitmap column 60.
        mCurrentCropRect.left = (int) ((paddedCropRect.left - mScaledImageRect.left)/mScale);
        mCurrentCropRect.top = (int) ((paddedCropRect.top - mScaledImageRect.top)/mScale);
        mCurrentCropRect.right = mCurrentCropRect.left + (int)(paddedCropRect.width() / mScale);
        mCurrentCropRect.bottom = mCurrentCropRect.top + (int) (paddedCropRect.height() / mScale);
        // The frame is re-placed from the truncated bitmap rect, so it snaps to whole bitmap
        // pixels.
        updateRectPosition();
    }

    /**
     * @return Cropped image bitmap
     */
    public Bitmap cropImage() {
        Bitmap bitmap = ((BitmapDrawable) mImageToBeCroppedView.getDrawable() ).getBitmap();

        // Make and refresh the RectF where crop rect is set
        Rect relevantRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        relevantRect.inset(CROP_VIEW_PADDING, CROP_VIEW_PADDING);

        // Calculate the parameters required for crop
        final int cropLeft = (int)((relevantRect.left - mScaledImageRect.left)/ mScale);
        final int cropTop = (int) ((relevantRect.top - mScaledImageRect.top)/ mScale);
        final int cropWidth = (int) (relevantRect.width()/ mScale);
        final int cropHeight = (int) (relevantRect.height()/ mScale);
        relevantRect.set(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);

        // Intersect with valid bitmap rect
        Rect validRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rect is clipped so truncation or frame overhang cannot reach past the bitmap's
        // edges.
        relevantRect.intersect(validRect);

        // Crop the bitmap
        return Bitmap.createBitmap(bitmap, relevantRect.left, relevantRect.top, relevantRect.width(), relevantRect.height());
    }

    /**
     * Calculate the part of the imageview that displays the scaled down image
     * And store it in mScaledImageRect
     */
    public void refreshScaledImageRect() {
        RelativeLayout parentLayout = (RelativeLayout)getParent();
        if (parentLayout != null) {
            mImageToBeCroppedView = (ImageView) parentLayout.findViewById(R.id.signature_imageview);
            // The padding is removed from both sides of each axis to get the space available for
            // the image.
            int imageViewHeight = mImageToBeCroppedView.getMeasuredHeight() - CROP_VIEW_PADDING*2;
            int imageViewWidth = mImageToBeCroppedView.getMeasuredWidth() - CROP_VIEW_PADDING*2;

            // Before the sibling is measured its sizes are zero, so the scale and displayed rect
            // keep their previous values.
            if (imageViewHeight > 0 && imageViewWidth > 0) {
                int drawableHeight = mImageToBeCroppedView.getDrawable().getIntrinsicHeight();
                int drawableWidth = mImageToBeCroppedView.getDrawable().getIntrinsicWidth();

                double yScale = (double) imageViewHeight / drawableHeight;
                double xScale = (double) imageViewWidth / drawableWidth;
                // The smaller scale fits the whole drawable while keeping its aspect ratio. For
                // example, 400x300 available and an 800x400 drawable give 0.5 and 0.75, so 0.5 is
                // used and the image is shown at 400x200.
                mScale = Math.min(xScale, yScale);

                int scaledDrawableWidth = (int) (drawableWidth * mScale);
                int scaledDrawableHeight = (int) (drawableHeight * mScale);


                // This is the centre of the available area in parent coordinates, so the scaled
                // image is centred within it.
                int scaledDrawableCenter_Y = mImageToBeCroppedView.getTop() +
                        imageViewHeight / 2 + CROP_VIEW_PADDING;

                int scaledDrawableCenter_X = mImageToBeCroppedView.getLeft() +
                        imageViewWidth / 2 + CROP_VIEW_PADDING;

                mScaledImageRect.left = scaledDrawableCenter_X - scaledDrawableWidth / 2;
                mScaledImageRect.top = scaledDrawableCenter_Y - scaledDrawableHeight / 2;
                mScaledImageRect.right = mScaledImageRect.left + scaledDrawableWidth;
                mScaledImageRect.bottom = mScaledImageRect.top + scaledDrawableHeight;
            }
        }
    }

    public void updateRectPosition() {
        // The initial rect is adopted only while no crop rect has been set.
        if(mCurrentCropRect.isEmpty() && !mInitialCropRect.isEmpty()) setCurrentCropRect(mInitialCropRect);
        if(!mCurrentCropRect.isEmpty()) {
            // Maps the bitmap rect into parent coordinates through the displayed image's origin
            // and scale, then outsets it by the padding to size the frame view.
            Point uiTopLeft = new Point(mScaledImageRect.left + (int) (mCurrentCropRect.left * mScale), mScaledImageRect.top + (int) (mCurrentCropRect.top * mScale));
            Rect uiCropRect = new Rect(uiTopLeft.x, uiTopLeft.y, uiTopLeft.x + (int) (mCurrentCropRect.width() * mScale), uiTopLeft.y + (int) (mCurrentCropRect.height() * mScale));
            uiCropRect.inset(-CROP_VIEW_PADDING, -CROP_VIEW_PADDING);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(uiCropRect.width(), uiCropRect.height());
            // Only the left and top margins position the frame within the RelativeLayout.
            params.setMargins(uiCropRect.left, uiCropRect.top, 0, 0);
            setLayoutParams(params);
        }
    }

    public void setCurrentCropRect(final Rect updatedCropRect) {
        mCurrentCropRect.set(updatedCropRect);
    }
}
