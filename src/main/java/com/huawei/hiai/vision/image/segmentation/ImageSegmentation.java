package com.huawei.hiai.vision.image.segmentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.image.segmentation.SegmentationConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

/**
 * Class that performs the image segmentation
 *
 */
public class ImageSegmentation extends VisionBase {
    private static final String TAG = "ImageSegmentation";
    /**
     * Null until setSegmentationConfiguration is called. getEngineType dereferences it, so it must
     * be set before the engine is used.
     */
    private SegmentationConfiguration mSegmentationConfiguration;
    /**
     * Pixel limit reported through getPicelLimit.
     */
    private static final int MAX_SIZE = 12600000;

    @Override
    public int getEngineType() {
        // Type 1 selects 131086 and any other type selects 131088. This must match the feature
        // type chosen in doSegmentation.
        return mSegmentationConfiguration.getSegmentationType() == 1 ? 131086 : 131088;
    }

    /**
     * The constructor is used to initialize the image segmentation instance of the VisionBase class.
     *
     * @param context context.
     */
    public ImageSegmentation(Context context) {
        super(context);
    }

    public void setSegmentationConfiguration(SegmentationConfiguration segmentationConfiguration) {
        mSegmentationConfiguration = segmentationConfiguration;
    }

    /**
     * The configuration must be set and its type must be 0 or 1.
     */
    private boolean checkConfig() {
        if (mSegmentationConfiguration == null) {
            Log.e(TAG, "mSegmentationConfiguration is null");
            return false;
        }

        // only segmentation types 0 and 1 are supported
        if (mSegmentationConfiguration.getSegmentationType() != 0
                && mSegmentationConfiguration.getSegmentationType() != 1) {
            Log.e(TAG, "invalid config type");
            return false;
        }
        return true;
    }

    /**
     * This method is used to do image segmentation in the synchronous mode.
     *
     * @param frame The input frame.
     * @param callback The call back.
     *
     * @return an ImageResult instance with the processed image, or the result code on failure.
     */
    public ImageResult doSegmentation(Frame frame, IVisionCallback callback) {
        Log.d(TAG, "doSegmentation");
        int retCode;
        Bitmap bitmap;

        // Synchronous calls require asynchronous threads
        checkThread();
        retCode = checkFrame(frame);
        // 211: the frame was resized, use its target bitmap; 210: use the original bitmap
        if (retCode == 211) {
            bitmap = frame.getTargetBitmap();
        } else if (retCode == 210) {
            bitmap = frame.getBitmap();
        } else {
            return new ImageResult(null, retCode);
        }
        // The configuration is checked after the frame, so the bitmap obtained above must be
        // recycled on this path too. Code 200 is returned.
        if (!checkConfig()) {
            recyclerBitmap(frame, bitmap);
            return new ImageResult(null, 200);
        }

        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int errorCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + errorCode);
            recyclerBitmap(frame, bitmap);
            return new ImageResult(null, errorCode);
        }

        try {
            Feature feature = new Feature();
            // The same type-to-feature mapping as getEngineType; change both together.
            int featureType = 131088;
            if (mSegmentationConfiguration.getSegmentationType() == 1) {
                featureType = 131086;
            }
            Log.d(TAG, "featureType = " + featureType);
            feature.addDetectType(featureType);
            AnnotateResult annotateResult = service
                    .visionDetectImage(bitmap, feature, callback);
            recyclerBitmap(frame, bitmap);
            return buildImageResult(annotateResult,frame);
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        }
        // Reached only after a RemoteException, which gives code 521.
        recyclerBitmap(frame, bitmap);
        return new ImageResult(null, 521);
    }

    /**
     * Same rule as in the other classes: only bitmaps of resized frames are recycled, and null or
     * recycled bitmaps are skipped.
     */
    public void recyclerBitmap(Frame frame, Bitmap imgBitmap) {
        if (frame.isNeedResize() && imgBitmap != null && !imgBitmap.isRecycled()) {
            imgBitmap.recycle();
        }
    }

    /**
     * Replaces the base pixel limit with MAX_SIZE for this class.
     */
    @Override
    protected int getPicelLimit() {
        return MAX_SIZE;
    }
}
