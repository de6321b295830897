package com.huawei.hiai.vision.visionkit.face;

import com.google.gson.annotations.SerializedName;

/**
 * Result of FaceComparator: the similarity score of the two faces and whether they are the same
 * person.
 */
public class FaceCompareResult {
    @SerializedName("score")
    private float mScore = 0;

    @SerializedName("isSamePerson")
    private boolean mIsSamePerson = false;

    public float getScore() {
        return mScore;
    }

    public boolean isSamePerson() {
        return mIsSamePerson;
    }
}
