/*
 * Sends a bitmap frame to the remote vision service for text recognition and turns the JSON reply
 * into a Text object. A caller can set a TextConfiguration, or keep the default, and then calls
 * detect. detect runs checkFrame to validate the bitmap size for the engine type and pick the
 * bitmap, then starts the engine through prepare, clamps the region of interest and serializes the
 * whole configuration with Gson as the request parameters. checkFrame and detect both write into
 * the shared configuration before it is serialized. The reply can then be passed to convertResult.
 */
package com.huawei.hiai.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.text.Text;
import com.huawei.hiai.vision.visionkit.text.TextConfiguration;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class TextDetector extends VisionBase {
    private static final String TAG = "TextDetector";

    /**
     * This default is used until setTextConfiguration replaces it. Its engine type selects the
     * size rules in checkFrame and the detect type sent to the service.
     */
    private TextConfiguration mTextConfiguration = new TextConfiguration();

    public TextDetector(Context context) {
        super(context);
    }

    /**
     * These are the size limits used in checkFrame. Width is capped at 1440 for both checked
     * engine types, while height is capped at 15210 for type 196609 and at 2560 for type 196610.
     */
    private static final int DETECT_SCREEN_SHOT_MAXW = 1440;
    private static final int DETECT_SCREEN_SHOT_MAX_GENERAL_H = 2560;
    private static final int DETECT_SCREEN_SHOT_MAXH = 15210;

    @Override
    public int checkFrame(Frame frame) {
        // A 201 from the base check is passed straight through. Any other base code is kept only
        // for engine types other than 196609 and 196610, which replace it with their own 200 or
        // 210 verdict.
        int resultCode = super.checkFrame(frame);
        if (resultCode == 201) {
            // input frame is broken
            return 201;
        }
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            Log.e(TAG, "bitmap is null");
            return 201;
        }

        int bmW = bitmap.getWidth();
        int bmH = bitmap.getHeight();
        // Example: a 1440x3000 bitmap gives 210 under type 196609 (3000 <= 15210) but 200 under
        // type 196610 (3000 > 2560). A width of 1441 gives 200 under both types.
        switch (mTextConfiguration.getEngineType()) {
            case 196609:
                if (bmW > DETECT_SCREEN_SHOT_MAXW || bmH > DETECT_SCREEN_SHOT_MAXH) {
                    Log.e(TAG, String.format("bmW(%d)>DETECT_SCREEN_SHOT_MAXW(%d) || bmH(%d)>DETECT_SCREEN_SHOT_MAXH(%d)", bmW, DETECT_SCREEN_SHOT_MAXW, bmH, DETECT_SCREEN_SHOT_MAXH));
                    return 200;
                } else {
                    return 210;
                }
            case 196610:
                if (bmW > DETECT_SCREEN_SHOT_MAXW || bmH > DETECT_SCREEN_SHOT_MAX_GENERAL_H) {
                    Log.e(TAG, String.format("bmW(%d)>DETECT_SCREEN_SHOT_MAXW(%d) || bmH(%d)>DETECT_SCREEN_SHOT_MAXH(%d)", bmW, DETECT_SCREEN_SHOT_MAXW, bmH, DETECT_SCREEN_SHOT_MAX_GENERAL_H));
                    return 200;
                } else {
                    return 210;
                }
            case 196611:
                // Records the source size in the configuration so it is serialized with the
                // request in detect. The base result code is still returned.
                mTextConfiguration.setOriImageWidth(bmW);
                mTextConfiguration.setOriImageHeight(bmH);
                break;
            default:
                break;
        }

        return resultCode;
    }

    /**
     * Get the engine type of the current text configuration.
     *
     * @return engine type
     */
    @Override
    public int getEngineType() {
        return mTextConfiguration.getEngineType();
    }

    /**
     * Get image file text object.
     *
     * @param frame input image file bitmap
     * @param callback callback passed to the service
     * @return recognition result object [JSONObject]
     */
    public JSONObject detect(Frame frame, IVisionCallback callback) {
        Log.d(TAG, "Text detect");

        checkThread();

        if (frame == null) {
            Log.e(TAG, "Input frame is null");
            return assemblerResultCode(201);
        }

        Bitmap bitmap;
        // Only 210 and 211 let detection continue: 211 selects the frame's target bitmap and 210
        // the original bitmap. Any other code from checkFrame becomes the returned result.
        int resultCode = checkFrame(frame);
        if (resultCode == 211) {
            bitmap = frame.getTargetBitmap();
        } else if (resultCode == 210) {
            bitmap = frame.getBitmap();
        } else {
            return assemblerResultCode(resultCode);
        }

        // get frame info
        int bmW = bitmap.getWidth();
        int bmH = bitmap.getHeight();
        // Start Engine
        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            resultCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + resultCode);
            return assemblerResultCode(resultCode);
        }

        if (null == service) {
            Log.e(TAG, "null == service");
            return assemblerResultCode(500);
        }

        try {
            Gson gson = new Gson();
            Feature feature = new Feature();
            feature.addDetectType(mTextConfiguration.getEngineType());
            // clamp the region of interest to the bitmap bounds
            Rect roi = mTextConfiguration.getROI();
            if (roi != null) {
                if (roi.right > bmW) {
                    roi.right = bmW;
                }
                if (roi.bottom > bmH) {
                    roi.bottom = bmH;
                }
                mTextConfiguration.setROI(roi);
            }
            feature.setParameters(gson.toJson(mTextConfiguration));
            AnnotateResult annotateResult = service.visionDetectTexts(bitmap, feature, callback);
            // A missing result yields 101, and so does a RemoteException or a result string that
            // fails to parse as JSON.
            if (annotateResult != null && annotateResult.getResult() != null) {
                return new JSONObject(annotateResult.getResult());
            } else {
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
     * Convert image file text detect [JSONObject] to Text object.
     * @return recognition result object [Text]
     */
    public Text convertResult(JSONObject jsonRes) {
        // Returns null for a null input, a missing common_text key or a JSONException. Otherwise
        // the common_text string is parsed by Gson into a Text.
        if (jsonRes == null) {
            Log.e(TAG, "JSONObject is null");
            return null;
        }

        if (!jsonRes.has("common_text")) {
            Log.e(TAG, "convertResult no common text result ");
            return null;
        }

        Gson gson = new Gson();
        Text textObject = null;

        try {
            String jsonString = jsonRes.getString("common_text");
            if (jsonString != null) {
                Type textType = new TypeToken<Text>() {
                }.getType();
                textObject = gson.fromJson(jsonString, textType);
            } else {
                Log.d(TAG, "There is no text in the object(result)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return textObject;
    }

    /**
     * Set text detect config param.
     *
     * @param textCfg input TextConfiguration object
     */
    public void setTextConfiguration(TextConfiguration textCfg) {
        // A null argument is ignored, so the previous configuration stays in effect.
        if (null == textCfg) {
            Log.e(TAG, "setTextConfiguration null == textConfiguration");
            return;
        }
        mTextConfiguration = textCfg;
    }
}
