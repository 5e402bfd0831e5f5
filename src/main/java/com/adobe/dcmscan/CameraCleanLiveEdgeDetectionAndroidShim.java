/*
 * Tracks a document outline across camera preview frames: getLiveCorners downscales each frame,
 * asks the native getCorners routine for a quad, and counts consecutive frames whose quad stays
 * near the previous one and has a plausible shape. Once the count reaches the threshold, the
 * reported corners are refreshed only when the boundary timer has re-enabled updates, so the
 * displayed outline holds still between ticks. A second timer enables hint selection, which picks
 * a user hint from the same quad. Previous corners, hint and confidence carry over between calls
 * and are seeded with the unit square. Each Timer runs its own thread until cleanup or reset
 * cancels it.
 */
package com.adobe.dcmscan;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.adobe.dcmscan.util.ScanLog;

import java.util.Timer;
import java.util.TimerTask;

public class CameraCleanLiveEdgeDetectionAndroidShim {
    /**
     * A line strength whose magnitude is at or below this counts as zero and is left out of the
     * strength average.
     */
    private final static double kEpsilon = 1.0e-10;
    /**
     * Period in milliseconds at which a confident boundary may be replaced by newly detected
     * corners.
     */
    private final static long LIVE_BOUNDARY_UPDATE_TIME_INTERVAL = 750L;
    private final static long LIVE_BOUNDARY_HINT_UPDATE_TIME_INTERVAL = 1000L;

    private Timer mLiveBoundaryUpdateTimeKeeper;
    private Timer mLiveBoundaryHintUpdateTimeKeeper;
    private double mCornerToleranceLimit;
    /**
     * Number of consecutive passing frames, cleared on any failing frame; setAppropriateHint may
     * set it back to the threshold.
     */
    private long mBoundaryConfidence;
    private long mBoundaryConfidenceThreshold;
    /**
     * Volatile because the timer threads write these flags while getLiveCorners reads them on the
     * caller's thread.
     */
    private volatile boolean mLiveBoundaryUpdateEnabled;
    private volatile boolean mLiveBoundaryHintUpdateEnabled;
    /**
     * True only until the first hint evaluation, so the looking-for-document hint can appear just
     * once.
     */
    private boolean mShouldShowLookingForDocHint = true;

    /**
     * Starts as the unit square, so the first frame's tolerance check compares against the full
     * frame.
     */
    private CCornersInfo mPrevCorners = getFullPageCorners();
    private LiveBoundaryHint mPrevLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintNone;
    private boolean mPrevDetectionResult = false;

    /**
     * Filled in by getLiveCorners; mCornersInfo is null whenever the call returns false.
     */
    public static class CCameraCleanLiveBoundaryOutput {
        public CCornersInfo mCornersInfo;
        public LiveBoundaryHint mLiveBoundaryHint;
    }

    static {
        // Loads the native library that implements getCorners.
        System.loadLibrary("MagicClean");
    }

    /**
     * A null result is treated as no detection for the frame.
     */
    private native CCornersInfo getCorners(Bitmap image);

    /**
     * Both timers fire with zero delay, so the update flags become true almost at once after
     * construction.
     */
    public CameraCleanLiveEdgeDetectionAndroidShim(double cornerToleranceLimit) {
        mCornerToleranceLimit = cornerToleranceLimit;
        mBoundaryConfidence = 0;
        mBoundaryConfidenceThreshold = 3;
        mLiveBoundaryUpdateEnabled = true;
        mLiveBoundaryHintUpdateEnabled = false;
        setupLiveBoundaryUpdateTimer(LIVE_BOUNDARY_UPDATE_TIME_INTERVAL);
        setupLiveBoundaryHintUpdateTimer(LIVE_BOUNDARY_HINT_UPDATE_TIME_INTERVAL);
    }

    private double clip(double min, double max, double val) {
        return val < min ? min : (val > max ? max : val);
    }

