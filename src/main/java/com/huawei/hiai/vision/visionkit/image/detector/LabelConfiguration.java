package com.huawei.hiai.vision.visionkit.image.detector;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Configuration of LabelDetector: the detect types to run. The first one is the engine type; with
 * none LabelDetector uses its default.
 */
public class LabelConfiguration {
    @SerializedName("detectTypes")
    private List<Integer> mDetectTypes = null;

    public List<Integer> getDetectTypes() {
        return mDetectTypes;
    }

    public void setDetectTypes(List<Integer> detectTypes) {
        mDetectTypes = detectTypes;
    }
}
