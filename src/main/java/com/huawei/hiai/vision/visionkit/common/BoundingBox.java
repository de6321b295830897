package com.huawei.hiai.vision.visionkit.common;

import com.google.gson.annotations.SerializedName;

/**
 * A box in image coordinates: its top-left corner and its size.
 */
public class BoundingBox {
    @SerializedName("left")
    private int mLeft = 0;

    @SerializedName("top")
    private int mTop = 0;

    @SerializedName("width")
    private int mWidth = 0;

    @SerializedName("height")
    private int mHeight = 0;

    public BoundingBox() {
    }

    public BoundingBox(int left, int top, int width, int height) {
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Scale the box in place; the int casts truncate.
     *
     * @param scale scale
     */
    public void doScale(float scale) {
        mLeft = (int) (mLeft * scale);
        mTop = (int) (mTop * scale);
        mWidth = (int) (mWidth * scale);
        mHeight = (int) (mHeight * scale);
    }
}
