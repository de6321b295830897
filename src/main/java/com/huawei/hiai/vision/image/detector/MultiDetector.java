package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.vision.common.IResultConverter;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.detector.MultiDetectConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi Detector class. This class extends {@link VisionBase}.
 */
public class MultiDetector extends VisionBase implements IResultConverter {
    private static final String TAG = "MultiDetector";

    /**
     * Upper bound on width × height enforced by checkFrame. The test is strictly greater-than, so
     * 2560 × 2560 = 6553600 pixels passes while 4000 × 3000 = 12000000 is rejected.
     */
    private static final int PICEL_LIMIT_MULTI = 6553600;

    private MultiDetectConfiguration mConfig;

    // Maps task names of the configuration to detect types
    private static final Map<String, Integer> sFeatureMap = new HashMap<String, Integer>() {
        {
            // Keys must match the configuration's task names exactly, including case. A task name
            // not listed here looks up null.
            put("label", 131073);
            put("faces", 65537);
            put("common_text", 196609);
            put("aestheticsScore", 131074);
        }
    };

    /**
     * Gets multi detect configuration details, which holds all the multi detect
     * settings for the application.
     * 
     * @return {@link MultiDetectConfiguration} instance.
     */
    public MultiDetectConfiguration getMultiDetectConfiguration() {
        return mConfig;
    }

    /**
     * Sets multi detect configuration information that is used for the
     * application. This information is required to enable detect results. This
     * configuration is passed to {@link MultiDetector}.
     *
     * @param config MultiDetect Configuration object {@link MultiDetectConfiguration} to
     *            be set.
     */
    public void setMultiDetectConfiguration(final MultiDetectConfiguration config) {
        this.mConfig = config;
    }

    public MultiDetector(final Context context) {
        super(context);
    }

    /**
     * Gets the engine type associated with the Multi Detector.
     *
     * @return the Multi engine type
     */
    @Override
    public int getEngineType() {
        return 131075;
    }

    /**
     * Performs detection on the input image.
     *
     * @param frame {@link Frame} object that wraps the bitmap image on
     *            which the detection results will be retrieved.
     * @param callback {@link IVisionCallback} to handle callbacks if needed
     * @return {@link JSONObject} holding the detection results for a given image.
     */
    public JSONObject detect(final Frame frame, final IVisionCallback callback) {
        Log.d(TAG, "detect");

        checkThread();

        // The configuration is checked first, so a missing one returns 201 without inspecting the
        // frame or preparing the engine.
        if (mConfig == null) {
            return assemblerResultCode(201);
        }

        // img exception
        int errorCode = checkFrame(frame);
        // Only 210 proceeds. This class's checkFrame folds every other status, 211 included, into
        // 200, so the original bitmap is always what gets sent.
        if (errorCode != 210) {
            return assemblerResultCode(errorCode);
        }

        // prepare is reached only once both the configuration and the frame are accepted.
        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int resultCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + resultCode);

            return assemblerResultCode(resultCode);
        }

        try {

            Feature feature = new Feature();
            Log.d(TAG, mConfig.getTaskList().toString());
            // One detect type is added per task name, and each occurrence in the list is passed on
            // as given.
            for (String taskName : mConfig.getTaskList()) {
                feature.addDetectType(sFeatureMap.get(taskName));
            }

            AnnotateResult result = service.visionMultiDetect(frame.getBitmap(), feature,
                    callback);

            // A null result or null result string gives 101, the same code as a remote or JSON
            // failure.
            if (result == null || result.getResult() == null) {
                Log.e(TAG, "get null result from service");
                return assemblerResultCode(101);
            }

            return new JSONObject(result.getResult());

        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }

        return assemblerResultCode(101);
    }

    @Override
    public int checkFrame(Frame frame) {
        int frameStatus = super.checkFrame(frame);
        if (frameStatus == 210) {
            Bitmap bmp = frame.getBitmap();
            // The pixel count is compared against getPicelLimit(), so an override of that method
            // changes this limit too.
            if (bmp.getHeight() * bmp.getWidth() > getPicelLimit()) {
                Log.e(TAG, "Image is too large than " + getPicelLimit());
                return 200;
            }
            return 210;
        }
        return 200;
    }

    @Override
    protected int getPicelLimit() {
        return PICEL_LIMIT_MULTI;
    }

    /**
     * Finds the detector class registered in apiClzMap for key, builds it through its Context
     * constructor and delegates to its own convertResult(JSONObject). Any JSON or reflection
     * failure is logged and null is returned. The cast to T is unchecked, so a mismatched T fails
     * only at the caller.
     */
    @Override
    public <T> T convertResult(JSONObject jsonResult, String key) {
        Object result = null;
        try {
            String res = jsonResult.getString(key);
            Log.d(TAG, "result : " + res);
            if (res != null) {
                JSONObject jsonObjectInner = new JSONObject(res);
                // getDeclaredConstructor and getDeclaredMethod see only members declared by that
                // class itself, not inherited ones. setAccessible lets a non-public constructor be
                // used.
                Constructor<?> constructor = apiClzMap.get(key).getDeclaredConstructor(
                        Context.class);
                constructor.setAccessible(true);
                Object obj = constructor.newInstance(getContext());
                Method method = apiClzMap.get(key).getDeclaredMethod("convertResult",
                        JSONObject.class);
                result = method.invoke(obj, jsonObjectInner);
            } else {
                Log.w(TAG, key + " result is null");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        } catch (InstantiationException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }

        return (T) result;
    }
}
