package com.huawei.hiai.vision.visionkit.image.detector.aestheticsmodel;

import com.google.gson.annotations.SerializedName;

/**
 * The live cover of a video: the times of its first and last frames.
 */
public class AestheticVideoLiveCover {
    @SerializedName("startFrameTimeStamp")
    private long mStartFrameTimeStamp = 0;

    @SerializedName("endFrameTimeStamp")
    private long mEndFrameTimeStamp = 0;

    public long getStartFrameTimeStamp() {
        return mStartFrameTimeStamp;
    }

    public long getEndFrameTimeStamp() {
        return mEndFrameTimeStamp;
    }
}
