package com.huawei.hiai.vision.visionkit.image.detector.aestheticsmodel;

import com.google.gson.annotations.SerializedName;

/**
 * One clip of a video summary: the video it comes from and the times of its first and last
 * frames.
 */
public class AestheticVideoSummerization {
    @SerializedName("path")
    private String mPath = null;

    @SerializedName("startFrameTimeStamp")
    private long mStartFrameTimeStamp = 0;

    @SerializedName("endFrameTimeStamp")
    private long mEndFrameTimeStamp = 0;

    public String getPath() {
        return mPath;
    }

    public long getStartFrameTimeStamp() {
        return mStartFrameTimeStamp;
    }

    public long getEndFrameTimeStamp() {
        return mEndFrameTimeStamp;
    }
}
