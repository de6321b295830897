/*
 * Carries a service answer across a binder. writeToParcel writes the JSON string and then the
 * bitmap, and CREATOR rebuilds the object through the Parcel constructor, which must read the two
 * fields in that same order.
 */
package com.huawei.hiai.vision.visionkit.internal;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the service answers a request with: the result as a JSON string, and a bitmap for the
 * engines that return an image.
 */
public class AnnotateResult implements Parcelable {
    private String mResult;

    private Bitmap mBitmap;

    public AnnotateResult(String result, Bitmap bitmap) {
        mResult = result;
        mBitmap = bitmap;
    }

    protected AnnotateResult(Parcel in) {
        mResult = in.readString();
        // Uses Bitmap's class loader to unmarshal the bitmap; a null bitmap written by
        // writeParcelable reads back as null.
        mBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public String getResult() {
        return mResult;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mResult);
        dest.writeParcelable(mBitmap, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild single results and arrays of results on the receiving side.
     */
    public static final Creator<AnnotateResult> CREATOR = new Creator<AnnotateResult>() {
        @Override
        public AnnotateResult createFromParcel(Parcel in) {
            return new AnnotateResult(in);
        }

        @Override
        public AnnotateResult[] newArray(int size) {
            return new AnnotateResult[size];
        }
    };
}
