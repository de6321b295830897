/*
 * Sends a frame's bitmap to the vision service to find a document's coordinates (docDetect) or to
 * refine the document inside given coordinates (docRefine). Both methods take the same steps in
 * the same order: checkThread, checkFrame to choose the bitmap, prepare() to start the engine, a
 * Feature with one detect type, service.visionDetectImage, and then recyclerBitmap. When the frame
 * needs resizing, coordinates passed to docRefine are scaled by frame.getScale(), and coordinates
 * returned by docDetect are scaled by 1/scale. Failures come back as result codes, through
 * assemblerResultCode for JSON results or inside an ImageResult with no image.
 */
package com.huawei.hiai.vision.image.docrefine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.image.detector.DocCoordinates;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that performs the doc refine
 *
 */
public class DocRefine extends VisionBase {
    private static final String TAG = "DocRefine";

    @Override
    public int getEngineType() {
        return 131082;
    }

    /**
     * The constructor is used to initialize the doc refine instance of the VisionBase class.
     *
     * @param context context.
     */
    public DocRefine(Context context) {
        super(context);
    }

    /**
     * This method is used to detect the document in the synchronous mode.
     *
     * @param frame The input frame.
     * @param callback The call back.
     *
     * @return a JSONObject with the detection result, or the result code on failure.
     */
    public JSONObject docDetect(Frame frame,IVisionCallback callback){
        // A checkFrame code other than 210 or 211 returns before any bitmap is chosen, so no
        // recycling is needed on that path.
        Log.d(TAG, "detect");
        int retCode;
        Bitmap bitmap;

        // Synchronous calls require asynchronous threads
        checkThread();

        retCode = checkFrame(frame);
        // 211: the frame was resized, use its target bitmap; 210: use the original bitmap
        if(retCode == 211){
            bitmap = frame.getTargetBitmap();
        }else if (retCode == 210){
            bitmap = frame.getBitmap();
        }else {
            return assemblerResultCode(retCode);
        }

        // The bitmap is recycled on this failure path, as on every later exit, because it may be a
        // resized copy that nothing else frees.
        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int errorCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + errorCode);
            recyclerBitmap(frame, bitmap);
            return assemblerResultCode(errorCode);
        }

        try {
            Feature feature = new Feature();
            // Detection sends no parameters in the Feature; docRefine adds the coordinates as
            // parameters.
            feature.addDetectType(131083);

            AnnotateResult annotateResult = service
                    .visionDetectImage(bitmap, feature, callback);
            // A missing result object and a missing result payload both give code 101.
            if (annotateResult == null || annotateResult.getResult() == null) {
                Log.e(TAG, "detect error: result is null");
                recyclerBitmap(frame, bitmap);
                return assemblerResultCode(101);
            }
            // The service result is parsed as JSON and mapped back to the scale of the original
            // image before the bitmap is freed.
            JSONObject result = resizeResult(new JSONObject(
                    annotateResult.getResult()),frame);
            recyclerBitmap(frame, bitmap);
            return result;
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        recyclerBitmap(frame, bitmap);
        return assemblerResultCode(101);
    }

    /**
     * This method is used to do doc refine in the synchronous mode.
     *
     * @param frame The input frame.
     * @param inputDoc The document coordinates.
     * @param callback The call back.
     *
     * @return an ImageResult instance with the processed image, or the result code on failure.
     */
    public ImageResult docRefine(Frame frame, DocCoordinates inputDoc,
            IVisionCallback callback) {
        Log.d(TAG, "detect");
        int retCode;
        Bitmap bitmap;
        // This stays null when the input coordinates are null, because scaleDocCoordinates passes
        // null through, and the check below catches that.
        DocCoordinates docCoordinates = null;

        // Synchronous calls require asynchronous threads
        checkThread();
        retCode = checkFrame(frame);
        // 211: the frame was resized, so the coordinates are scaled as well
        if(retCode == 211){
            bitmap = frame.getTargetBitmap();
            // The coordinates are copied before scaling, so the caller's DocCoordinates object is
            // not changed.
            docCoordinates = scaleDocCoordinates(inputDoc, frame);
        }else if (retCode == 210){
            bitmap = frame.getBitmap();
            docCoordinates = inputDoc;
        }else {
            return new ImageResult(null, retCode);
        }

        // Null coordinates give an ImageResult with no image and code 210, after the chosen bitmap
        // is recycled.
        if (docCoordinates == null) {
            Log.e(TAG, "coordinates is null pls check!!");
            recyclerBitmap(frame, bitmap);
            return new ImageResult(null, 210);
        }

        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int errorCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + errorCode);
            recyclerBitmap(frame, bitmap);
            return new ImageResult(null, errorCode);
        }

        try {
            Gson gson = new Gson();

            Feature feature = new Feature();
            feature.addDetectType(131084);
            // The coordinates go to the service as a Gson JSON string in the feature parameters.
            feature.setParameters(gson.toJson(docCoordinates));
            AnnotateResult annotateResult = service
                    .visionDetectImage(bitmap, feature, callback);
            // The bitmap is recycled before the result is built; buildImageResult receives the
            // frame, not the bitmap.
            recyclerBitmap(frame, bitmap);
            return buildImageResult(annotateResult,frame);
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
            recyclerBitmap(frame, bitmap);
            return new ImageResult(null, 521);
        }
    }

    /**
     * Recycles the bitmap only when the frame needs resizing, and skips null or already recycled
     * bitmaps, so calling it twice is harmless.
     */
    public void recyclerBitmap(Frame frame, Bitmap imgBitmap){
        if(frame.isNeedResize() && imgBitmap != null && !imgBitmap.isRecycled()){
            imgBitmap.recycle();
        }
    }

    /**
     * Returns the input unchanged when it is null or no resize is needed; otherwise it returns a
     * scaled copy.
     */
    private DocCoordinates scaleDocCoordinates(DocCoordinates docCoordinates,Frame frame){
        if(docCoordinates == null || !frame.isNeedResize()){
            return docCoordinates;
        }
        DocCoordinates resizeCoordinates = new DocCoordinates(docCoordinates);
        resizeCoordinates.scaleDocCoordinates(frame.getScale());
        return resizeCoordinates;
    }

    /**
     * Reads the "doc" coordinates, scales them by 1/scale and writes them back under "doc" as a
     * JSON string. For example, a scale of 0.5 gives a factor of 2. A zero scale is skipped
     * because 1/scale would be infinite. If there are no coordinates, or the put fails, the result
     * is returned as it came.
     */
    private JSONObject resizeResult(JSONObject result, Frame frame) {
        if(!frame.isNeedResize()){
            return result;
        }
        DocCoordinates docCoordinates = convertResult(result);
        float scale = frame.getScale();
        if(docCoordinates != null && scale != 0.0f){
            Gson gson = new Gson();
            docCoordinates.scaleDocCoordinates(1/scale);
            try {
                result.put("doc", gson.toJson(docCoordinates));
            } catch (JSONException e) {
                Log.e(TAG, "scaleResult error: " + e.getMessage());
            }
        }
        return result;
    }
    /**
     * Returns null when the object is null, has no "doc" key, or getString fails; otherwise it
     * parses the "doc" value with Gson into DocCoordinates.
     */
    public DocCoordinates convertResult(JSONObject annotateResult){
        DocCoordinates docCoordinates = null;
        if(annotateResult == null){
            Log.e(TAG, "convertResult object is null ");
            return docCoordinates;
        }
        if (!annotateResult.has("doc")) {
            Log.e(TAG, "convertResult no docdetect result ");
            return docCoordinates;
        }

        Gson gson = new Gson();
        try {
            String docinfo = annotateResult.getString("doc");
            docCoordinates = gson.fromJson(docinfo, DocCoordinates.class);
        } catch (JSONException e) {
            Log.e(TAG, "convertResult json error: " + e.getMessage());
        }
        return docCoordinates;
    }
}
