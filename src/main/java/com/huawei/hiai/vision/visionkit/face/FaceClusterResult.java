package com.huawei.hiai.vision.visionkit.face;

import com.google.gson.annotations.SerializedName;

/**
 * Result of FaceCluster for one face: the face's id (as in FaceFeature.getId) and the group it was
 * put in.
 */
public class FaceClusterResult {
    @SerializedName("id")
    private int mId = -1;

    @SerializedName("groupId")
    private int mGroupId = -1;

    public int getId() {
        return mId;
    }

    public int getGroupId() {
        return mGroupId;
    }
}
