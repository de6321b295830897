package com.huawei.hiai.vision.visionkit.face;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Configuration of FaceFeatureExtractor: the faces, found by FaceDetector, whose features are
 * extracted.
 */
public class FaceFeatureConfiguration {
    @SerializedName("faces")
    private List<Face> mFaces = null;

    public List<Face> getFaces() {
        return mFaces;
    }

    public void setFaces(List<Face> faces) {
        mFaces = faces;
    }
}
