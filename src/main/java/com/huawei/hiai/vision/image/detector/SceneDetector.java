package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.detector.Scene;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects the scene class of an image. This class extends {@link VisionBase}.
 */
public class SceneDetector extends VisionBase {

    private static final String TAG = "SceneDetector";

    public SceneDetector(final Context context) {
        super(context);
    }

    /**
     * Gets the engine type associated with the Scene Detector.
     *
     * @return The Scene engine type.
     */
    @Override
    public int getEngineType() {
        return 131081;
    }

    /**
     * Performs detection on the given image and returns the relevant {@link JSONObject}.
     * This result (JSONObject) can be parsed by {@link SceneDetector#convertResult(JSONObject)} to get instance
     * of {@link Scene}
     *
     * @param frame {@link Frame} object that wraps the bitmap image and stores
     *            the scene results.
     * @param callback {@link IVisionCallback} to handle callbacks during detect,
     *                 if required.
     * @return {@link JSONObject} object that holds the results of scene
     *         detector.
     */
    public JSONObject detect(final Frame frame,final IVisionCallback callback) {
        Log.d(TAG, "detect");

        checkThread();

        Bitmap bitmap;
        // img exception
        int errorCode = checkFrame(frame);
        // 211 selects the frame's target bitmap and 210 the original. Any other status is returned
        // before a bitmap exists, so nothing needs recycling.
        if (errorCode == 211) {
            bitmap = frame.getTargetBitmap();
        } else if (errorCode == 210) {
            bitmap = frame.getBitmap();
        } else {
            return assemblerResultCode(errorCode);
        }

        // From here on every exit calls recyclerBitmap, including a prepare failure and the
        // exception paths.
        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int resultCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + resultCode);
            recyclerBitmap(frame, bitmap);
            return assemblerResultCode(resultCode);
        }

        try {
            Feature feature = new Feature();
            // Same value as getEngineType.
            feature.addDetectType(131081);
            AnnotateResult result = this.service.visionDetectImage(bitmap, feature, callback);

            // The bitmap is recycled before the JSON is parsed, because parsing uses only the
            // result string.
            if (result != null && result.getResult() != null) {
                recyclerBitmap(frame, bitmap);
                return new JSONObject(result.getResult());
            } else {
                Log.e(TAG, "detect error: result is null");
                recyclerBitmap(frame, bitmap);
                return assemblerResultCode(101);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        recyclerBitmap(frame, bitmap);
        return assemblerResultCode(101);
    }

    /**
     * Recycles only when the frame reports isNeedResize and the bitmap is non-null and not yet
     * recycled. This makes a second call on the same bitmap a no-op.
     */
    public void recyclerBitmap(Frame frame, Bitmap bitmap) {
        if(frame.isNeedResize() && null != bitmap && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Parses the JSON result returned by the Vision framework.
     *
     * @param jsonResult {@link JSONObject} object that holds the JSON result
     *            from which the Scene results will be parsed.
     * @return Scene instance {@link Scene} that contains scene results.
     */
    public Scene convertResult(JSONObject jsonResult) {
        if (null == jsonResult) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        }
        // The key is the case-sensitive "scene", and its string value is mapped by Gson to a
        // single Scene object. A JSONException leaves the result null.
        if (!jsonResult.has("scene")) {
            Log.e(TAG, "convertResult no scene result ");
            return null;
        }
        Gson gson = new Gson();
        Scene result = null;
        try {
            String res = jsonResult.getString("scene");
            result = gson.fromJson(res, Scene.class);
        } catch (JSONException e) {
            Log.e(TAG, "convertResult json error: "+ e.getMessage());
        }
        return result;
    }

}
