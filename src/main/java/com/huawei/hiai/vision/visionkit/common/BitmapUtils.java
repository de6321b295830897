/*
 * Static helpers for shrinking an image to a side-length limit. getScaleBySideLength picks one
 * factor for both sides, and computeSampleSize turns that factor into a decoder sample size.
 * resizeBitmap scales a bitmap to given pixel dimensions and sets ARGB_8888 on the result. The
 * class keeps no state beyond constants.
 */
package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * bitmap image initialization and conversion class
 *
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private static final int DEFAULTINSAMPLESIZE = 1;

    private static Bitmap.Config getConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        return config;
    }

    /**
     * bitmap resize method.
     *
     * @param inputBitmap Bitmap object
     * @param w            width
     * @param h            height
     * @return Bitmap
     */
    public static Bitmap resizeBitmap(Bitmap inputBitmap, int w, int h) {
        Log.d(TAG, "resizeBitmap started");
        long beginTime = System.currentTimeMillis();

        Bitmap outputBitmap = Bitmap.createScaledBitmap(inputBitmap, w, h, false);
        outputBitmap.setConfig(Bitmap.Config.ARGB_8888);

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "resizeBitmap stopped, cost " + (endTime - beginTime) + " ms.");
        return outputBitmap;
    }

    public static float getScaleBySideLength(int oriWidth, int oriHeight, int sizeLimit) {
        float scaleWidth = (float) sizeLimit / oriWidth;
        float scaleHeight = (float) sizeLimit / oriHeight;

        // The smaller ratio wins so both sides fit: 5120x2000 with limit 2560 gives 0.5 against
        // 1.28, returning 0.5.
        return scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
    }

    public static int computeSampleSize(float scale) {
        if (scale <= 0) {
            return DEFAULTINSAMPLESIZE;
        }

        // Otherwise scale 0.3 gives ceil(3.33) = 4, already a power of two, and scale 0.05 gives
        // 20, which is rounded up to 24. A scale of 1 or more yields 1.
        int roundedSize = (int) Math.ceil(1 / scale);
        roundedSize = roundedSize < 1 ? 1 : roundedSize;
        roundedSize = roundedSize <= 8 ? nextPowerOf2(roundedSize) : ((roundedSize + 7) / 8) * 8;

        return roundedSize;
    }

    private static int nextPowerOf2(int n) {
        // Subtracting one before smearing the high bit keeps exact powers unchanged: 4 becomes 3,
        // smears to 3 and returns 4, while 5 becomes 4, smears to 7 and returns 8.
        n = (n > 0 && n <= (1 << 30)) ? (n - 1) : n;
        n |= n >> 16;
        n |= n >> 8;
        n |= n >> 4;
        n |= n >> 2;
        n |= n >> 1;
        return ++n;
    }
}
