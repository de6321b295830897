/*
 * Holds the feature vector for one face, filled from JSON through the "id" and "feature" keys; it
 * is Serializable because FaceInfoGroup, which holds these, is Serializable.
 */
package com.huawei.hiai.vision.visionkit.face;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The feature vector the engine extracted for one face.
 */
public class FaceFeature implements Serializable {
    /**
     * Stays -1 until the JSON or setId supplies an id.
     */
    @SerializedName("id")
    private int mId = -1;

    @SerializedName("feature")
    private float[] mFeature = null;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public float[] getFeature() {
        return mFeature;
    }

    public void setFeature(float[] feature) {
        mFeature = feature;
    }
}