    /**
     * Returns true when the confidence count has reached the threshold; the output hint is filled
     * in either way.
     */
    public boolean getLiveCorners(Bitmap liveEdgeDetectionInputBitmap, CCameraCleanLiveBoundaryOutput liveEdgeDetectionOutput) {
        long startTime = System.currentTimeMillis();
        boolean bResetBoundaryConfidence = true;
        // Defaults to the previous state so that a failed scale or detection still reports the
        // last corners and hint.
        liveEdgeDetectionOutput.mCornersInfo = mPrevCorners;
        liveEdgeDetectionOutput.mLiveBoundaryHint = mPrevLiveBoundaryHint;

        int inputWidth = liveEdgeDetectionInputBitmap.getWidth();
        int inputHeight = liveEdgeDetectionInputBitmap.getHeight();
        // Downscale so the image is roughly 320x240 pixels in area
        int dsFactor = (int)clip(1.0, 255.0, Math.floor(Math.sqrt(inputWidth*inputHeight/(320.0*240.0))));
        // For 1920x1080 the area ratio is 2073600/76800 = 27, sqrt is about 5.2, floor gives 5, so
        // the bitmap becomes 384x216; inputs smaller than 320x240 get a factor below 1, which is
        // clipped to 1.
        Bitmap dsBitmap = Bitmap.createScaledBitmap(liveEdgeDetectionInputBitmap, inputWidth / dsFactor, inputHeight / dsFactor, false);

        if (dsBitmap != null) {
            boolean gotValidCorners = false;
            long cornersStart = System.currentTimeMillis();
            CCornersInfo cornersInfo = getCorners(dsBitmap);
            ScanLog.d("TIME", "getCorners: " + (System.currentTimeMillis() - cornersStart));
            if (cornersInfo != null) {
                liveEdgeDetectionOutput.mCornersInfo = cornersInfo;
                gotValidCorners = true;
            }
            boolean isConfidentBoundary = false;
            // Stability is checked against mPrevCorners, which may be the frozen corners rather
            // than the last detection.
            if (gotValidCorners && areCurrentCornersWithinTolerance(liveEdgeDetectionOutput.mCornersInfo, mCornerToleranceLimit) && areCurrentCornersGoodForDisplay(liveEdgeDetectionOutput.mCornersInfo)) {
                bResetBoundaryConfidence = false;
                ++mBoundaryConfidence;
                // When confident and the timer has re-enabled updates, the fresh corners are kept
                // and the flag cleared; otherwise the previous corners are reported so the outline
                // stays still until the next 750 ms tick.
                if (mBoundaryConfidence >= mBoundaryConfidenceThreshold) {
                    isConfidentBoundary = true;
                    if (mLiveBoundaryUpdateEnabled) {
                        mLiveBoundaryUpdateEnabled = false;
                    } else if (gotValidCorners){
                        liveEdgeDetectionOutput.mCornersInfo = mPrevCorners;
                    }
                }
            }
            // The hint timer is cancelled after the first selection, and the flag is not cleared
            // here, so hints are re-evaluated on every later frame.
            if (mLiveBoundaryHintUpdateEnabled) {
                setAppropriateHint(liveEdgeDetectionOutput, isConfidentBoundary);
                mLiveBoundaryHintUpdateTimeKeeper.cancel();
            }
        }

        // A failing frame wipes any confidence, including a value just set by setAppropriateHint,
        // so a forced threshold only survives on passing frames.
        if (bResetBoundaryConfidence) {
            mBoundaryConfidence = 0;
        }

        boolean bRet = (mBoundaryConfidence >= mBoundaryConfidenceThreshold);
        // Saved before the corners are nulled below, so the next frame's tolerance check still has
        // a quad to compare with.
        mPrevCorners = liveEdgeDetectionOutput.mCornersInfo;
        this.mPrevDetectionResult = bRet;
        mPrevLiveBoundaryHint = liveEdgeDetectionOutput.mLiveBoundaryHint;

        long elapsedMillis = System.currentTimeMillis() - startTime;
        ScanLog.d("TIME", "execution time: " + elapsedMillis);
        if (!bRet) {
            liveEdgeDetectionOutput.mCornersInfo=null;
        }

        return bRet;
    }

