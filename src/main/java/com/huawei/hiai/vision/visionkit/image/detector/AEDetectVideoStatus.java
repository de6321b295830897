package com.huawei.hiai.vision.visionkit.image.detector;

import com.google.gson.annotations.SerializedName;

/**
 * Progress of a video aesthetics detection: its processing status and how many percent of the
 * video are done.
 */
public class AEDetectVideoStatus {
    @SerializedName("processingStatus")
    private int mProcessingStatus;

    @SerializedName("processPercent")
    private int mProcessPercent;

    public AEDetectVideoStatus(int processingStatus, int processPercent) {
        mProcessingStatus = processingStatus;
        mProcessPercent = processPercent;
    }

    public int getProcessingStatus() {
        return mProcessingStatus;
    }

    public int getProcessPercent() {
        return mProcessPercent;
    }
}
