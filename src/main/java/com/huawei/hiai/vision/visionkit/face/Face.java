/*
 * Gson-mapped record of one detected face: an id, a detection probability, a bounding box,
 * landmark points and yaw, pitch and roll angles. Fields absent from the JSON keep their initial
 * values of -1 or null. doScale rescales the box and every landmark in place by one factor. The
 * id, probability and angles are left as they are.
 */
package com.huawei.hiai.vision.visionkit.face;

import com.google.gson.annotations.SerializedName;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;

import java.util.List;

/**
 * class Face
 *
 */
public class Face {

    /**
     * SerializedName ties each field to its JSON key, so Gson reads and writes these names rather
     * than the field names.
     */
    @SerializedName("id")
    private int mId = -1;

    @SerializedName("probability")
    private float mProbability = -1;

    @SerializedName("faceRect")
    private BoundingBox mFaceRect = null;

    @SerializedName("landmarks")
    private List<FaceLandmark> mLandmarks = null;

    /**
     * The three angles keep -1 when the JSON omits them, since Gson only overwrites fields whose
     * keys it finds.
     */
    @SerializedName("yaw")
    private float mYaw = -1;

    @SerializedName("pitch")
    private float mPitch = -1;

    @SerializedName("roll")
    private float mRoll = -1;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public float getProbability() {
        return mProbability;
    }

    public void setProbability(float probability) {
        this.mProbability = probability;
    }

    public BoundingBox getFaceRect() {
        return mFaceRect;
    }

    public void setFaceRect(BoundingBox faceRectInfo) {
        this.mFaceRect = faceRectInfo;
    }

    public List<FaceLandmark> getLandmarks() {
        return mLandmarks;
    }

    public void setLandmarks(List<FaceLandmark> landmarks) {
        this.mLandmarks = landmarks;
    }

    public float getYaw() {
        return mYaw;
    }

    public void setYaw(float yaw) {
        this.mYaw = yaw;
    }

    public float getPitch() {
        return mPitch;
    }

    public void setPitch(float pitch) {
        this.mPitch = pitch;
    }

    public float getRoll() {
        return mRoll;
    }

    public void setRoll(float roll) {
        this.mRoll = roll;
    }

    /**
     * Scale the result according to the size.
     *
     * @param scale scale
     */
    public void doScale(float scale) {
        // A null box or landmark list is skipped, so a face parsed without them can still be
        // scaled.
        if (mFaceRect != null) {
            mFaceRect.doScale(scale);
        }

        if (mLandmarks != null) {
            for (FaceLandmark landMark : mLandmarks) {
                landMark.doScale(scale);
            }
        }
    }
}
