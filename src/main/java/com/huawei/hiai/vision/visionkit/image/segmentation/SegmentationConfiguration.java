package com.huawei.hiai.vision.visionkit.image.segmentation;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration of ImageSegmentation: the segmentation type, 0 or 1 (ImageSegmentation rejects any
 * other).
 */
public class SegmentationConfiguration {
    @SerializedName("type")
    private int mType;

    public int getSegmentationType() {
        return mType;
    }

    public void setSegmentationType(int type) {
        mType = type;
    }
}
