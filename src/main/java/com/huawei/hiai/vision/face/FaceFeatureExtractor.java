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
import com.huawei.hiai.vision.visionkit.face.FaceFeature;
import com.huawei.hiai.vision.visionkit.face.FaceFeatureConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts features for the faces listed in the configuration, so the faces must be set before
 * extract() runs.
 */
public class FaceFeatureExtractor extends VisionBase{
    private static final String TAG = "FaceFeatureExtractor";
    private FaceFeatureConfiguration mFeatureConfiguration;

    public FaceFeatureExtractor(Context context) {
        super(context);
    }

    @Override
    public int getEngineType() {
        return 65541;
    }

    /**
     * used to do face feature extraction
     *
     * @param frame the input frame data which contains bitmap data of picture
     * @return JSONObject {retCode:result} retCode for result code<br>
     *         result for all details of face feature extraction result
     */
    public JSONObject extract(Frame frame, IVisionCallback cb) {
        Log.d(TAG, "extract");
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

        // This is checked after the frame, so a bad frame reports its own code first. A missing
        // configuration or an empty face list returns 200 before the engine starts.
        if (mFeatureConfiguration == null || mFeatureConfiguration.getFaces() == null
                || mFeatureConfiguration.getFaces().size() == 0) {
            return assemblerResultCode(200);
        }

        // try to start engine
        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int errorFromStatus = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + errorFromStatus);
            return assemblerResultCode(errorFromStatus);
        }

        // return result
        try {
            Gson gson = new Gson();
            Feature vision_feature = new Feature();
            vision_feature.addDetectType(65541);

            // A copy of the configuration is scaled, so the given faces keep their coordinates and
            // a later call scales them afresh.
            FaceFeatureConfiguration configuration = gson.fromJson(gson.toJson(mFeatureConfiguration),
                    FaceFeatureConfiguration.class);
            List<Face> faces = configuration.getFaces();
            // The service gets the possibly resized bitmap, so the faces are scaled by the
            // frame scale itself. FaceDetector applies the inverse, 1/scale, to its results.
            float scale = frame.getScale();
            if (scale != 1.0f) {
                int faceNum = faces.size();
                for (int i = 0; i < faceNum; i++) {
                    faces.get(i).doScale(scale);
                }
                // setFaces stores the scaled list so the parameters serialized next carry it.
                configuration.setFaces(faces);
            }

            String params = gson.toJson(configuration);
            vision_feature.setParameters(params);

            // Uses the same service call as FaceDetector, and only the detect type and parameters
            // differ.
            AnnotateResult result = service.visionDetectFaces(bitmap, vision_feature, cb);
            if (result != null && result.getResult()!=null) {
                return new JSONObject(result.getResult());
            } else {
                Log.e(TAG, "get null result from service");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "extract error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        return assemblerResultCode(101);
    }
    /**
     * convert json string to List<FaceFeature> instance
     *
     * @param object the result retruned by
     *               {@link #extract(Frame, IVisionCallback)}
     * @return List<FaceFeature> instance
     */
    public List<FaceFeature> convertResult(JSONObject object) {

        // Returns null on a null input, a missing "facefeatures" key or a JSONException.
        if (null == object) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        } else {
            if (object.has("facefeatures") == false) {
                Log.e(TAG, "convertResult no face features result ");
                return null;
            } else {
                Gson gson = new Gson();
                String strFaceFeatureInfo = null;
                List<FaceFeature> jsonFaceFeatures = null;
                try {
                    strFaceFeatureInfo = object.getString("facefeatures");
                    // 1. return null means not to parse json
                    if (null != strFaceFeatureInfo) {
                        Type listType = new TypeToken<List<FaceFeature>>() {
                        }.getType();
                        jsonFaceFeatures = gson.fromJson(strFaceFeatureInfo, listType);
                    } else {
                        Log.d(TAG, "There is no face features in the object(result)");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "get json string error: " + e.getMessage());
                }
                return jsonFaceFeatures;
            }
        }
    }

    /**
     * Must be called before extract(), since without faces extract() returns 200.
     */
    public void setFaceFeatureConfiguration(FaceFeatureConfiguration faceFeatureConfiguration) {
        mFeatureConfiguration = faceFeatureConfiguration;
    }
}
