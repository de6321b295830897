package com.huawei.hiai.vision.visionkit.image;

import android.graphics.Bitmap;

/**
 * An image that an engine returns, with its result code.
 */
public class ImageResult {
    private Bitmap mBitmap;

    private int mResultCode;

    public ImageResult(Bitmap bitmap, int resultCode) {
        mBitmap = bitmap;
        mResultCode = resultCode;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getResultCode() {
        return mResultCode;
    }
}
