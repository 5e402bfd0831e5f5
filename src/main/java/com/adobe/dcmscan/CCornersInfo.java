/*
 * Holds four corner points of a detected quadrangle, a maximum output image area, and a QuadInfo
 * with per-side line data, side lengths and corner angles. The no-argument constructor fills every
 * point with (0,0) and gives each side an empty LineInfo. The other constructor keeps the given
 * array and QuadInfo by reference. getClonedPoints hands out an independent copy, while
 * getPointsRef exposes the live array.
 */
package com.adobe.dcmscan;

import android.graphics.PointF;

public class CCornersInfo {

    /********************************************
     *  Class Defines
     ********************************************/
    public static class LineInfo {
        double a, b, c;                // Line Equation Parameters
        boolean bNearHorizontal;
        double theta;
        double rating;
        double[] weights;
        int numSupportingLines;
        int numVotes;
        double strength;
        boolean isDummy;


        /**
         * Leaves every field at its Java default: zeros, false, and a null weights array.
         */
        public LineInfo() {
        }

        /**
         * The weights array is stored by reference, so later writes to it by the caller show up
         * here.
         */
        public LineInfo(double _a, double _b, double _c,
                        boolean _bNearHorizontal,
                        double _theta, double _rating, double[] _weights,
                        int _numSupportingLines, int _numVotes, double _strength,
                        boolean _isDummy) {
            a = _a;
            b = _b;
            c = _c;
            bNearHorizontal = _bNearHorizontal;
            theta = _theta;
            rating = _rating;
            weights = _weights;
            numSupportingLines = _numSupportingLines;
            numVotes = _numVotes;
            strength = _strength;
            isDummy = _isDummy;
        }
    }

    public static class QuadInfo {
        // Detected Line Information
        LineInfo topLineInfo, bottomLineInfo, leftLineInfo, rightLineInfo;

        // Detected Quadrangle Information
        double topLineLength, rightLineLength, bottomLineLength, leftLineLength;
        double topRightAngle, bottomRightAngle, bottomLeftAngle, topLeftAngle;

        /**
         * Each side gets its own default LineInfo, so none is null; lengths and angles start at 0.
         */
        public QuadInfo() {
            topLineInfo = new LineInfo();
            bottomLineInfo = new LineInfo();
            leftLineInfo = new LineInfo();
            rightLineInfo = new LineInfo();
        }

        /**
         * The four LineInfo objects are kept by reference, not copied.
         */
        public QuadInfo(LineInfo _topLineInfo, LineInfo _bottomLineInfo, LineInfo _leftLineInfo, LineInfo _rightLineInfo,
                        double _topLineLength, double _rightLineLength, double _bottomLineLength, double _leftLineLength,
                        double _topRightAngle, double _bottomRightAngle, double _bottomLeftAngle, double _topLeftAngle) {

            topLineInfo = _topLineInfo;
            bottomLineInfo = _bottomLineInfo;
            leftLineInfo = _leftLineInfo;
            rightLineInfo = _rightLineInfo;

            topLineLength = _topLineLength;
            rightLineLength = _rightLineLength;
            bottomLineLength = _bottomLineLength;
            leftLineLength = _leftLineLength;

            topRightAngle = _topRightAngle;
            bottomRightAngle = _bottomRightAngle;
            bottomLeftAngle = _bottomLeftAngle;
            topLeftAngle = _topLeftAngle;
        }
    }

    CCornersInfo.QuadInfo mQuadInfo;

    private PointF[] mPoints;
    private double mMaxOutputImageArea;

    public CCornersInfo() {
        // After the loop, each of the four slots holds a distinct PointF at (0,0), so moving one
        // point never moves another.
        mPoints = new PointF[4];
        for (int i = 0; i < 4; ++i) {
            mPoints[0] = new PointF(0, 0);
            mPoints[1] = new PointF(0, 0);
            mPoints[2] = new PointF(0, 0);
            mPoints[3] = new PointF(0, 0);
        }

        mQuadInfo = new CCornersInfo.QuadInfo();
    }


    /**
     * Keeps the array and QuadInfo by reference, so later edits by the caller are visible through
     * getPointsRef.
     */
    public CCornersInfo(PointF[] _points, double maxOutputImageArea, CCornersInfo.QuadInfo _quadInfo) {
        mPoints = _points;
        mMaxOutputImageArea = maxOutputImageArea;
        mQuadInfo = _quadInfo;
    }

    /**
     * Returns a copy, so callers may move points without changing this object's corners.
     */
    public PointF[] getClonedPoints() {
        return deepClone(mPoints);
    }

    /**
     * Returns the internal array itself, so writes through it change this object's points.
     */
    public PointF[] getPointsRef() {
        return mPoints;
    }

    /**
     * Copies each non-null PointF into a new one at the same index. Null slots stay null, and a
     * null input array throws NullPointerException.
     */
    private PointF[] deepClone(PointF[] inputPoints) {

        PointF[] temp = new PointF[inputPoints.length];
        for (int i = temp.length - 1; i >= 0; i--) {
            PointF p = inputPoints[i];
            if (p != null) {
                temp[i] = new PointF(p.x, p.y);
            }
        }

        return temp;
    }

}
