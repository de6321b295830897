package com.huawei.hiai.vision.visionkit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.util.Log;

/**
 * vision Frame class to wrapper of bitmap image
 *
 */
public class Frame {
    private static final String TAG = "Frame";
    /**
     * Image source type: bytes
     */
    public static final int SOURCE_YUV_BYTES = 1;

    /**
     * Image source type: file path
     */
    public static final int SOURCE_FILE = 2;

    /**
     * Image source type: bitmap
     */
    public static final int SOURCE_BITMAP = 3;

    /**
     * The maximum side length
     */
    private static final int MAX_LENGTH = 2560;

    /**
     * The minimum side length
     */
    private static final int MIN_LENGTH = 224;

    private Bitmap mBitmap;

    private String mFilePath;

    /**
     * 0 means no source has been set yet.
     */
    private int imageSource = 0;

    /**
     * Stays 1 until getTargetBitmap records the ratio from the original size to the returned size.
     */
    private float mScale = 1;

    /**
     * Set the Frame bitmap
     *
     * @param bitmap bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // A file path set earlier is not cleared. isNeedResize and getTargetBitmap check the path
        // first, so that path still wins over this bitmap.
        imageSource = SOURCE_BITMAP;
        Log.d(TAG, "setBitmap is called!");
        mBitmap = bitmap;
    }

    /**
     * Get the Frame bitmap
     *
     * @return bitmap
     */
    public Bitmap getBitmap() {
        // Decodes the whole file once and caches it. A later setFilePath does not replace a bitmap
        // that is already cached.
        if (mBitmap == null && !TextUtils.isEmpty(mFilePath)) {
            mBitmap = BitmapFactory.decodeFile(mFilePath);
        }

        return mBitmap;
    }

    /**
     * get the frame file path
     *
     * @return file path
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Get the image source type of the frame
     *
     * @return image source type
     */
    public int getImageSourceType() {
        return imageSource;
    }

    /**
     * Set the frame file path
     *
     * @param filePath file path
     */
    public void setFilePath(String filePath) {
        imageSource = SOURCE_FILE;
        mFilePath = filePath;
    }

    /**
     * Set YUV image bytes
     *
     * @param bytes  YUV data
     * @param width  image width
     * @param height image height
     * @param context context
     */
    public void setYUVBytes(byte[] bytes, int width, int height, Context context) {
        imageSource = SOURCE_YUV_BYTES;
        Log.d(TAG, "setBytes is called");
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // The input allocation is sized from the byte count. The output is width x height RGBA,
        // matching the ARGB_8888 bitmap that receives it.
        Type.Builder yuvType = new Type.Builder(rs, Element.YUV(rs)).setX(bytes.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        // The YUV bytes must be in the input allocation before forEach runs the conversion.
        in.copyFrom(bytes);

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyTo(mBitmap);

        // The RenderScript objects serve this one conversion, so they are destroyed after it.
        in.destroy();
        out.destroy();
        yuvToRgbIntrinsic.destroy();
        rs.destroy();
    }

    /**
     * isNeedResize
     *
     * @return true if resize is required
     */
    public boolean isNeedResize() {
        int shortLength = 0;
        int longLength = 0;
        int width = 0;
        int height = 0;

        if (!TextUtils.isEmpty(getFilePath())) {
            BitmapFactory.Options optionsForAnchor = new BitmapFactory.Options();
            // Reads only the dimensions, without allocating pixels.
            optionsForAnchor.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFilePath(), optionsForAnchor);
            width = optionsForAnchor.outWidth;
            height = optionsForAnchor.outHeight;
        } else if (getBitmap() != null) {
            height = getBitmap().getHeight();
            width = getBitmap().getWidth();
        } else {
            return false;
        }

        shortLength = height > width ? width : height;
        longLength = height > width ? height : width;

        // 3000x2000 needs a resize, because 2000 >= 224 and 3000 > 2560. 4000x200 does not,
        // because its short side is below MIN_LENGTH.
        return shortLength >= MIN_LENGTH && longLength > MAX_LENGTH;
    }

    /**
     * getTargetBitmap by scale
     *
     * @return bitmap
     */
    public Bitmap getTargetBitmap() {
        // 原始尺寸
        int oriWidth = 0;
        int oriHeight = 0;
        Bitmap resultBitmap = null;

        if (!TextUtils.isEmpty(getFilePath())) {
            BitmapFactory.Options optionsForAnchor = new BitmapFactory.Options();
            optionsForAnchor.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFilePath(), optionsForAnchor);
            oriWidth = optionsForAnchor.outWidth;
            oriHeight = optionsForAnchor.outHeight;

            float scale = BitmapUtils.getScaleBySideLength(oriWidth, oriHeight, MAX_LENGTH);
            // Decoding subsamples by inSampleSize, then scales by inTargetDensity / inDensity =
            // (2560 * sample) / longer side, the side the scale came from. The sample factor
            // cancels, so the decoded long side lands at MAX_LENGTH.
            optionsForAnchor.inJustDecodeBounds = false;
            optionsForAnchor.inScaled = true;
            optionsForAnchor.inSampleSize = BitmapUtils.computeSampleSize(scale);
            optionsForAnchor.inDensity = Math.max(oriWidth, oriHeight);
            optionsForAnchor.inTargetDensity = MAX_LENGTH * optionsForAnchor.inSampleSize;
            resultBitmap = BitmapFactory.decodeFile(getFilePath(), optionsForAnchor);

            setScale(scale);
        } else {
            // This branch expects a bitmap to be present, from setBitmap or setYUVBytes. A scale
            // above 1 enlarges images smaller than MAX_LENGTH.
            Bitmap sourceBitmap = getBitmap();
            float scale = BitmapUtils.getScaleBySideLength(sourceBitmap.getWidth(), sourceBitmap.getHeight(), MAX_LENGTH);
            // The int casts truncate. For example, 3000x2000 at scale 0.8533 becomes 2560x1706.
            resultBitmap = BitmapUtils.resizeBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() * scale),
                    (int) (sourceBitmap.getHeight() * scale));

            setScale(scale);
        }

        return resultBitmap;
    }

    /**
     * get the scale
     *
     * @return scale
     */
    public float getScale() {
        return mScale;
    }

    /**
     * set the scale
     *
     * @param scale scale
     */
    public void setScale(float scale) {
        mScale = scale;
    }
}
