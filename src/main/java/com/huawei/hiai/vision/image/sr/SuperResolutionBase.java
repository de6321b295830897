/*
 * Runs super resolution for one of two types fixed at construction. The type selects both the
 * engine type and the detect type, and only the image type sends the configuration as Gson JSON
 * parameters. Subclasses override checkFrame, and doSuperResolution continues only when it returns
 * 210, then calls prepare() and visionDetectImage with the frame's original bitmap. The
 * configuration is never null: the constructor creates a default, and the setter replaces null
 * with a new default.
 */
package com.huawei.hiai.vision.image.sr;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.image.sr.SuperResolutionConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

public class SuperResolutionBase extends VisionBase {

    private static final String TAG = "SuperResolutionBase";

    protected static final int IMG_SR_TYPE_IMAGE = 1;

    protected static final int IMG_SR_TYPE_TXTIMAGE = 2;

    /**
     * -1 until the constructor sets it; any value other than the two type constants makes
     * getEngineType return -1.
     */
    protected int mSrType = -1;
    protected SuperResolutionConfiguration mSuperResolutionConfiguration;

    public SuperResolutionBase(Context context, int type) {
        super(context);
        mSuperResolutionConfiguration = new SuperResolutionConfiguration();
        mSrType = type;
        Log.d(TAG, "super resolution type = " + mSrType);
    }

    @Override
    public int getEngineType() {
        // Stays -1 for an unknown type, because the default case leaves it unchanged.
        int engineType = -1;
        switch (mSrType) {
            case IMG_SR_TYPE_IMAGE:
                engineType = 131080;
                break;
            case IMG_SR_TYPE_TXTIMAGE:
                engineType = 131085;
                break;
            default:
                break;
        }

        return engineType;
    }

    /**
     * Configures the super resolution instance.
     *
     * @param configuration The instance of SuperResolutionConfiguration to be set.
     */
    public void setSuperResolutionConfiguration(SuperResolutionConfiguration configuration) {
        if (null != configuration) {
            mSuperResolutionConfiguration = configuration;
        } else {
            Log.w(TAG, "Got null for SR configuration, "
                    + "default configuration will be used instead.");
            mSuperResolutionConfiguration = new SuperResolutionConfiguration();
        }
    }


    /**
     * This method is used to do super resolution in the synchronous mode.
     *
     * @param frame The input frame.
     * @param callback The call back.
     *
     * @return an ImageResult instance with the processed image, or the result code on failure.
     */
    public ImageResult doSuperResolution(Frame frame, IVisionCallback callback) {
        Log.d(TAG, "doSuperResolution !!!");
        // This method does not call checkThread and uses no target bitmap, so it has nothing to
        // recycle.
        int retCheck = checkFrame(frame);
        if (retCheck != 210) {
            return new ImageResult(null, retCheck);
        }

        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int errorCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + errorCode);
            return new ImageResult(null, errorCode);
        }

        Gson gson = new Gson();
        try {
            Feature feature = new Feature();
            int superResolutionType;
            // only image super resolution takes the configuration as parameters
            if (mSrType == IMG_SR_TYPE_IMAGE) {
                superResolutionType = 131080;
                feature.setParameters(gson.toJson(mSuperResolutionConfiguration));
            } else {
                // Any type other than the image type, including an unknown one, is sent with this
                // detect type and no parameters.
                superResolutionType = 131085;
            }
            feature.addDetectType(superResolutionType);
            AnnotateResult annotateResult = service
                    .visionDetectImage(frame.getBitmap(), feature, callback);
            // The one-argument buildImageResult is used here, with no frame for rescaling.
            return buildImageResult(annotateResult);
        } catch (RemoteException e) {
            Log.e(TAG, "doSuperResolution error: " + e.getMessage());
        }
        // A RemoteException from the service ends up here as code 521.
        return new ImageResult(null, 521);
    }
}
