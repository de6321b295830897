/*
 * Labels the contents of an image through the vision service and, when the input frame was
 * rescaled, maps the returned object rectangles back to the frame's original coordinates. detect
 * checks the frame, starts the engine, sends the bitmap with the serialized LabelConfiguration,
 * and parses the service result. Failures are returned only as assembled result codes, and the
 * callback is never notified of them. convertResult parses the label JSON, and scaleResult uses it
 * to rewrite rectangle coordinates before re-encoding the result.
 */
package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.detector.Label;
import com.huawei.hiai.vision.visionkit.image.detector.LabelConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 图像标签对外提供的检测类.
 * <p/>
 * 用于输出图片的标签检测结果。
 */
public class LabelDetector extends VisionBase {

    private static final String TAG = "LabelDetector";

    /**
     * Its detect types choose the engine type, and the whole object is serialized as the request
     * parameters.
     */
    private LabelConfiguration mLabelConfiguration;

    /**
     * LabelDetector的构造方法.
     *
     * @param context LabelDetector级别的上下文。
     */
    public LabelDetector(Context context) {
        super(context);
        mLabelConfiguration = new LabelConfiguration();
    }

    /**
     * 获取图像标签引擎类型
     *
     * @return 引擎类型
     */
    @Override
    public int getEngineType() {
        // Uses the first configured detect type if there is one; a null or empty list falls back
        // to 131073.
        int engineType = 131073;
        List<Integer> detectTypes = mLabelConfiguration.getDetectTypes();
        if (detectTypes != null && detectTypes.size() > 0) {
            engineType = detectTypes.get(0);
        }
        return engineType;
    }

    /**
     * 图像标签检测.
     * 非阻塞接口是异步的，检测后的数据通过callback返回到调用者，
     * 通过Bundle获取对应key获得按Json Schema的JSONOject格式的最终结果；
     * <p/>
     * 阻塞接口可以直接返回检测结果同步后的JSONOject格式的最终结果，用于失败场景；
     * 说明：非阻塞接口，异步返回图片检测结果 {@link VisionConfiguration}；要求所有识别服务都在同一个线程中进行，若
     * 不在同一个线程中执行，建议对检测服务进行同步处理
     *
     * @param frame    用于接收输入的frame
     * @param callback 回调
     */
    public JSONObject detect(Frame frame, IVisionCallback callback) {
        Log.d(TAG, "detect");

        checkThread();

        // 211 selects the target bitmap and 210 the frame's own bitmap; any other code is returned
        // without calling the callback.
        int result = checkFrame(frame);
        Bitmap bitmap;
        if (result == 211) {
            bitmap = frame.getTargetBitmap();
        } else if (result == 210) {
            bitmap = frame.getBitmap();
        } else {
            return assemblerResultCode(result);
        }

        VisionStatus engineStatus = prepare();
        if (VisionStatus.STATUS_OK != engineStatus) {
            int errCode = getResultCodeFromErrorStatus(engineStatus);
            Log.e(TAG, "Can't start engine, try restart app, status " + errCode);
            return assemblerResultCode(errCode);
        }

        try {
            Feature feature = new Feature();
            feature.addDetectType(getEngineType());
            Gson gson = new Gson();
            String value = gson.toJson(mLabelConfiguration);
            feature.setParameters(value);
            AnnotateResult annotateResult = service.visionDetectImage(bitmap, feature, callback);
            if (annotateResult != null && annotateResult.getResult() != null) {
                // The service result is scaled by the inverse of the frame's scale. Example: a
                // scale of 0.5 gives a factor of 2, so a rect left of 100 becomes 200. A scale of
                // 1 or one that is not positive leaves the result unscaled.
                float scale = frame.getScale();
                if (scale != 1.0f && scale > 0) {
                    return scaleResult(new JSONObject(annotateResult.getResult()), 1.0f / scale);
                } else {
                    return new JSONObject(annotateResult.getResult());
                }
            } else {
                Log.e(TAG, "get null result from service");
                return assemblerResultCode(101);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        return assemblerResultCode(101);
    }

    /**
     * 设置图像标签检测的配置
     *
     * @param labelConfiguration 配置数据内容
     */

    public void setLabelConfiguration(LabelConfiguration labelConfiguration) {
        // A null argument resets to a default configuration instead of keeping the previous one.
        if (labelConfiguration == null) {
            Log.d(TAG, "setLabelConfiguration labelConfiguration is null ");
            mLabelConfiguration = new LabelConfiguration();
        } else {
            mLabelConfiguration = labelConfiguration;
        }
    }

    /**
     * 结果反序列化
     *
     * @param result detect()方法的回调结果
     * @return 返回图片标签检测结果类型
     */
    public Label convertResult(JSONObject result) {
        // Returns null when the input is null, when the label key is missing, or when reading it
        // fails.
        if (result == null) {
            Log.e(TAG, "JSONObject is null");
            return null;
        } else if (!result.has("label")) {
            Log.e(TAG, "convertResult no label result ");
            return null;
        }
        Gson gson = new Gson();
        try {
            String data = result.getString("label");
            if (data != null) {
                return gson.fromJson(data, Label.class);
            } else {
                Log.d(TAG, "There is no label in the object(result)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Scales the rectangles of the parsed Label in place. A nonzero or missing resultCode returns
     * the original JSON unchanged, and so does a null Label.
     */
    private JSONObject scaleResult(JSONObject result, float scale) {
        Label label = convertResult(result);
        if (label == null) {
            Log.e(TAG, "label is null, return original result");
            return result;
        }
        // The int cast truncates toward zero, so 33 * 1.5 = 49.5 becomes 49.
        for (Rect rect : label.getObjectRects()) {
            rect.top = (int) (rect.top * scale);
            rect.left = (int) (rect.left * scale);
            rect.right = (int) (rect.right * scale);
            rect.bottom = (int) (rect.bottom * scale);
        }

        try {
            int resultCode = result.getInt("resultCode");
            if (resultCode != 0) {
                return result;
            }
        } catch (JSONException e) {
            Log.e(TAG, "resizeResult label result error: " + e.getMessage());
            return result;
        }

        Log.d(TAG, "scale result: " + scale);

        // The new object keeps only resultCode and label, so any other keys from the service are
        // dropped. The label is stored as a JSON string, the form convertResult reads back with
        // getString.
        JSONObject jsonObject = new JSONObject();
        Gson gson = new Gson();
        try {
            jsonObject.put("resultCode", 0);
            jsonObject.put("label", gson.toJson(label));
        } catch (JSONException ex) {
            Log.e(TAG, "resizeResult label result error: " + ex.getMessage());
            return result;
        }

        return jsonObject;
    }
}
