/*
 * Runs video detection on a file path through the remote vision service and converts the JSON
 * reply into maps of faces and face features. A VideoConfiguration must first be set through
 * setVideoConfiguration. detect rejects a missing or invalid configuration, an empty path or a
 * nonexistent file with code 200 before calling prepare. The configuration is serialized with Gson
 * as the request parameters, and toJSONObject parses the service result string; that JSON can then
 * be fed to convertResult.
 */
package com.huawei.hiai.vision.video;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Video;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.face.FaceFeature;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.video.VideoConfiguration;
import com.huawei.hiai.vision.visionkit.video.VideoDetectType;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  VideoDetector is for video detection
 */
public class VideoDetector extends VisionBase {
    private static final String TAG = "VideoDetector";

    /**
     * This stays null until setVideoConfiguration is called. The setter stores whatever it is
     * given, including null, and detect checks the value on each call.
     */
    private VideoConfiguration mConfiguration;

    public VideoDetector(Context context) {
        super(context);
    }

    @Override
    public int getEngineType() {
        // This fixed detect type is added to the Feature in detect, whatever the configuration
        // says.
        return VideoDetectType.TYPE_VIDEO_DETECT_VIDEO;
    }

    public JSONObject detect(Video video, IVisionCallback callback){
        checkThread();
        String path;
        // All three input checks run before prepare, so a bad configuration or path never starts
        // the engine.
        if (mConfiguration == null || !mConfiguration.checkValid()) {
            Log.w(TAG, "detect: configuration invalid");
            return assemblerResultCode(200);
        }
        if (video == null || TextUtils.isEmpty(video.getPath())) {
            Log.w(TAG, "detect: path invalid");
            return assemblerResultCode(200);
        }
        path = video.getPath();
        Log.d(TAG, "detect path=" + path);
        File file = new File(path);
        if (!file.exists()) {
            Log.w(TAG, "detect: file not exists " + path);
            return assemblerResultCode(200);
        }

        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int resultCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + resultCode);
            return assemblerResultCode(resultCode);
        }

        JSONObject resObject;
        try {
            Gson gson = new Gson();
            Feature feature = new Feature();
            feature.addDetectType(getEngineType());

            feature.setParameters(gson.toJson(mConfiguration));
            // The service receives only the file path; the existence check above runs on this side
            // only.
            AnnotateResult annotateResult = service.visionDetectVideo(path, feature, callback);
            resObject = toJSONObject(annotateResult);
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
            resObject = assemblerResultCode(101);
        }
        return resObject;
    }

    /**
     * Convert the video detect result [JSONObject] to a map of faces and face features per frame.
     *
     * @param jsonRes detect result
     * @return result map, or null on a null input or an error result code
     */
    public Map<String, Map<Long, List<Object>>> convertResult(JSONObject jsonRes) {
        if (jsonRes == null) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        }
        try {
            // A missing resultCode counts as success, and a JSONException while reading it is only
            // logged, so conversion continues. Only a present nonzero code returns null.
            if (jsonRes.has("resultCode")) {
                int resultCode = jsonRes.getInt("resultCode");
                if (resultCode != 0) {
                    Log.w(TAG, "wrong result code " + resultCode);
                    return null;
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "JSONException " + e.getMessage());
        }
        // Each key is added only when the input has it, so a reply with neither faces nor
        // facefeatures yields an empty map rather than null.
        Map<String, Map<Long, List<Object>>> results = new HashMap<>();
        Gson gson = new Gson();
        try {
            if (jsonRes.has("faces")) {
                String jsonString = jsonRes.getString("faces");
                if (jsonString != null) {
                    // Gson builds Face or FaceFeature lists under Long keys. Each list is stored
                    // through the List<Object> view of the map, so both kinds share one result
                    // type.
                    Type faceListType = new TypeToken<Map<Long, List<Face>>>() {
                    }.getType();
                    Map<Long, List<Object>> faces = gson.fromJson(jsonString, faceListType);
                    results.put("faces", faces);
                }
            }

            if (jsonRes.has("facefeatures")) {
                String jsonString = jsonRes.getString("facefeatures");
                if (jsonString != null) {
                    Type faceListType = new TypeToken<Map<Long, List<FaceFeature>>>() {
                    }.getType();
                    Map<Long, List<Object>> faceFeatures = gson.fromJson(jsonString, faceListType);
                    results.put("facefeatures", faceFeatures);
                }
            }
        } catch (JSONException e) {
            // A JSONException here keeps any entries already added, for example faces without
            // facefeatures.
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return results;
    }

    public void setVideoConfiguration(VideoConfiguration config) {
        mConfiguration = config;
    }

    /**
     * Returns code 101 for a null service result, a null result string, or a string that does not
     * parse as a JSON object.
     */
    private JSONObject toJSONObject(AnnotateResult annotateResult){
        JSONObject resObject;
        try {
            if(annotateResult != null && annotateResult.getResult()!= null) {
                resObject = new JSONObject(annotateResult.getResult());
            }else{
                Log.e(TAG, "get null result from service");
                resObject =  assemblerResultCode(101);
            }
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
            resObject =  assemblerResultCode(101);
        }
        return resObject;
    }
}
