package com.huawei.hiai.vision.image.sr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.huawei.hiai.vision.visionkit.common.Frame;

/**
 * The TxtImageSuperResolution class is inherited from the SuperResolutionBase class.
 * It is used to optimize or enhance the quality of pictures and text.
 */
public class TxtImageSuperResolution extends SuperResolutionBase {

    private static final String TAG = "TxtImageSuperResolution";

    private static final int MAX_SIZE = 1340000;

    /**
     * The construct funciton is used initial TxtImageSuperResolution instance.
     *
     * @param context context.
     */
    public TxtImageSuperResolution(Context context) {
        super(context, IMG_SR_TYPE_TXTIMAGE);
    }

    /**
     * Returns 201 when there is no frame or no bitmap (set, or decoded from the file path), 200
     * when over MAX_SIZE pixels, and otherwise 210. Unlike ImageSuperResolution, it applies no edge
     * limits.
     */
    @Override
    public int checkFrame(Frame frame) {
        int retCode = 200;

        if (frame == null || frame.getBitmap() == null) {
            Log.e(TAG, "Input frame or bitmap is null");
            return 201;
        }

        Bitmap bitmap = frame.getBitmap();
        if (bitmap.getHeight() * bitmap.getWidth() > getPicelLimit()) {
            Log.e(TAG, "Image is too large than " + getPicelLimit());
            return retCode;
        }

        return 210;
    }

    /**
     * Replaces the base pixel limit with MAX_SIZE for text images.
     */
    @Override
    protected int getPicelLimit() {
        return MAX_SIZE;
    }
}
