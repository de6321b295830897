package com.huawei.hiai.vision.visionkit.barcode;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

/**
 * One barcode found by BarcodeDetector: its format's name (for example "QR_CODE"), its decoded
 * value and where it is in the image.
 */
public class Barcode {
    @SerializedName("type")
    private String mType = null;

    @SerializedName("rawValue")
    private String mRawValue = null;

    @SerializedName("boundingBox")
    private Rect mBoundingBox = null;

    public String getType() {
        return mType;
    }

    public String getRawValue() {
        return mRawValue;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
