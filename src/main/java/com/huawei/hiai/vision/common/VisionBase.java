package com.huawei.hiai.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hiai.common.AIRuntimeException;
import com.huawei.hiai.common.UnsupportedAbilityException;
import com.huawei.hiai.vision.internal.HwVisionManager;
import com.huawei.hiai.vision.visionkit.IHwVisionService;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.BitmapUtils;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.ErrorResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VisionBase is the base class of all detectors, the connection with HwVisionService is
 * established by this class.
 */
public abstract class VisionBase {
    private static final String TAG = "VisionBase";

	/**
	 * picel absolute limit for image. 
	 */
    protected static final int PICEL_LIMIT = 20 * 1000 * 1000;

    /**
     * Static and shared by every detector; init must run before destroy, getVersionInfo,
     * getEngineSwitch or prepareService, since until then this is null.
     */
    private static HwVisionManager sHwVisionManager;

    /**
     * Set per instance only by prepareService; release before any prepare finds it null.
     */
    protected IHwVisionService service = null;

    private Context mContext;

    protected VisionBase(Context context) {
        mContext = context;
    }

    /** Get the engine ability ID to start. */
    public abstract int getEngineType();

    /**
     * VisionBase initialization method,this method should be invoked firstly.
     *
     * @param context to bindService and unbindService
     * @param connectionCallback connect HwVisionService should  implement ConnectionCallback.
     *
     * @throws AIRuntimeException if the context param is null.
     */
    public static void init(Context context, ConnectionCallback connectionCallback) {
        if (context == null) {
            // Thrown before the manager is fetched, so a null context leaves earlier state
            // untouched.
            throw new AIRuntimeException(201);
        }
        sHwVisionManager = HwVisionManager.getInstance();
        sHwVisionManager.init(context, connectionCallback);
    }

    /**
     * The VisionBase will unbind  the IHwVisionService
     *
     */
    public static void destroy() {
        sHwVisionManager.destroy();
    }

    /**
     * Get application context.
     *
     * @return the application context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Get aar VERSION
     *
     * @return aar VERSION
     */
    public String getVersionInfo() {
        return sHwVisionManager.getVersionInfo();
    }

    private boolean checkInWorkThread() {
        // Any thread other than the main looper's thread counts as a work thread.
        return Thread.currentThread() != Looper.getMainLooper().getThread();
    }

    /**
     * Check whether detecting in work thread.
     *
     * @throws AIRuntimeException detect in main thread.
     */
    public void checkThread() {
        if (!checkInWorkThread()) {
            throw new AIRuntimeException("detect shoud do in work thread");
        }
    }

