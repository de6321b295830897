package com.huawei.hiai.vision.face;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.face.FaceClusterConfiguration;
import com.huawei.hiai.vision.visionkit.face.FaceClusterResult;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.DataTransfer;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.internal.MemoryShare;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clusters the faces of a configuration set beforehand. Unlike the frame-based detectors it takes
 * no bitmap and passes no callback to the service.
 */
public class FaceCluster extends VisionBase{
    private static final String TAG = "FaceCluster";
    private FaceClusterConfiguration mFaceClusterConfiguration;

    public FaceCluster(Context context) {
        super(context);
    }

    @Override
    public int getEngineType() {
        return 65542;
    }

    /**
     * used to set cluster images and relative informations
     *
     * @param configuration the images and informations to cluster
     */

    public void setFaceClusterConfiguration(FaceClusterConfiguration configuration) {
        // Stored as given; validity is only checked when cluster() runs.
        mFaceClusterConfiguration = configuration;
    }

    /**
     * used to do face cluster, the pictures have been set by calling {@linkplain #setFaceClusterConfiguration(FaceClusterConfiguration)}
     * and the result will be returned as JSONObject, use {@linkplain #convertResult(JSONObject)} to get ArrayList<FaceClusterResult>
     *
     * @return JSONObject, get ArrayList<FaceClusterResult> class from the key named "faceCluster"
     */
    public JSONObject cluster() {
        Log.d(TAG, "cluster");
        checkThread();
        // A missing or invalid configuration returns 200 before the engine is started.
        if (mFaceClusterConfiguration == null || !mFaceClusterConfiguration.isValid()) {
            Log.i(TAG, "cluster input illegal.");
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
        Feature vision_feature = new Feature();
        vision_feature.addDetectType(65542);
        List<MemoryShare> pictures =  DataTransfer.transferToMemory(mFaceClusterConfiguration);
        // Groups are cleared right after the transfer and before the empty check, so the groups
        // feed one cluster() call only. A later call needs them set again.
        mFaceClusterConfiguration.clearGroups();
        // Nothing to send is reported as 101, not 200.
        if (pictures == null || pictures.size() == 0) {
            return assemblerResultCode(101);
        }
        try {
            AnnotateResult result = service.visionClusterFaces(pictures, vision_feature, null);
            if (result != null && result.getResult() != null) {
                return new JSONObject(result.getResult());
            }
            Log.e(TAG, "get null result from service");
            return assemblerResultCode(101);
        } catch (RemoteException e) {
            Log.e(TAG, "visionClusterFaces error " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "visionClusterFaces error " + e.getMessage());
        } finally {
            // Shared memory is released once the service call is over, whether it returned or
            // threw; the result comes back as a string.
            int size = pictures.size();
            for (int i=0; i < size; i++) {
                MemoryShare share = pictures.get(i);
                share.release();
            }
        }
        return assemblerResultCode(101);

    }

    /**
     * convert json string to list<FaceClusterResult> instance
     *
     * @param object the result retruned by {@link #cluster()}
     * @return List<FaceClusterResult> instance
     */

    public List<FaceClusterResult> convertResult(JSONObject object) {

        // Returns null on a null input, a missing "faceCluster" key or a JSONException; otherwise
        // the key's value is parsed as a list.
        if (null == object) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        } else {
            if (object.has("faceCluster") == false) {
                Log.e(TAG, "convertResult no cluster result ");
                return null;
            } else {
                Gson gson = new Gson();
                String strFaceClusterResult = null;
                List<FaceClusterResult> jsonFaceClusterResult = null;
                try {
                    strFaceClusterResult = object.getString("faceCluster");
                    // 1. return null means not to parse json
                    if (null != strFaceClusterResult) {
                        Type listType = new TypeToken<List<FaceClusterResult>>() {
                        }.getType();
                        jsonFaceClusterResult = gson.fromJson(strFaceClusterResult, listType);
                    } else {
                        Log.d(TAG, "There is cluster result in the object(result)");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "get json string error: " + e.getMessage());
                }
                return jsonFaceClusterResult;
            }
        }

    }


}
