package com.huawei.hiai.vision.visionkit.image.detector;

import com.google.gson.annotations.SerializedName;

/**
 * Result of SceneDetector: the type of the image's scene, -1 when the key is absent.
 */
public class Scene {
    @SerializedName("type")
    private int mType = -1;

    public int getType() {
        return mType;
    }
}
