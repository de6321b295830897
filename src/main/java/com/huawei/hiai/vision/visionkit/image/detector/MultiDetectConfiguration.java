package com.huawei.hiai.vision.visionkit.image.detector;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Configuration of MultiDetector: the names of the tasks to run ("label", "faces", "common_text",
 * "aestheticsScore").
 */
public class MultiDetectConfiguration {
    @SerializedName("taskList")
    private List<String> mTaskList = null;

    public List<String> getTaskList() {
        return mTaskList;
    }

    public void setTaskList(List<String> taskList) {
        mTaskList = taskList;
    }
}
