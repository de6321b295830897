/*
 * Checks image size for image super resolution before SuperResolutionBase sends the frame; the
 * constructor fixes the image type. checkFrame returns 201 for a missing frame or bitmap, 200 when
 * the pixel count is over the limit or an edge is too long, and 210 otherwise.
 */
package com.huawei.hiai.vision.image.sr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.huawei.hiai.vision.visionkit.common.Frame;

public class ImageSuperResolution extends SuperResolutionBase {

    private static final String TAG = "ImageSuperResolution";

    /**
     * The limits apply after the edges are sorted by length, so an 800x600 and a 600x800 bitmap
     * both pass, while a 1000x500 bitmap fails because its long edge 1000 exceeds 800.
     */
    private static final int MAX_LONG_EDGE = 800;
    private static final int MAX_SHORT_EDGE = 600;

    public ImageSuperResolution(Context context) {
        super(context, IMG_SR_TYPE_IMAGE);
    }

    @Override
    public int checkFrame(Frame frame) {
        int retCode = 200;
        int longEdge;
        int shortEdge;

        //1.check input parameters
        if (frame == null || frame.getBitmap() == null) {
            Log.e(TAG, "Input frame or bitmap is null");
            return 201;
        }

        Bitmap bitmap = frame.getBitmap();
        // The pixel count is width times height, compared with the limit from getPicelLimit.
        if (bitmap.getHeight() * bitmap.getWidth() > getPicelLimit()) {
            Log.e(TAG, "Image is too large than " + getPicelLimit());
            return retCode;
        }

        //2.check image size
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A square bitmap takes the else branch, where both edges are equal.
        if (width < height) {
            longEdge = height;
            shortEdge = width;
        } else {
            longEdge = width;
            shortEdge = height;
        }

        if (longEdge > MAX_LONG_EDGE || shortEdge > MAX_SHORT_EDGE) {
            Log.e(TAG, "Too big image, the longer edge must be shorter than " + MAX_LONG_EDGE
                    + " px, and the shorter edge must be shorter than " +
                    MAX_SHORT_EDGE + " px.");
            return 200;
        }

        // 210 is the only code on which doSuperResolution goes on to call the service.
        return 210;
    }
}
