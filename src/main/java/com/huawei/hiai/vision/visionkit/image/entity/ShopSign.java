package com.huawei.hiai.vision.visionkit.image.entity;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

/**
 * One shop sign found by ShopSignDetector: its text, its probability and where it is in the image.
 */
public class ShopSign {
    @SerializedName("value")
    private String mValue = null;

    @SerializedName("probability")
    private float mProbability = 0;

    @SerializedName("position")
    private Rect mPosition = null;

    public String getValue() {
        return mValue;
    }

    public float getProbability() {
        return mProbability;
    }

    public Rect getPosition() {
        return mPosition;
    }
}
