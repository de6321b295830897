package com.huawei.hiai.vision.visionkit.face;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The faces of one cluster group, given by their features. Group id -1 holds the faces still to
 * be clustered.
 */
public class FaceInfoGroup implements Serializable {
    @SerializedName("groupId")
    private int mGroupId;

    @SerializedName("faceInfos")
    private List<FaceFeature> mFaceInfos;

    public FaceInfoGroup(int groupId, List<FaceFeature> faceInfos) {
        mGroupId = groupId;
        mFaceInfos = faceInfos == null ? new ArrayList<FaceFeature>() : new ArrayList<>(faceInfos);
    }

    public int getGroupId() {
        return mGroupId;
    }

    public List<FaceFeature> getFaceInfos() {
        return mFaceInfos;
    }

    public int getFaceInfoSize() {
        return mFaceInfos == null ? 0 : mFaceInfos.size();
    }

    /**
     * Drops the faces once they have been handed on.
     */
    public void release() {
        if (mFaceInfos != null) {
            mFaceInfos.clear();
        }
    }
}
