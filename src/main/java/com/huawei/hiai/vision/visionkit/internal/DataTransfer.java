package com.huawei.hiai.vision.visionkit.internal;

import android.system.ErrnoException;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hiai.vision.visionkit.face.FaceClusterConfiguration;
import com.huawei.hiai.vision.visionkit.face.FaceInfoGroup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves data too large for a binder transaction into shared memory.
 */
public class DataTransfer {
    private static final String TAG = "DataTransfer";

    /**
     * Writes each face group of the configuration, as JSON, into a block of its own.
     *
     * @param configuration the groups to cluster
     * @return one MemoryShare per group, or null when a block cannot be made
     */
    public static List<MemoryShare> transferToMemory(FaceClusterConfiguration configuration) {
        List<MemoryShare> shares = new ArrayList<>();
        Gson gson = new Gson();
        try {
            for (FaceInfoGroup group : configuration.getFaceGroups().values()) {
                byte[] data = gson.toJson(group).getBytes(StandardCharsets.UTF_8);
                shares.add(new MemoryShare("faceGroup" + group.getGroupId(), data));
            }
        } catch (ErrnoException e) {
            Log.e(TAG, "transferToMemory error: " + e.getMessage());
            for (MemoryShare share : shares) {
                share.release();
            }
            return null;
        }
        return shares;
    }
}
