package com.huawei.hiai.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.face.FaceCompareResult;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares the faces of two frames in one service call.
 */
public class FaceComparator extends VisionBase {
    private static final String TAG = "FaceComparator";

    public FaceComparator(Context context) {
        super(context);
    }

    @Override
    public int getEngineType() {
        return 65538;
    }

    /**
     * used to do face compare
     *
     * @param frame1 the input frame data which contains bitmap data of picture
     * @param frame2 the input frame data which contains bitmap data of picture
     * @return JSONObject {retCode:result} retCode for result code<br>
     *         result for all details of face compare result
     */
    public JSONObject faceCompare(Frame frame1, Frame frame2, IVisionCallback cb) {
        Log.d(TAG, "faceCompare");
        checkThread();
        // check input
        int returnCode = checkFrame(frame1);
        final Bitmap bitmap1;
        if (returnCode == 211) {
            bitmap1 = frame1.getTargetBitmap();
        } else if (returnCode == 210) {
            bitmap1 = frame1.getBitmap();
        } else {
            return assemblerResultCode(returnCode);
        }

        returnCode = checkFrame(frame2);
        final Bitmap bitmap2;
        if (returnCode == 211) {
            bitmap2 = frame2.getTargetBitmap();
        } else if (returnCode == 210) {
            bitmap2 = frame2.getBitmap();
        } else {
            return assemblerResultCode(returnCode);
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
        vision_feature.addDetectType(65538);
        try {
            AnnotateResult result = service.visionCompareFace(bitmap1, bitmap2, vision_feature, cb);
            if (result != null && result.getResult() != null) {
                return new JSONObject(result.getResult());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "faceCompare error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "faceCompare json error: " + e.getMessage());
        } finally {
            // recycle sdk created bitmap, on success too
            if (frame1.isNeedResize()) {
                recyclerBitmap(bitmap1);
            }
            if (frame2.isNeedResize()) {
                recyclerBitmap(bitmap2);
            }
        }
        Log.d(TAG, "faceCompare result is null ");
        return assemblerResultCode(101);
    }

    /**
     * Unlike FaceAttributesDetector.recyclerBitmap this takes no frame, so callers must check
     * isNeedResize first. Null or already recycled bitmaps are skipped.
     */
    public void recyclerBitmap(Bitmap bitmap) {
        if (bitmap != null && bitmap.isRecycled() == false) {
            bitmap.recycle();
        }
    }

    /**
     * convert json string to FaceCompareResult instance
     *
     * @param object the result retruned by {@link #faceCompare(Frame, Frame, IVisionCallback)}
     * @return FaceCompareResult instance
     */
    public FaceCompareResult convertResult(JSONObject object) {

        // Returns null on a null input, a missing "faceCompare" key or a JSONException.
        if (null == object) {
            Log.e(TAG, "convertResult object is null ");
            return null;
        }
        if (object.has("faceCompare") == false) {
            Log.e(TAG, "convertResult no face compare result ");
            return null;
        }
        Gson gson = new Gson();
        FaceCompareResult resultInfo = null;
        try {
            String strFaceCompareInfo = object.getString("faceCompare");

            if (null != strFaceCompareInfo) {
                resultInfo = gson.fromJson(strFaceCompareInfo, FaceCompareResult.class);
            } else {
                // this means there is no detect result.
                Log.d(TAG, "There is result for face compare!!! ");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }

        return resultInfo;
    }

}
