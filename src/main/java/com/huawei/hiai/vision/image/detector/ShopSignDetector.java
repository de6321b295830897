package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.entity.ShopSign;
import com.huawei.hiai.vision.visionkit.image.entity.ShopSignConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop Sign Detector class. This class extends {@link VisionBase}.
 */
public class ShopSignDetector extends VisionBase {
    private static final String TAG = "ShopSignDetector";

    private ShopSignConfiguration mConfiguration;

    public ShopSignDetector(final Context context) {
        super(context);
    }

    /**
     * Gets the engine type associated with the ShopSign Detector.
     *
     * @return The ShopSign engine type.
     */
    @Override
    public int getEngineType() {
        return 131098;
    }

    /**
     * Performs detection on the input bitmap.
     *
     * @param frame {@link Frame} object that wraps the bitmap image and from which
     *            the shop sign results are generated.
     * @param callback {@link IVisionCallback} to handle callback if needed
     * @return {@link JSONObject} that can be parsed to {@link List<ShopSign>} to get shop signs.
     */
    public JSONObject detect(final Frame frame, final IVisionCallback callback) {
        Log.d(TAG, "detect");

        checkThread();

        Bitmap bitmap;
        // img exception
        int errorCode = checkFrame(frame);
        // 211 selects the frame's target bitmap and 210 the original. Any other status is returned
        // as is, before the engine is prepared.
        if (errorCode == 211) {
            bitmap = frame.getTargetBitmap();
        } else if (errorCode == 210) {
            bitmap = frame.getBitmap();
        } else {
            return assemblerResultCode(errorCode);
        }

        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int resultCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + resultCode);
            recyclerBitmap(frame, bitmap);

            return assemblerResultCode(resultCode);
        }
        Gson gson = new Gson();

        try {

            Feature feature = new Feature();
            // Same value as getEngineType.
            feature.addDetectType(131098);

            // The configuration is serialized with Gson into the feature parameters. Without one,
            // 200 is returned and the service is never called.
            if (null != mConfiguration) {
                feature.setParameters(gson.toJson(mConfiguration));
            } else {
                Log.e(TAG, "mConfiguration IS NULL,please setShopSignConfiguration");
                return assemblerResultCode(200);
            }

            AnnotateResult result = service.visionDetectImage(bitmap, feature, callback);

            if (result == null || result.getResult() == null) {
                Log.e(TAG, "detect error: result is null");
                return assemblerResultCode(101);
            }

            return new JSONObject(result.getResult());

        } catch (RemoteException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        } finally {
            // Recycles once the service call is over, and also on the missing-configuration return.
            recyclerBitmap(frame, bitmap);
        }

        return assemblerResultCode(101);
    }

    /**
     * Recycles only when the frame reports isNeedResize and the bitmap is non-null and not yet
     * recycled, so a repeated call does nothing.
     */
    private void recyclerBitmap(Frame frame, Bitmap bitmap) {
        if(frame.isNeedResize() && null != bitmap && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Parses the JSON result returned by the Vision framework.
     *
     * @param jsonResult {@link JSONObject} object that holds the JSON result from
     *            which the shopsign results will be parsed.
     * @return List of {@link ShopSign}
     */
    public List<ShopSign> convertResult(JSONObject jsonResult) {
        if (null == jsonResult) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        }
        // The key is "ShopSigns" with a capital S, unlike the lowercase keys read by the other
        // detectors. If it is absent, the result is null rather than an empty list.
        if (!jsonResult.has("ShopSigns")) {
            Log.e(TAG, "convertResult no shopSign result ");
            return null;
        }
        Gson gson = new Gson();
        List<ShopSign> list = null;
        try {
            String res = jsonResult.getString("ShopSigns");
            if (res != null) {
                // The TypeToken subclass keeps the element type that erasure would drop, so Gson
                // builds ShopSign objects.
                list = gson.fromJson(res, new TypeToken<List<ShopSign>>() {}.getType());
            } else {
                Log.d(TAG, "There is no value in the object(result)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return list;
    }

    /**
     * Must be called before detect, since a null configuration makes detect return 200.
     */
    public void setShopSignConfiguration(ShopSignConfiguration configuration){
        mConfiguration = configuration;
    }
}