    /**
     * Check of the engine switch status
     */
    public static boolean getEngineSwitch() {
        // False covers a missing service, a switched-off engine and a RemoteException alike.
        boolean ret = false;
        IHwVisionService visionService  = sHwVisionManager.getHwVisionService();
        if (visionService == null) {
            Log.e(TAG, "getEngineSwitch service is null ");
        } else {
            try {
                if (!visionService.isAIEngineSwitchOn()) {
                    Log.e(TAG, "getEngineSwitch is off ");
                } else {
                    ret = true;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "getEngineSwitch " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * If vision engine switch on, the prepare function could start engine, bind  IHwVisionService.
     *
     * @return the VisionStatus status after this operation.
     * @throws AIRuntimeException if called on the main thread
     *
     */
    public VisionStatus prepare() {
        int engineType = getEngineType();
        Log.d(TAG, "prepare() engine type:" + engineType + "thread" + android.os.Process.myTid());

        // prepareService also runs checkThread, so prepare throws on the main thread. It returns
        // only OK or DISCONNECTED, hence the single check.
        VisionStatus status = prepareService();
        if (VisionStatus.STATUS_ERROR_DISCONNECTED.equals(status)) {
            return VisionStatus.STATUS_ERROR_DISCONNECTED;
        }

        boolean ret;
        try {
            // A switched-off engine is reported as ENGINE_CLOSED without attempting startEngine.
            if  (!service.isAIEngineSwitchOn()) {
                Log.e(TAG, "Start engine error: " + VisionStatus.STATUS_ERROR_ENGINE_CLOSED);
                return VisionStatus.STATUS_ERROR_ENGINE_CLOSED;
            }

            ret =  service.startEngine(engineType);
        } catch (RemoteException e) {
            Log.e(TAG, "Start engine error: " + e.getMessage());
            return VisionStatus.STATUS_ERROR_UNKNOWN;
        } catch (UnsupportedAbilityException e) {
            Log.e(TAG, "Start engine error: " + e.getMessage());
            return VisionStatus.STATUS_ERROR_UNSUPPORTED;
        }
        if (!ret) {
            status = VisionStatus.STATUS_ERROR_UNKNOWN;
        } else {
            status = VisionStatus.STATUS_OK;
        }
        return status;
    }

    /**
     * Invoked to get the HwVisionService from on other detector
     *
     * @return the VisionStatus status after this operation.
     */
    public VisionStatus prepareService() {
        checkThread();

        service = sHwVisionManager.getHwVisionService();
        if (service == null) {
            Log.e(TAG, "Bind service Failed.");
            return VisionStatus.STATUS_ERROR_DISCONNECTED;
        }
        return VisionStatus.STATUS_OK;
    }

    /**
     *  Stop a engine
     *  @return the VisionStatus status after this operation.
     */
    public VisionStatus release() {
        int engineType = getEngineType();
        Log.d(TAG, "release() engine type:" + engineType + "thread" + android.os.Process.myTid());

        if (service == null) {
            Log.e(TAG, "Service disconnected : this.service is null ");
            return VisionStatus.STATUS_ERROR_DISCONNECTED;
        }

        boolean ret;
        try {
            // Unlike prepare, a RemoteException here is reported as DISCONNECTED rather than
            // UNKNOWN.
            ret = service.stopEngine(engineType);
        } catch (RemoteException e) {
            Log.e(TAG, "Stop engine error " + e.getMessage());
            return VisionStatus.STATUS_ERROR_DISCONNECTED;
        }
        VisionStatus status;
        if (!ret) {
            status = VisionStatus.STATUS_ERROR_UNKNOWN;
        } else {
            status = VisionStatus.STATUS_OK;
        }
        return status;
    }

    /**
     * Build detect result from a result error code.
     *
     * @param resultCode result error code
     * @return a JsonObject object include the result code.
     */
    public JSONObject assemblerResultCode(int resultCode) {
        // The result object holds only "resultCode"; detectors return it in place of a detection
        // result.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resultCode", resultCode);
        } catch (JSONException e) {
            Log.e(TAG, "setResultErrorCode " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Engine error call back to client app.
     *
     * @param errorCode engine error code.
     * @param cb the call back to return the  errorCode.
     */
    public void onDetectedError(int errorCode, IVisionCallback cb) {
        // With no callback the error is dropped; a RemoteException from the callback is logged,
        // not rethrown.
        if (cb == null) {
            Log.e(TAG, "onDetectedError cb is null");
            return;
        }
        ErrorResult error = new ErrorResult(errorCode);
        try {
            cb.onDetectedError(error);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException " + e.getMessage());
        }
    }

    /**
     * Get Result error code from Status enum
     *
     * @param status reason status
     * @return resultCode result error code
     */
    public int getResultCodeFromErrorStatus(VisionStatus status) {
        int resultCode;
        if (VisionStatus.STATUS_ERROR_DISCONNECTED == status) {
            resultCode = 521;
        } else if (VisionStatus.STATUS_ERROR_ENGINE_CLOSED == status) {
            resultCode = -10;
        } else {
            // UNSUPPORTED, UNKNOWN and even OK all map to -1.
            resultCode = -1;
        }
        return resultCode;
    }

    /**
     * Get result code from json object
     *
     * @param jsonObject json object
     * @return resultCode result error code
     */
    public int getResultCode(JSONObject jsonObject) {
        if (jsonObject == null) {
            Log.e(TAG, "getResultCode object is null ");
            // -1 is returned for a null object, a missing key or a non-integer value, so it cannot
            // be told apart from a reported -1.
            return -1;
        }
        if (!jsonObject.has("resultCode")) {
            Log.e(TAG, "getResultCode no result code ");
            return -1;
        }
        int resultCode;
        try {
            resultCode = jsonObject.getInt("resultCode");
        } catch (JSONException e) {
            Log.e(TAG, "getResultCode json error: " + e.getMessage());
            return -1;
        }
        return resultCode;
    }

    /**
     * Check the Frame information
     *
     * @param frame the frame information with bitmap
     * @return Integer the frame flag
     */
    public int checkFrame(Frame frame) {
        // A frame is usable with either a non-empty file path or a bitmap; it does not need both.
        if (frame == null || (TextUtils.isEmpty(frame.getFilePath()) && frame.getBitmap() == null)) {
            Log.e(TAG, "Input frame or bitmap is null");
            return 201;
        }
        if (frame.isNeedResize()) {
            // 211 tells callers the frame wants resizing; plain frames get 210.
            return 211;
        }
        return 210;
    }

    /**
     * Callers must pass a non-null result; both buildImageResult overloads check for null first.
     */
    private int getErrorCodeFromAnnotateResult(AnnotateResult result) {
        if (result.getResult() == null) {
            Log.e(TAG, "getErrorCodeFromAnnotateResult result is null ");
            return -1;
        } else if (result.getResult().length() == 0) {
            Log.w(TAG, "old engine version,please check your rom version ");
            // An empty result string still counts as success (0) when a bitmap came back.
            if (result.getBitmap() != null) {
                return 0;
            }
            return -1;
        }

        int resultCode;
        try {
            JSONObject jsonObject = new JSONObject(result.getResult());
            resultCode = getResultCode(jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "setSuperResolutionResult convert json error: " + e.getMessage());
            return -1;
        }
        return resultCode;
    }

    /**
     * Build image result bitmap from AnnotateResult
     *
     * @param result the AnnotateResult from detect result
     * @return ImageResult
     */
    public ImageResult buildImageResult(AnnotateResult result) {
        if (result == null) {
            return new ImageResult(null, -1);
        }
        return new ImageResult(result.getBitmap(), getErrorCodeFromAnnotateResult(result));
    }

    /**
     * Build image result bitmap from frame scale
     *
     * @param result the AnnotateResult from detect result
     * @param frame input frame
     * @return ImageResult
     */
    public ImageResult buildImageResult(AnnotateResult result, Frame frame) {
        if (result == null) {
            return new ImageResult(null, -1);
        }
        Bitmap resultBitmap;
        // frame must be non-null here, even when result has no bitmap.
        if (!frame.isNeedResize() || result.getBitmap() == null) {
            resultBitmap = result.getBitmap();
        } else {
            // Dividing by the frame's scale restores the pre-resize size: a 500x400 result with
            // scale 0.5 becomes 1000x800; the int cast truncates fractions.
            resultBitmap = BitmapUtils.resizeBitmap(result.getBitmap(),
                (int) (result.getBitmap().getWidth() /  frame.getScale()),
                (int) (result.getBitmap().getHeight() / frame.getScale()));
        }
        return new ImageResult(resultBitmap, getErrorCodeFromAnnotateResult(result));
    }

    /**
     * get maximum amount of pixels, default to absolute limit
     * chlidren class can override this
     * @return the maximum amount of pixels
     */
    protected int getPicelLimit() {
        // Default of 20,000,000 pixels; subclasses may override with a lower limit.
        return PICEL_LIMIT;
    }
}
