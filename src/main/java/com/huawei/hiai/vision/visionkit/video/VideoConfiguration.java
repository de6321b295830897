/*
 * Holds the list of task names for a video request and checks that the list is set before use.
 */
package com.huawei.hiai.vision.visionkit.video;

import android.util.Log;

import java.util.List;

public class VideoConfiguration {

    private static final String TAG = "VideoConfiguration";
    private List<String> mTasks;

    public void setTasks(List<String> tasks) {
        mTasks = tasks;
    }

    public List<String> getTasks() {
        return mTasks;
    }

    /**
     * Returns false for a null or empty list and logs at info level; the entries themselves are
     * not checked.
     */
    public boolean checkValid() {
        if (mTasks == null || mTasks.size() == 0) {
            Log.i(TAG, "checkValid tasks is empty");
            return false;
        }
        return true;
    }
}
