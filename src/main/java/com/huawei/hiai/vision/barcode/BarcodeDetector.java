package com.huawei.hiai.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.barcode.Barcode;
import com.huawei.hiai.vision.visionkit.barcode.BarcodeConfiguration;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BarcodeDetector implements the HUAWEI barcode recognition function.
 *
 */
public class BarcodeDetector extends VisionBase {
    /**
     * Log tag shared by this class and its static bitmap helpers.
     */
    private static final String TAG = "BarcodeDetector";

    /**
     * The default target size
     */
    public static final int TARGET_SIZE = 720;
    /**
     * Shrink threshold for decodeToThumbnail: an image is rescaled only when fitting its longest
     * side to TARGET_SIZE needs a factor of 0.5 or less.
     */
    public static final double HALF = 0.5;
    /**
     * Never null: the setter swaps null for a default, so detect can always serialize it.
     */
    private BarcodeConfiguration mBarcodeConfiguration = new BarcodeConfiguration();

    public BarcodeDetector(Context context) {
        super(context);
    }

    @Override
    public int getEngineType() {
        // detect passes this same value to addDetectType; keep the two in step.
        return 262145;
    }

    /**
     * Barcode detect function, returns the barcode result and error code if failed.
     *
     * @param frame Frame is an formatted image data.
     * @param cb BarcodeDetector client should implement cb function
     * if barcode detector want to return barcode result, error msg and error code asynchronously.
     * @return JSONObject BarcodeDetector result and error code if detector return failed.
     * <p>For details, see {@link #convertResult(JSONObject object) }</p>
     */
    public JSONObject detect(Frame frame, IVisionCallback cb) {
        Log.d(TAG, "detect");

        // Runs before prepare so a main-thread call fails before any service is touched.
        checkThread();

        int checkStatus = checkFrame(frame);
        // checkFrame returns 210 or 211 for a usable frame; any other code goes back to the caller
        // unchanged.
        if (checkStatus != 210
                && checkStatus != 211) {
            return assemblerResultCode(checkStatus);
        }

        VisionStatus status = prepare();
        if (VisionStatus.STATUS_OK != status) {
            int resultCode = getResultCodeFromErrorStatus(status);
            Log.e(TAG, "Can't start engine, try restart app, status " + resultCode);
            return assemblerResultCode(resultCode);
        }

        try {
            Gson gson = new Gson();
            Feature feature = new Feature();
            // The current configuration travels to the service as Gson-serialized JSON parameters.
            feature.setParameters(gson.toJson(mBarcodeConfiguration));
            feature.addDetectType(262145);

            Bitmap imgBitmap = decodeToThumbnail(frame);
            AnnotateResult result = service.visionDetectBarcode(imgBitmap, feature, cb);
            if (result == null || result.getResult() == null) {
                Log.e(TAG, "detect error: result is null");
                // A null result, a RemoteException and unparsable JSON all end in this same code.
                return assemblerResultCode(101);
            }
            return new JSONObject(result.getResult());
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        return assemblerResultCode(101);
    }

    /**
     * Barcode parser function
     *
     * @param object JSONObject object transferred from JSONObject detect(Frame frame, IVisionCallback cb).
     * @return List of JSON serialization about Barcode.
     * <p>For details, see {@link Barcode}</p>
     */
    public List<Barcode> convertResult(JSONObject object) {
        if (object == null) {
            Log.e(TAG, "convertResult object is null ");
            // Returns null, not an empty list, both here and when "barcode" is missing or
            // unreadable.
            return null;
        }
        if (!object.has("barcode")) {
            Log.e(TAG, "convertResult no barcode result ");
            return null;
        }
        List<Barcode> listDetect = null;
        Gson gson = new Gson();
        try {
            String barcodeListStr = object.getString("barcode");
            listDetect = gson.fromJson(barcodeListStr, new TypeToken<List<Barcode>>(){}.getType());
        } catch (JSONException e) {
            Log.e(TAG, "convertResult json error: " + e.getMessage());
        }
        return listDetect;
    }

    /**
     * Set BarcodeDetector configuration.
     *
     * @param barcodeConfiguration The configuration for barcode recognition.
     */
    public void setBarcodeConfiguration(BarcodeConfiguration barcodeConfiguration) {
        if (barcodeConfiguration == null) {
            Log.d(TAG, "setBarcodeConfiguration barcodeConfiguration is null ");
            mBarcodeConfiguration = new BarcodeConfiguration();
        } else {
            mBarcodeConfiguration = barcodeConfiguration;
        }
    }

    /**
     * YUV frames are passed on untouched. Other types are capped near TARGET_SIZE, and the
     * frame's own bitmap may be recycled once a smaller copy replaces it.
     */
    private Bitmap decodeToThumbnail(Frame frame) {
        Bitmap imgBitmap;
        if (frame.getImageSourceType() == Frame.SOURCE_YUV_BYTES) {
            imgBitmap = frame.getBitmap();
        } else {
            Bitmap compressBitmap = frame.getBitmap();

            if (frame.getImageSourceType() == Frame.SOURCE_FILE) {
                int bitmapSize = compressBitmap.getWidth() > compressBitmap.getHeight()
                    ? compressBitmap.getWidth() : compressBitmap.getHeight();
                // Coarse power-of-two or multiple-of-eight step first. Longest side 4000: 720/4000
                // = 0.18, floor(5.55) = 5, rounded down to 4, so the bitmap becomes 1000.
                float sampleSize = 1f / computeSampleSizeLarger(TARGET_SIZE / (float) bitmapSize);
                compressBitmap = resizeBitmapByScale(compressBitmap, sampleSize);
            }

            int width = compressBitmap.getWidth();
            int height = compressBitmap.getHeight();
            int bitmapSize = width > height ? width : height;
            // Fine cap: longest side 2000 gives 0.36 and is scaled to 720; 1200 gives 0.6 and is
            // kept.
            float scale = TARGET_SIZE / (float) bitmapSize;
            if (scale <= HALF) {
                compressBitmap = resizeBitmapByScale(compressBitmap, scale);
            }
            imgBitmap = ensureGLCompatibleBitmap(compressBitmap);
        }
        return imgBitmap;
    }

    // Power of two up to 8, multiples of 8 beyond that
    private static int computeSampleSizeLarger(float scale) {
        // Images already at or below TARGET_SIZE give a scale of 1 or more, so this is 0 or 1 and
        // no sampling happens.
        int initialSize = (int) Math.floor(1.0 / scale);
        if (initialSize <= 1) {
            return 1;
        }

        // Longest side 8000: floor(1/0.09) = 11, and 11 / 8 * 8 = 8.
        return initialSize <= 8 ? Integer.highestOneBit(initialSize) : initialSize / 8 * 8;
    }

    private static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            Log.e(TAG, "resizeBitmapByScale: bitmap null");
            return null;
        }
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);

        // Rounding can leave the size unchanged; the input is then returned as is and not
        // recycled.
        if (width == bitmap.getWidth()
                && height == bitmap.getHeight()) {
            return bitmap;
        }

        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The input is recycled, so callers must use only the returned bitmap.
        bitmap.recycle();
        return target;
    }

    private static Bitmap ensureGLCompatibleBitmap(Bitmap bmp) {
        // A null config means a format outside Bitmap.Config; only those bitmaps are copied to
        // ARGB_8888.
        if (bmp == null || bmp.getConfig() != null) {
            return bmp;
        }

        Bitmap newBmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
        Log.d(TAG, String.format("bitmap(%s) will be recycled [mWidth=%d, mHeight=%d]",
                bmp,  bmp.getWidth(), bmp.getHeight()));
        bmp.recycle();
        return newBmp;
    }
}
