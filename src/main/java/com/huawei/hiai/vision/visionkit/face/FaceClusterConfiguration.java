package com.huawei.hiai.vision.visionkit.face;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * class FaceClusterConfiguration This class is the configuration information of the face group
 *
 */
public class FaceClusterConfiguration implements Serializable {

    private static final String TAG = "FaceClusterConfig";

    /**
     * Keyed by group id. mFaceInfoSize is the running total of faces across every accepted add.
     */
    private final Map<Integer, FaceInfoGroup> mFaceInfoGroups = new HashMap<>();

    private FaceInfoGroup mUnclusteredGroup;

    private int mFaceInfoSize = 0;

    /**
     * The limit for the total number of faces in all groups
     */
    public static final int MAX_FACE_INFO_SIZE = 10000;

    /**
     * Success status code
     */
    public static final int CODE_SUCCESS = 0;

    /**
     * The parameter is null
     */
    public static final int CODE_PARAMETER_ERROR = -1;

    /**
     * The total size of face groups exceeds the limit
     */
    public static final int CODE_SIZE_TOO_LARGE = -2;

    /**
     * addFaceInfoGroup
     *
     * @param group FaceInfoGroup
     * @return status code
     */
    public int addFaceInfoGroup(FaceInfoGroup group) {
        if (group == null) {
            Log.w(TAG, "addFaceInfoGroup group is null.");
            return CODE_PARAMETER_ERROR;
        }

        int newFaceInfoListSize = group.getFaceInfoSize();
        // The limit is checked before any change, so a rejected group leaves the state untouched.
        // Exactly 10000 is allowed: 9990 + 10 passes, 9990 + 11 fails.
        if (mFaceInfoSize + newFaceInfoListSize > MAX_FACE_INFO_SIZE) {
            Log.w(TAG, "addFaceInfoGroup total face size too large.");
            return CODE_SIZE_TOO_LARGE;
        }

        int groupId = group.getGroupId();
        FaceInfoGroup fig = mFaceInfoGroups.get(groupId);
        // For a known id, the incoming faces are appended to the existing group's list, and the
        // incoming object itself is not kept in the map.
        if (null == fig || null == fig.getFaceInfos()) {
            mFaceInfoGroups.put(groupId, group);
        } else {
            fig.getFaceInfos().addAll(group.getFaceInfos());
        }

        mFaceInfoSize += group.getFaceInfoSize();

        // group id -1 marks the unclustered group
        if (groupId == -1) {
            // Points at the most recently added -1 group, even if its faces were merged into an
            // earlier one. isValid reads only this object.
            mUnclusteredGroup = group;
        }

        return CODE_SUCCESS;
    }

    /**
     * getFaceGroups
     *
     * @return Map<Integer, FaceInfoGroup> FaceInfoGroup Map
     */
    public Map<Integer, FaceInfoGroup> getFaceGroups() {
        // Returns the live map, not a copy.
        return mFaceInfoGroups;
    }

    public boolean isValid() {
        return mUnclusteredGroup != null && mUnclusteredGroup.getFaceInfoSize() > 0;
    }

    /**
     * get the number of FaceInfo
     *
     * @return the number of FaceInfo
     */
    public int getFaceInfoSize() {
        return mFaceInfoSize;
    }

    /**
     * clear the FaceInfoGroups
     */
    public void clearGroups() {
        // Each group is released before the map is emptied, and so is mUnclusteredGroup, which
        // is not in the map when its faces were merged into an earlier -1 group.
        for (FaceInfoGroup group : mFaceInfoGroups.values()) {
            group.release();
        }
        if (mUnclusteredGroup != null) {
            mUnclusteredGroup.release();
        }

        mFaceInfoGroups.clear();
        mFaceInfoSize = 0;
    }
}
