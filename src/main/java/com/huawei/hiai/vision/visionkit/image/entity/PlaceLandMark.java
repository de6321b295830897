package com.huawei.hiai.vision.visionkit.image.entity;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

/**
 * One place landmark found by PlaceLandMarkDetector: its name, its probability and where it is in
 * the image.
 */
public class PlaceLandMark {
    @SerializedName("name")
    private String mName = null;

    @SerializedName("probability")
    private float mProbability = 0;

    @SerializedName("position")
    private Rect mPosition = null;

    public String getName() {
        return mName;
    }

    public float getProbability() {
        return mProbability;
    }

    public Rect getPosition() {
        return mPosition;
    }
}
