/*
 * Carries one int result code between processes through a Parcel, as the payload of an error
 * report.
 */
package com.huawei.hiai.vision.visionkit.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result code that IVisionCallback.onDetectedError reports.
 */
public class ErrorResult implements Parcelable {
    private final int mResultCode;

    public ErrorResult(int resultCode) {
        mResultCode = resultCode;
    }

    /**
     * Reads the single int that writeToParcel writes. A new field must be written and read in the
     * same order on both sides.
     */
    protected ErrorResult(Parcel in) {
        mResultCode = in.readInt();
    }

    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this factory through the field name CREATOR when it rebuilds the object from a
     * Parcel.
     */
    public static final Creator<ErrorResult> CREATOR = new Creator<ErrorResult>() {
        @Override
        public ErrorResult createFromParcel(Parcel in) {
            return new ErrorResult(in);
        }

        @Override
        public ErrorResult[] newArray(int size) {
            return new ErrorResult[size];
        }
    };
}
