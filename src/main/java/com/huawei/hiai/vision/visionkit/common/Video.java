package com.huawei.hiai.vision.visionkit.common;

/**
 * A video given to the video detectors by its file path.
 */
public class Video {
    private String mPath;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }
}
