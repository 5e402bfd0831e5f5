/*
 * Carries a connector failure across Parcel boundaries as an ErrorType, an optional cause, an app
 * error code (600–603 are defined here) and a status code, where -1 means not set. Every public
 * constructor funnels into the four-argument one. writeToParcel and the Parcel constructor must
 * keep the same field order for parcelling to round-trip.
 */
package com.adobe.libs.connectors;

import android.os.Parcel;
import android.os.Parcelable;

public class CNError implements Parcelable {
    public static final int ACCOUNT_ALREADY_LINK_ERROR = 600;
    public static final int INVALID_ACCOUNT_ERROR = 601;
    public static final int FILE_NOT_FOUND_ERROR = 602;
    public static final int ACCOUNT_STORAGE_LIMIT_EXCEEDED_ERROR = 603;

    private final Exception mException;
    private final ErrorType mErrorType;
    private final int mErrorCode;
    private final int mStatusCode;

    public static final Creator<CNError> CREATOR = new Creator<CNError>() {

        @Override
        public CNError[] newArray(int size) {
            return new CNError[size];
        }

        @Override
        public CNError createFromParcel(Parcel source) {
            return new CNError(source);
        }
    };

    /**
     * Reads in the order writeToParcel writes: type ordinal, exception, error code, status code.
     * The type comes back through values() by ordinal, so reordering the ErrorType constants
     * changes what an existing parcel decodes to.
     */
    private CNError(Parcel source) {
        this(ErrorType.values()[source.readInt()],
                (Exception) source.readSerializable(),
                source.readInt(),
                source.readInt());
    }

    /**
     * Used for coded errors that have no underlying exception, so the status code is left at -1.
     */
    public CNError(ErrorType errorType, int errorCode) {
        this(errorType, null, errorCode, -1);
    }

    /**
     * Used for failures with an HTTP-style status but no app error code, so the error code is -1.
     */
    public CNError(ErrorType errorType, Exception cause, int statusCode) {
        this(errorType, cause, -1, statusCode);
    }

    public CNError(ErrorType errorType, Exception cause, int errorCode, int statusCode) {
        mErrorType = errorType;
        mException = cause;
        mErrorCode = errorCode;
        mStatusCode = statusCode;
    }

    public CNError(ErrorType errorType, Exception cause) {
        this(errorType, cause, -1, -1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is stored by ordinal rather than name, and the cause is stored through Java
        // serialization.
        dest.writeInt(mErrorType.ordinal());
        dest.writeSerializable(mException);
        dest.writeInt(mErrorCode);
        dest.writeInt(mStatusCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Only meaningful when the error was built with a cause, because the message is read straight
     * from that exception.
     */
    public String getErrorMessage() {
        return mException.getMessage();
    }

    public Exception getException() {
        return mException;
    }

    public enum ErrorType {
        OFFLINE,
        SERVER,
        UNAUTHORIZED,
        QUOTA_EXCEEDED,
        SPECIAL,
        EMAIL_NOT_VERIFIED,
        ACCESS_DENIED,
        NO_WRITE_PERMISSION
    }

}
