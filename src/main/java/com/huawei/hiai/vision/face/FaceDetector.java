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
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.face.FaceConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FaceDetector offered to user for face detecting.
 *
 */

public class FaceDetector extends VisionBase{
    private static final String TAG = "FaceDetector";
    /**
     * Starts with a default configuration so detect() works without setFaceConfiguration. It is
     * serialized on every call, so changes to the instance apply to the next call.
     */
    private FaceConfiguration mFaceConfiguration = new FaceConfiguration();


    public FaceDetector(Context context){
        super(context);
    }

    @Override
    public int getEngineType() {
        return 65537;
    }


    /**
     * used to do face detection
     *
     * @param frame the input frame data which contains bitmap data of picture
     * @return JSONObject {retCode:result} retCode for result code<br>
     *         result for all details of face detection result
     */
    public JSONObject detect(Frame frame, IVisionCallback cb) {
        Log.d(TAG, "detect");
        checkThread();
        // check input
        int returnCode = checkFrame(frame);
        final Bitmap bitmap;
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
            recyclerBitmap(frame, bitmap);
            return assemblerResultCode(errorFromStatus);
        }

        // return result
        try {
            Gson gson = new Gson();
            Feature vision_feature = new Feature();
            vision_feature.addDetectType(65537);

            // The configuration reaches the service only as this JSON parameter string.
            String params = gson.toJson(mFaceConfiguration);
            vision_feature.setParameters(params);

            AnnotateResult result = service.visionDetectFaces(bitmap, vision_feature, cb);
            if (result != null && result.getResult()!=null) {
                // The service sees the possibly resized bitmap, so face data is mapped back by
                // 1/scale; for example, a scale of 0.5 gives a factor of 2.0. A scale of 1, or of
                // zero or below, leaves the result as returned.
                float scale = frame.getScale();
                if (scale != 1.0f && scale > 0) {
                    return scaleResult(new JSONObject(result.getResult()), 1.0f / scale);
                } else {
                    return new JSONObject(result.getResult());
                }
            } else {
                Log.e(TAG, "get null result from service");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        } finally {
            recyclerBitmap(frame, bitmap);
        }
        return assemblerResultCode(101);
    }

    /**
     * Recycles the bitmap that getTargetBitmap made for a frame that needed resizing; the
     * caller's own bitmap is left alone.
     */
    private void recyclerBitmap(Frame frame, Bitmap bitmap) {
        if (frame.isNeedResize() && null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * convert detected face information to the size of original size.
     * @param oldResult detected face information on resized imagas.
     * @param scale the scale for detecting input.
     * @return copy of oldResult which could be used to describe the size of original image.
     */
    private JSONObject scaleResult(JSONObject oldResult, float scale) {
        // Faces are parsed into new objects, so scaling them never changes oldResult. Every early
        // return hands back the unscaled original.
        List<Face> faces = convertResult(oldResult);

        if (faces == null) {
            Log.e(TAG, "faces is null, return original result");
        } else {
            // resize faces
            for (Face tempFace : faces) {
                tempFace.doScale(scale);
            }

            // old faces result success
            try {
                // Scaled faces are used only when resultCode is 0. A missing resultCode also
                // returns the original.
                int resultCode = oldResult.getInt("resultCode");
                if (resultCode != 0) {
                    return oldResult;
                }
            } catch (JSONException e) {
                Log.e(TAG, "resizeResult faces result error: " + e.getMessage());
                return oldResult;
            }

            // put the resize faces result into moudle result
            JSONObject newResult = new JSONObject();
            Gson gson = new Gson();
            try {
                newResult.put("resultCode", 0);
                newResult.put("faces", new JSONArray(gson.toJson(faces)));
            } catch (JSONException e) {
                Log.e(TAG, "resizeResult faces result error: " + e.getMessage());
                // return old result
                return oldResult;
            }
            return newResult;
        }
        return oldResult;
    }

    /**
     * convert json string to list<Face> instance
     *
     * @param object the result returned by {@link #detect(Frame, IVisionCallback)}
     * @return Face instance list
     */
    public List<Face> convertResult(JSONObject object) {

        // Returns null on a null input, a missing "faces" key or a JSONException. scaleResult
        // relies on this null to keep the original result.
        if (null == object) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        } else {
            if (object.has("faces") == false) {
                Log.e(TAG, "convertResult no faces result ");
                return null;
            } else {
                Gson gson = new Gson();
                String strFaceDetInfo = null;
                List<Face> jsonFaceDetectInfo = null;
                try {
                    strFaceDetInfo = object.getString("faces");
                    // 1. return null means not to parse json
                    if (null != strFaceDetInfo) {
                        Type listType = new TypeToken<List<Face>>() {
                        }.getType();
                        jsonFaceDetectInfo = gson.fromJson(strFaceDetInfo, listType);
                    } else {
                        Log.d(TAG, "There is no face in the object(result)");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "get json string error: " + e.getMessage());
                }
                return jsonFaceDetectInfo;
            }
        }
    }

    /**
     * used to set parameters of FaceDetector
     * @param faceConfiguration FaceConfiguration instance
     */
    public void setFaceConfiguration(FaceConfiguration faceConfiguration) {
        // Replaces the default configuration and takes effect on the next detect().
        this.mFaceConfiguration = faceConfiguration;
    }


}