    /**
     * Each call creates a new Timer, so an existing one must be cancelled first, as
     * setDisplayedBoundaryUpdateInterval and reset do.
     */
    private void setupLiveBoundaryUpdateTimer(long timeInterval) {
        mLiveBoundaryUpdateTimeKeeper = new Timer();
        mLiveBoundaryUpdateTimeKeeper.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                enableLiveBoundaryUpdate();
            }
        }, 0, timeInterval);
    }

    private void setupLiveBoundaryHintUpdateTimer(long timeInterval) {
        mLiveBoundaryHintUpdateTimeKeeper = new Timer();
        mLiveBoundaryHintUpdateTimeKeeper.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                enableLiveBoundaryHintUpdate();
            }
        }, 0, timeInterval);
    }

    private void enableLiveBoundaryHintUpdate() {
        mLiveBoundaryHintUpdateEnabled = true;
    }

    private void enableLiveBoundaryUpdate() {
        mLiveBoundaryUpdateEnabled = true;
    }

    private void resetLiveBoundary() {
        mBoundaryConfidence = 0;
    }

    private void setCornerToleranceLimit(double cornerToleranceLimit) {
        mCornerToleranceLimit = cornerToleranceLimit;
    }

    private void setBoundaryConfidenceThreshold(long boundaryConfidenceThreshold) {
        mBoundaryConfidenceThreshold = boundaryConfidenceThreshold;
    }

    /**
     * Replaces the boundary timer so the new period takes effect from an immediate first tick.
     */
    private void setDisplayedBoundaryUpdateInterval(long liveBoundaryUpdateTimeInterval) {
        mLiveBoundaryUpdateTimeKeeper.cancel();
        setupLiveBoundaryUpdateTimer(liveBoundaryUpdateTimeInterval);
    }

    /**
     * Each coordinate of the four corners must move by at most the limit; with a limit of 0.02 and
     * a previous x of 0.10, a current x of 0.115 passes and 0.13 fails.
     */
    private boolean areCurrentCornersWithinTolerance(CCornersInfo curCornerInfo, double toleranceLimit) {
        PointF[] curCornerPoints = curCornerInfo.getPointsRef();
        PointF[] prevCornerPoints = mPrevCorners.getPointsRef();
        return (
                (Math.abs(curCornerPoints[0].x - prevCornerPoints[0].x) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[0].y - prevCornerPoints[0].y) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[1].x - prevCornerPoints[1].x) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[1].y - prevCornerPoints[1].y) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[2].x - prevCornerPoints[2].x) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[2].y - prevCornerPoints[2].y) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[3].x - prevCornerPoints[3].x) <= toleranceLimit)
                        && (Math.abs(curCornerPoints[3].y - prevCornerPoints[3].y) <= toleranceLimit)
        );
    }

    /**
     * The hint kept from the last frame is rechecked with tighter bounds that trigger more easily,
     * and a new hint needs the looser bounds to be exceeded. Hold-straight is tried before
     * move-closer, then ready-for-capture, then none. Setting either warning hint sets confidence
     * to the threshold. With the default threshold of 3, this puts ready-for-capture at least
     * three passing frames away.
     */
    private void setAppropriateHint(CCameraCleanLiveBoundaryOutput liveEdgeDetectionOutput, boolean isConfidentBoundary) {
        boolean isHintSet = false;

        switch (liveEdgeDetectionOutput.mLiveBoundaryHint) {
            case kLiveBoundaryHintMoveCloser:
                if (canSetMoveCloserHint(liveEdgeDetectionOutput, false)) {
                    liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintMoveCloser;
                    isHintSet = true;
                    mBoundaryConfidence = mBoundaryConfidenceThreshold;
                }
                break;
            case kLiveBoundaryHintHoldCameraStraight:
                if(canSetHoldCameraStraightHint(liveEdgeDetectionOutput, false)) {
                    liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintHoldCameraStraight;
                    isHintSet = true;
                    mBoundaryConfidence = mBoundaryConfidenceThreshold;
                }
                break;
            case kLiveBoundaryHintLookingForDocument:
            case kLiveBoundaryHintNone:
            case kLiveBoundaryHintReadyForCapture:
            default:
                break;
        }

        // A top-right angle of 78 keeps an existing hold-straight hint (below 80) but does not
        // start one (not below 75).
        if (!isHintSet && canSetHoldCameraStraightHint(liveEdgeDetectionOutput, true)) {
            liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintHoldCameraStraight;
            isHintSet = true;
            mBoundaryConfidence = mBoundaryConfidenceThreshold;
        }

        // Average sides of 0.55 and 0.58 give an area near 0.319, which keeps an existing
        // move-closer hint (below 0.35) but does not start one (not below 0.30).
        if (!isHintSet && canSetMoveCloserHint(liveEdgeDetectionOutput, true)) {
            liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintMoveCloser;
            isHintSet = true;
            mBoundaryConfidence = mBoundaryConfidenceThreshold;
        }

        if (!isHintSet && canSetReadyForCaptureHint(liveEdgeDetectionOutput, isConfidentBoundary)) {
            liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintReadyForCapture;
            isHintSet = true;
        }

        if (!isHintSet) {
            liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintNone;
        }

        // Only the first evaluation after construction turns a none result into the
        // looking-for-document hint.
        if (mShouldShowLookingForDocHint && liveEdgeDetectionOutput.mLiveBoundaryHint == LiveBoundaryHint.kLiveBoundaryHintNone) {
            liveEdgeDetectionOutput.mLiveBoundaryHint = LiveBoundaryHint.kLiveBoundaryHintLookingForDocument;
        }

        mShouldShowLookingForDocHint = false;
    }

    /**
     * Rejects a quad with more than one dummy side, any side shorter than 0.30, or any corner
     * angle outside 70 to 110 degrees. Otherwise, the strengths of the sides that are not near
     * zero are averaged and must reach 0.4. Strengths 0.5, 0.3, 0 and 0.6 average 1.4/3, about
     * 0.47, which passes. If all four are near zero the count stays 0 and the strength stays 0.0,
     * so the quad is rejected.
     */
    boolean areCurrentCornersGoodForDisplay(CCornersInfo curCornersInfo) {
        boolean isGoodForDisplay = true;

        int numDummyLines = 0;
        if (curCornersInfo.mQuadInfo.topLineInfo.isDummy) {
            ++numDummyLines;
        }
        if (curCornersInfo.mQuadInfo.rightLineInfo.isDummy) {
            ++numDummyLines;
        }
        if (curCornersInfo.mQuadInfo.bottomLineInfo.isDummy) {
            ++numDummyLines;
        }
        if (curCornersInfo.mQuadInfo.leftLineInfo.isDummy) {
            ++numDummyLines;
        }

        final double minLength = 0.30;
        final double minAngle = 70.0;
        final double maxAngle = 110.0;
        if (numDummyLines > 1
                || curCornersInfo.mQuadInfo.topLineLength < minLength
                || curCornersInfo.mQuadInfo.rightLineLength < minLength
                || curCornersInfo.mQuadInfo.bottomLineLength < minLength
                || curCornersInfo.mQuadInfo.leftLineLength < minLength
                || curCornersInfo.mQuadInfo.topRightAngle < minAngle
                || curCornersInfo.mQuadInfo.topRightAngle > maxAngle
                || curCornersInfo.mQuadInfo.bottomRightAngle < minAngle
                || curCornersInfo.mQuadInfo.bottomRightAngle > maxAngle
                || curCornersInfo.mQuadInfo.bottomLeftAngle < minAngle
                || curCornersInfo.mQuadInfo.bottomLeftAngle > maxAngle
                || curCornersInfo.mQuadInfo.topLeftAngle < minAngle
                || curCornersInfo.mQuadInfo.topLeftAngle > maxAngle) {
            isGoodForDisplay = false;
        } else {
            double boundaryStrength = 0.0;
            int boundaryCount = 0;

            if (Math.abs(curCornersInfo.mQuadInfo.topLineInfo.strength) > kEpsilon) {
                boundaryStrength += curCornersInfo.mQuadInfo.topLineInfo.strength;
                ++boundaryCount;
            }

            if (Math.abs(curCornersInfo.mQuadInfo.bottomLineInfo.strength) > kEpsilon) {
                boundaryStrength += curCornersInfo.mQuadInfo.bottomLineInfo.strength;
                ++boundaryCount;
            }

            if (Math.abs(curCornersInfo.mQuadInfo.leftLineInfo.strength) > kEpsilon) {
                boundaryStrength += curCornersInfo.mQuadInfo.leftLineInfo.strength;
                ++boundaryCount;
            }

            if (Math.abs(curCornersInfo.mQuadInfo.rightLineInfo.strength) > kEpsilon) {
                boundaryStrength += curCornersInfo.mQuadInfo.rightLineInfo.strength;
                ++boundaryCount;
            }

            if (boundaryCount > 0) {
                boundaryStrength = boundaryStrength / boundaryCount;
            }
            final double minBoundaryStrength = 0.4;
            if (boundaryStrength < minBoundaryStrength) {
                isGoodForDisplay = false;
            }
        }
        return isGoodForDisplay;
    }

    private CCornersInfo getAverageOfCurrentCornersAndPrevCorners(CCornersInfo curCornersInfo) {
        CCornersInfo avgCorners = new CCornersInfo();
        PointF[] avgCornerPoints = avgCorners.getPointsRef();
        PointF[] prevCornerPoints = mPrevCorners.getPointsRef();
        PointF[] curCornerPoints = curCornersInfo.getPointsRef();
        avgCornerPoints[0].x = (prevCornerPoints[0].x + curCornerPoints[0].x) / 2;
        avgCornerPoints[0].y = (prevCornerPoints[0].y + curCornerPoints[0].y) / 2;
        avgCornerPoints[1].x = (prevCornerPoints[1].x + curCornerPoints[1].x) / 2;
        avgCornerPoints[1].y = (prevCornerPoints[1].y + curCornerPoints[1].y) / 2;
        avgCornerPoints[2].x = (prevCornerPoints[2].x + curCornerPoints[2].x) / 2;
        avgCornerPoints[2].y = (prevCornerPoints[2].y + curCornerPoints[2].y) / 2;
        avgCornerPoints[3].x = (prevCornerPoints[3].x + curCornerPoints[3].x) / 2;
        avgCornerPoints[3].y = (prevCornerPoints[3].y + curCornerPoints[3].y) / 2;
        return avgCorners;
    }

    /**
     * Points run (0,0), (1,0), (1,1), (0,1), covering the whole frame.
     */
    private CCornersInfo getFullPageCorners() {
        CCornersInfo fpc = new CCornersInfo();
        PointF[] fullPageCornerPoints = fpc.getPointsRef();
        fullPageCornerPoints[0].x = 0.0f;
        fullPageCornerPoints[0].y = 0.0f;

        fullPageCornerPoints[1].x = 1.0f;
        fullPageCornerPoints[1].y = 0.0f;

        fullPageCornerPoints[2].x = 1.0f;
        fullPageCornerPoints[2].y = 1.0f;

        fullPageCornerPoints[3].x = 0.0f;
        fullPageCornerPoints[3].y = 1.0f;
        return fpc;
    }

    /**
     * Returns true when opposite sides differ in length by more than the allowed amount or any
     * angle leaves the range. Soft limits (0.35, 75 to 105) are harder to exceed than the hard
     * ones (0.30, 80 to 100).
     */
    private boolean canSetHoldCameraStraightHint(CCameraCleanLiveBoundaryOutput liveEdgeDetectionOutput, boolean useSoftLimits) {
        boolean bRet = false;
        if (liveEdgeDetectionOutput.mCornersInfo != null) {
            double maxAllowedLenDiff = useSoftLimits ? 0.35 : 0.30;
            double minAngle = useSoftLimits ? 75 : 80;
            double maxAngle = useSoftLimits ? 105 : 100;

            if ((Math.abs(liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.topLineLength - liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.bottomLineLength) > maxAllowedLenDiff)
                    || (Math.abs(liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.leftLineLength - liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.rightLineLength) > maxAllowedLenDiff)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.topRightAngle < minAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.topRightAngle > maxAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.bottomRightAngle < minAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.bottomRightAngle > maxAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.bottomLeftAngle < minAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.bottomLeftAngle > maxAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.topLeftAngle < minAngle)
                    || (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.topLeftAngle > maxAngle)
            ) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Uses the mean of opposite sides as width and height. It needs both a small area and both
     * sides under the cap, so a long thin quad of 0.9 by 0.3 is not flagged even though its area
     * is 0.27.
     */
    private boolean canSetMoveCloserHint(CCameraCleanLiveBoundaryOutput liveEdgeDetectionOutput, boolean useSoftLimits) {
        boolean bRet = false;
        if (liveEdgeDetectionOutput.mCornersInfo != null) {
            double minAreaRequired = useSoftLimits ? 0.30 : 0.35;
            double maxSideLength = useSoftLimits ? 0.60 : 0.65;

            double avgWidth = (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.topLineLength + liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.bottomLineLength) / 2;
            double avgHeight = (liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.leftLineLength + liveEdgeDetectionOutput.mCornersInfo.mQuadInfo.rightLineLength) / 2;
            if (avgWidth * avgHeight < minAreaRequired && (avgWidth < maxSideLength && avgHeight < maxSideLength)) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Requires the boundary to be confident for this frame and the count to reach twice the
     * threshold, which is 6 with the default threshold of 3.
     */
    private boolean canSetReadyForCaptureHint(CCameraCleanLiveBoundaryOutput liveEdgeDetectionOutput, boolean isConfidentBoundary) {
        boolean bRet = false;
        if (liveEdgeDetectionOutput.mCornersInfo != null) {
            if (isConfidentBoundary && mBoundaryConfidence >= 2 * mBoundaryConfidenceThreshold) {
                bRet = true;
            }
        }
        return bRet;
    }

    public enum LiveBoundaryHint {

        kLiveBoundaryHintNone, kLiveBoundaryHintLookingForDocument, kLiveBoundaryHintMoveCloser,
        kLiveBoundaryHintHoldCameraStraight, kLiveBoundaryHintReadyForCapture
    }

    /**
     * Cancels both timers so their threads stop; the object should not be used for further
     * detection afterwards.
     */
    public void cleanup() {
        mLiveBoundaryUpdateTimeKeeper.cancel();
        mLiveBoundaryHintUpdateTimeKeeper.cancel();
    }

    /**
     * Restores the unit square, clears confidence and restarts both timers. The previous hint, the
     * hint flag and the looking-for-document flag are left as they are.
     */
    public void reset() {
        mPrevCorners = getFullPageCorners();
        mBoundaryConfidence = 0;
        mLiveBoundaryUpdateTimeKeeper.cancel();
        mLiveBoundaryHintUpdateTimeKeeper.cancel();
        setupLiveBoundaryUpdateTimer(LIVE_BOUNDARY_UPDATE_TIME_INTERVAL);
        setupLiveBoundaryHintUpdateTimer(LIVE_BOUNDARY_HINT_UPDATE_TIME_INTERVAL);
    }
}
