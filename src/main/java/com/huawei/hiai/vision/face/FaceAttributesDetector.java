/*
 * Runs face-attribute detection on one bitmap through the vision service and turns the JSON reply
 * into FaceAttributesInfo objects. detectFaceAttributes validates the frame with the overridden
 * checkFrame and picks the bitmap from its code. It then starts the engine and sends the bitmap
 * with detect type 131090. It recycles the bitmap when the frame needed resizing, and on any
 * failure it returns an assembled result code instead of service output. convertResult and
 * convertResultEx then read that JSONObject; convertResultEx falls back to convertResult.
 */
package com.huawei.hiai.vision.face;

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
import com.huawei.hiai.vision.visionkit.face.FaceAttributesInfo;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FaceAttributesDetector offered to user for face attributes detecting.
 *
 */

public class FaceAttributesDetector extends VisionBase {
    private static final String TAG = "FaceAttributesDetector";
    /**
     * Used by checkFrame: a bitmap narrower or shorter than 64 pixels, such as 640x40, gets code
     * 200.
     */
    private static final int MIN_WIDTH = 64;
    private static final int MIN_HEIGHT = 64;
    /**
     * Returned by getPicelLimit for the base class to use.
     */
    private static final int MAX_SIZE = 12600000;
    @Override
    public int getEngineType() {
        // The same value is passed as the detect type when the Feature is built.
        return 131090;
    }

    public FaceAttributesDetector(Context context) {
        super(context);
    }

    /**
     * used to detect face attributes
     *
     * @param frame the input frame data which contains bitmap data of picture
     * @return JSONObject {retCode:result} retCode for result code<br>
     *         result for all details of face attributes result
     */
    public JSONObject detectFaceAttributes(Frame frame, IVisionCallback cb) {
        Log.d(TAG, "detectFaceAttributes");
        checkThread();
        // check input
        int returnCode = checkFrame(frame);
        final Bitmap bitmap;
        // Code 211 uses the frame's target bitmap and 210 its own bitmap; any other code is
        // returned at once, before the engine starts and with nothing to recycle.
        if (returnCode == 211) {
            bitmap = frame.getTargetBitmap();
        } else if (returnCode == 210) {
            bitmap = frame.getBitmap();
        } else {
            return assemblerResultCode(returnCode);
        }
        // try to start engine
        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int errorFromStatus = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + errorFromStatus);
            // The bitmap is recycled here because the engine-failure path returns before the try
            // block's cleanup.
            recyclerBitmap(frame, bitmap);
            return assemblerResultCode(errorFromStatus);
        }
        // return result
        try {
            Feature vision_feature = new Feature();
            vision_feature.addDetectType(131090);

            AnnotateResult result = service.visionDetectImage(bitmap, vision_feature, cb);
            if (result != null && result.getResult()!=null) {
                // The bitmap is recycled before parsing. If the JSON parse then throws, the call
                // at the end recycles again, and the isRecycled check makes that second call do
                // nothing.
                recyclerBitmap(frame, bitmap);
                return new JSONObject(result.getResult());
            } else {
                Log.e(TAG, "detect error: result is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        recyclerBitmap(frame, bitmap);
        // Code 101 covers a null reply, a null result string, a RemoteException and a JSON parse
        // failure alike.
        return assemblerResultCode(101);
    }

    /**
     * Only recycles when the frame needs resizing, so the bitmap from frame.getBitmap is kept when
     * no resize is needed; a null or already recycled bitmap is skipped.
     */
    public void recyclerBitmap(Frame frame, Bitmap bitmap) {
        // recycle sdk created bitmap
        if (frame.isNeedResize() && bitmap != null && bitmap.isRecycled() == false) {
            bitmap.recycle();
        }
    }

    /**
     * convert json string to FaceAttributesInfo instance, the caller can access the information in
     * the instance
     *
     * @param object the result retruned by {@link #detectFaceAttributes(Frame, IVisionCallback)}
     * @return face attributes result in FaceAttributesInfo instance
     */
    public FaceAttributesInfo convertResult(JSONObject object) {
        // Returns null for a null object, a missing "face_attributes" key, or a JSONException. A
        // Gson parse error is not caught here.
        if (null == object) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        } else {
            if (false == object.has("face_attributes")) {
                Log.e(TAG, "convertResult no docdetect result ");
                return null;
            } else {
                // The value is read back as a string and parsed by Gson into one
                // FaceAttributesInfo.
                Gson gson = new Gson();
                String strResult = null;
                FaceAttributesInfo attributesResult = null;
                try {
                    strResult = object.getString("face_attributes");
                    attributesResult = gson.fromJson(strResult, FaceAttributesInfo.class);
                } catch (JSONException e) {
                    Log.e(TAG, "convertResult json error: " + e.getMessage());
                }
                return attributesResult;
            }
        }
    }

    /**
     * Returns a list: "face_emotion_attributes" takes priority and is parsed as a whole list.
     * Otherwise a single "face_attributes" result is wrapped in a one-element list. If both keys
     * are present, only the emotion list is returned.
     */
    public List<FaceAttributesInfo> convertResultEx(JSONObject object) {
        if (null == object) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        } else {
            if (object.has("face_emotion_attributes")) {
                Log.d(TAG, "convertResult face emotion attribute  result "
                        + "face_emotion_attributes") ;
                Gson gson = new Gson();
                String strResult = null;
                List<FaceAttributesInfo> attributesResult = null;
                try {
                    strResult = object.getString("face_emotion_attributes");
                    attributesResult = gson.fromJson(strResult,
                            new TypeToken<List<FaceAttributesInfo>>(){}.getType());
                } catch (JSONException e) {
                    Log.e(TAG, "convertResult json error: " + e.getMessage());
                }
                // This can be null when getString throws, because the exception is only logged.
                return attributesResult;
            } else if (object.has("face_attributes")) {
                FaceAttributesInfo result = convertResult(object);
                if (null != result) {
                    List<FaceAttributesInfo> results = new ArrayList<FaceAttributesInfo>();
                    results.add(result);
                    return results;
                } else {
                    Log.d(TAG, "convertResult no docdetect result " + "face_emotion_attributes");
                    return null;
                }
            } else {
                Log.d(TAG, "convertResult no docdetect result " + "face_emotion_attributes");
                return null;
            }
        }
    }

    @Override
    protected int getPicelLimit() {
        return MAX_SIZE;
    }

    @Override
    public int checkFrame(Frame frame) {
        int retCode = super.checkFrame(frame);
        // The minimum-size check only runs on code 210, so a frame that gets 211 from the base
        // check is not checked against MIN_WIDTH or MIN_HEIGHT here.
        if (retCode == 210) {
            if (frame.getBitmap().getHeight() < MIN_HEIGHT || frame.getBitmap().getWidth() < MIN_WIDTH) {
                Log.e(TAG, "check input: input image width or height < " + MIN_WIDTH);
                // 200 replaces 210, so detectFaceAttributes returns this code without starting the
                // engine.
                retCode = 200;
            }
        }

        return retCode;
    }
}
