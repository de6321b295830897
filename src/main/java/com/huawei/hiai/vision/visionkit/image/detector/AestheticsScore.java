package com.huawei.hiai.vision.visionkit.image.detector;

import com.google.gson.annotations.SerializedName;

/**
 * An aesthetics score: of an image (timeStamp 0), or of one video frame at timeStamp
 * milliseconds.
 */
public class AestheticsScore {
    @SerializedName("score")
    private float mScore = 0;

    @SerializedName("timeStamp")
    private long mTimeStamp = 0;

    public float getScore() {
        return mScore;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }
}
