/*
 * Immutable scan settings built through Builder, which starts from fixed defaults and chains one
 * setter per field. The object is Parcelable so it can travel in an Intent under
 * EXTRA_CONFIGURATION. writeToParcel and the Parcel constructor must list the fields in the same
 * order and with the same types, or every later field is read wrongly.
 */
package com.adobe.dcmscan;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanConfiguration implements Parcelable {

    /**
     * The chosen constant travels through the parcel by name.
     */
    public enum ReviewScreenActionButtonType { SAVE_PDF, ATTACH }

    private final String mProductName;
    private final String mProductVersion;
    private final boolean mOutputDebugImages;
    private final boolean mDetectEdges;
    private final boolean mAutoClean;
    private final boolean mSimulateCropFailure;
    private final boolean mSimulateCleanFailure;
    private final boolean mLiveEdgeDetectionEnabled;
    /**
     * Set by maximumImageSize, whose parameter is a pixel count; the builder default is 8,000,000.
     */
    private final int mImageSize;
    private final boolean mLaunchScanIntoPhotoLibrary;
    private final boolean mShowScanConfirmationScreen;
    private final ReviewScreenActionButtonType mReviewScreenActionButtonType;

    /**
     * Booleans are written to the parcel as single bytes using these two values.
     */
    private static final byte FALSE_BYTE = 0;
    private static final byte TRUE_BYTE = 1;

    /**
     * Extra key under which a configuration is meant to be stored.
     */
    public static final String EXTRA_CONFIGURATION = "scanConfiguration";

    /**
     * Used by Parcel to rebuild instances; it hands the parcel to the protected constructor, which
     * reads fields in write order.
     */
    public static final Creator<ScanConfiguration> CREATOR = new Creator<ScanConfiguration>() {
        @Override
        public ScanConfiguration createFromParcel(Parcel in) {
            return new ScanConfiguration(in);
        }

        @Override
        public ScanConfiguration[] newArray(int size) {
            return new ScanConfiguration[size];
        }
    };

    /**
     * Private so that instances come only from Builder.build or from a parcel.
     */
    private ScanConfiguration(String productName,
                             String productVersion,
                             boolean outputDebugImages,
                             boolean detectEdges,
                             boolean autoClean,
                             boolean simulateCropFailure,
                             boolean simulateCleanFailure,
                             boolean liveEdgeDetectionEnabled,
                             int imageSizeInPixels,
                             boolean launchScanIntoPhotoLibrary,
                             boolean showScanConfirmationScreen,
                             ReviewScreenActionButtonType reviewScreenActionButtonType) {
        this.mProductName = productName;
        this.mProductVersion = productVersion;
        this.mOutputDebugImages = outputDebugImages;
        this.mDetectEdges = detectEdges;
        this.mAutoClean = autoClean;
        this.mSimulateCropFailure = simulateCropFailure;
        this.mSimulateCleanFailure = simulateCleanFailure;
        this.mLiveEdgeDetectionEnabled = liveEdgeDetectionEnabled;
        this.mImageSize = imageSizeInPixels;
        this.mLaunchScanIntoPhotoLibrary = launchScanIntoPhotoLibrary;
        this.mShowScanConfirmationScreen = showScanConfirmationScreen;
        this.mReviewScreenActionButtonType = reviewScreenActionButtonType;
    }

    public String productName() {
        return mProductName;
    }

    public String productVersion() {
        return mProductVersion;
    }

    public boolean shouldOutputDebugImages() {
        return mOutputDebugImages;
    }

    /**
     * Returns the value set through Builder.detectEdges, which defaults to true.
     */
    public boolean enableMagicClean() {
        return mDetectEdges;
    }

    public boolean autoClean() {
        return mAutoClean;
    }

    public boolean simulateCropFailure() {
        return mSimulateCropFailure;
    }

    public boolean simulateCleanFailure() {
        return mSimulateCleanFailure;
    }

    public boolean liveEdgeDetectionEnabled() { return mLiveEdgeDetectionEnabled; }

    public int imageSize() {
        return mImageSize;
    }

    public boolean launchScanIntoPhotoLibrary() {
        return mLaunchScanIntoPhotoLibrary;
    }

    public boolean showScanConfirmationScreen() {
        return mShowScanConfirmationScreen;
    }

    public ReviewScreenActionButtonType reviewScreenActionButtonType() {
        return mReviewScreenActionButtonType;
    }

    /**
     * Same as standardConfig: a fresh Builder holding the constructor defaults.
     */
    public static Builder defaultConfig() {
        return standardConfig();
    }

    public static Builder standardConfig() {
        return new Builder();
    }

    /**
     * The default builder with outputDebugImages already set to true; other setters can still be
     * chained on it.
     */
    public static Builder debugConfig() {
        return defaultConfig().outputDebugImages(true);
    }

    /**
     * Mutable collector for ScanConfiguration values. Each setter returns this so calls chain, and
     * build copies the current values, so one builder can make several configurations.
     */
    public static class Builder {
        private String mProductName;
        private String mProductVersion;
        private boolean mOutputDebugImages;
        private boolean mDetectEdges;
        private boolean mAutoClean;
        private boolean mSimulateCropFailure;
        private boolean mSimulateCleanFailure;
        private boolean mLiveEdgeDetectionEnabled;
        private int mImageSize;
        private boolean mLaunchScanIntoPhotoLibrary;
        private boolean mShowScanConfirmationScreen;
        private ReviewScreenActionButtonType mReviewScreenActionButtonType;

        /**
         * Defaults: no product name or version, edge detection, auto clean and the confirmation
         * screen on, debug output, failure simulation, live edge detection and photo library
         * launch off, an 8,000,000 pixel image size, and SAVE_PDF as the review action.
         */
        private Builder() {
            this.mProductName = null;
            this.mProductVersion = null;
            this.mOutputDebugImages = false;
            this.mDetectEdges = true;
            this.mAutoClean = true;
            // 8 * (1000 * 1000) is 8,000,000, well inside int range.
            this.mImageSize = 8 * (1000 * 1000);
            this.mSimulateCropFailure = false;
            this.mSimulateCleanFailure = false;
            this.mLiveEdgeDetectionEnabled = false;
            this.mLaunchScanIntoPhotoLibrary = false;
            this.mShowScanConfirmationScreen = true;
            this.mReviewScreenActionButtonType = ReviewScreenActionButtonType.SAVE_PDF;
        }

        public Builder setProductName(String productName) {
            this.mProductName = productName;
            return this;
        }

        public Builder setProductVersion(String productVersion) {
            this.mProductVersion = productVersion;
            return this;
        }

        public Builder outputDebugImages(boolean enable) {
            this.mOutputDebugImages = enable;
            return this;
        }

        public Builder detectEdges(boolean enable) {
            this.mDetectEdges = enable;
            return this;
        }

        public Builder autoClean(boolean enable) {
            this.mAutoClean = enable;
            return this;
        }

        public Builder simulateCropFailure(boolean enable) {
            this.mSimulateCropFailure = enable;
            return this;
        }

        public Builder simulateCleanFailure(boolean enable) {
            this.mSimulateCleanFailure = enable;
            return this;
        }

        public Builder enableLiveEdgeDetection(boolean enable) {
            this.mLiveEdgeDetectionEnabled = enable;
            return this;
        }

        public Builder maximumImageSize(int imageSizeInPixels) {
            this.mImageSize = imageSizeInPixels;
            return this;
        }

        public Builder launchScanIntoPhotoLibrary(boolean launchScanIntoPhotoLibrary) {
            this.mLaunchScanIntoPhotoLibrary = launchScanIntoPhotoLibrary;
            return this;
        }

        public Builder showScanConfirmationScreen(boolean showScanConfirmationScreen) {
            this.mShowScanConfirmationScreen = showScanConfirmationScreen;
            return this;
        }

        public Builder reviewScreenActionButtonType(ReviewScreenActionButtonType reviewScreenActionButtonType) {
            this.mReviewScreenActionButtonType = reviewScreenActionButtonType;
            return this;
        }

        /**
         * Passes fields in the constructor's parameter order; adding a field means updating this
         * call, both constructors and writeToParcel together.
         */
        public ScanConfiguration build() {
            return new ScanConfiguration(
                    mProductName,
                    mProductVersion,
                    mOutputDebugImages,
                    mDetectEdges,
                    mAutoClean,
                    mSimulateCropFailure,
                    mSimulateCleanFailure,
                    mLiveEdgeDetectionEnabled,
                    mImageSize,
                    mLaunchScanIntoPhotoLibrary,
                    mShowScanConfirmationScreen,
                    mReviewScreenActionButtonType);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so an unset product name or version survives the round trip as
        // null.
        dest.writeString(mProductName);
        dest.writeString(mProductVersion);
        // Any nonzero byte reads back as true, because the reader compares against FALSE_BYTE.
        dest.writeByte(mOutputDebugImages ? TRUE_BYTE : FALSE_BYTE);
        dest.writeByte(mDetectEdges ? TRUE_BYTE : FALSE_BYTE);
        dest.writeByte(mAutoClean ? TRUE_BYTE : FALSE_BYTE);
        dest.writeByte(mSimulateCropFailure ? TRUE_BYTE : FALSE_BYTE);
        dest.writeByte(mSimulateCleanFailure ? TRUE_BYTE : FALSE_BYTE);
        dest.writeByte(mLiveEdgeDetectionEnabled ? TRUE_BYTE : FALSE_BYTE);
        dest.writeInt(mImageSize);
        dest.writeByte(mLaunchScanIntoPhotoLibrary ? TRUE_BYTE : FALSE_BYTE);
        dest.writeByte(mShowScanConfirmationScreen ? TRUE_BYTE : FALSE_BYTE);
        // The enum is written as its name string, and valueOf on the read side turns it back into
        // the same constant.
        dest.writeString(mReviewScreenActionButtonType.name());
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, six flag bytes, the int size,
     * two more flag bytes, then the enum name.
     */
    protected ScanConfiguration(Parcel in) {
        mProductName = in.readString();
        mProductVersion = in.readString();
        mOutputDebugImages = in.readByte() != FALSE_BYTE;
        mDetectEdges = in.readByte() != FALSE_BYTE;
        mAutoClean = in.readByte() != FALSE_BYTE;
        mSimulateCropFailure = in.readByte() != FALSE_BYTE;
        mSimulateCleanFailure = in.readByte() != FALSE_BYTE;
        mLiveEdgeDetectionEnabled = in.readByte() != FALSE_BYTE;
        mImageSize = in.readInt();
        mLaunchScanIntoPhotoLibrary = in.readByte() != FALSE_BYTE;
        mShowScanConfirmationScreen = in.readByte() != FALSE_BYTE;
        mReviewScreenActionButtonType = ReviewScreenActionButtonType.valueOf(in.readString());
    }
}
