package com.huawei.hiai.vision.visionkit.text;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Result of TextDetector: all the recognized text, and the blocks it is made of.
 */
public class Text {
    @SerializedName("value")
    private String mValue = null;

    @SerializedName("blocks")
    private List<TextBlock> mBlocks = null;

    public String getValue() {
        return mValue;
    }

    public List<TextBlock> getBlocks() {
        return mBlocks;
    }
}
