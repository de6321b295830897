/*
 * Holds the detection-type constant used for video analysis.
 */
package com.huawei.hiai.vision.visionkit.video;

public class VideoDetectType {

    /**
     * Shift binds tighter than OR, so this is (5 << 16) | 1.
     */
    public static final int TYPE_VIDEO_DETECT_VIDEO = 5 << 16 | 0x0001;
}
