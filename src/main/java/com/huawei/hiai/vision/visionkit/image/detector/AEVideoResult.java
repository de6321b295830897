package com.huawei.hiai.vision.visionkit.image.detector;

import android.util.Pair;

import com.huawei.hiai.vision.visionkit.image.detector.aestheticsmodel.AestheticVideoSummerization;

import java.util.List;

/**
 * Result of a video summary: the static cover's frame time, the live cover's start and end frame
 * times, and the summary's clips. A part the service did not send stays null.
 */
public class AEVideoResult {
    private Long mVideoStaticCover = null;

    private Pair<Long, Long> mVideoLiveCover = null;

    private List<AestheticVideoSummerization> mVideoSummerization = null;

    public Long getVideoStaticCover() {
        return mVideoStaticCover;
    }

    public void setVideoStaticCover(Long videoStaticCover) {
        mVideoStaticCover = videoStaticCover;
    }

    public Pair<Long, Long> getVideoLiveCover() {
        return mVideoLiveCover;
    }

    public void setVideoLiveCover(Pair<Long, Long> videoLiveCover) {
        mVideoLiveCover = videoLiveCover;
    }

    public List<AestheticVideoSummerization> getVideoSummerization() {
        return mVideoSummerization;
    }

    public void setVideoSummerization(List<AestheticVideoSummerization> videoSummerization) {
        mVideoSummerization = videoSummerization;
    }
}
