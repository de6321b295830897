package com.huawei.hiai.vision.hwvisionservice.server;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.hiai.common.UnsupportedAbilityException;
import com.huawei.hiai.vision.visionkit.IHwVisionService;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.ErrorResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.internal.MemoryShare;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the vision service of another program (component com.huawei.hiai /
 * com.huawei.hiai.vision.hwvisionservice.server.HwVisionService), which can't be had here. It is
 * not the real engine: it answers every call the library makes by the plainest rule from what it
 * is sent (see FaceEngine, ImageEngine, VideoEngine and Pixels), never with a fixed answer.
 * {@link #install} does the system's part under Robolectric: it registers this binder for the
 * component, so that the library's bindService reaches it.
 */
public class HwVisionService extends IHwVisionService.Stub {
    private static final String TAG = "HwVisionServiceStandIn";

    public static final ComponentName COMPONENT = new ComponentName("com.huawei.hiai",
            "com.huawei.hiai.vision.hwvisionservice.server.HwVisionService");

    public static final String VERSION = "stand-in-1.0";

    /** Error codes of a failed request, as the detectors report them. */
    public static final int CODE_INPUT_ERROR = 200;
    public static final int CODE_UNSUPPORTED = 101;

    /** The engine types that the detectors start through prepare(). */
    private static final Set<Integer> ENGINES = new HashSet<>(Arrays.asList(
            65537, 65538, 65541, 65542, 131073, 131074, 131075, 131080, 131081, 131082, 131085,
            131086, 131088, 131090, 131097, 131098, 196609, 196610, 196611, 262145, 327681));

    private final Set<Integer> mStarted = new HashSet<>();

    private volatile boolean mSwitchOn = true;

    final FaceEngine faceEngine = new FaceEngine();
    final ImageEngine imageEngine = new ImageEngine(this);
    final EditEngine editEngine = new EditEngine();
    final VideoEngine videoEngine = new VideoEngine(faceEngine);

    /**
     * Registers a new stand-in for the service's component with the Robolectric host.
     *
     * @param application the application that will bind the service
     * @return the stand-in
     */
    public static HwVisionService install(Application application) {
        return install(application, new HwVisionService());
    }

    /** Registers the given stand-in for the service's component with the Robolectric host. */
    public static <T extends HwVisionService> T install(Application application, T service) {
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, service);
        return service;
    }

    /** Switches the vision engines on or off, as the user's setting on a device does. */
    public void setEngineSwitch(boolean on) {
        mSwitchOn = on;
    }

    @Override
    public boolean isAIEngineSwitchOn() {
        return mSwitchOn;
    }

    @Override
    public synchronized boolean startEngine(int engineType) {
        if (!ENGINES.contains(engineType)) {
            throw new UnsupportedAbilityException("no engine of type " + engineType);
        }
        mStarted.add(engineType);
        return true;
    }

    @Override
    public synchronized boolean stopEngine(int engineType) {
        return mStarted.remove(engineType);
    }

    @Override
    public String getVersionInfo() {
        return VERSION;
    }

    @Override
    public synchronized String getServerState() {
        return (mSwitchOn ? "on" : "off") + ", engines started: " + mStarted.size();
    }

    @Override
    public AnnotateResult visionDetectFaces(Bitmap bitmap, Feature feature, IVisionCallback cb) {
        return answer(faceEngine.detectFaces(bitmap, feature), cb);
    }

    @Override
    public AnnotateResult visionCompareFace(Bitmap bitmap1, Bitmap bitmap2, Feature feature, IVisionCallback cb) {
        return answer(faceEngine.compare(bitmap1, bitmap2), cb);
    }

    @Override
    public AnnotateResult visionClusterFaces(List<MemoryShare> pictures, Feature feature, IVisionCallback cb) {
        return answer(faceEngine.cluster(pictures), cb);
    }

    @Override
    public AnnotateResult visionDetectImage(Bitmap bitmap, Feature feature, IVisionCallback cb) {
        if (firstType(feature) == 131090) {
            return answer(faceEngine.attributes(bitmap), cb);
        }
        return answer(imageEngine.detectImage(bitmap, feature), cb);
    }

    @Override
    public AnnotateResult visionDetectBarcode(Bitmap bitmap, Feature feature, IVisionCallback cb) {
        return answer(imageEngine.barcodes(bitmap), cb);
    }

    @Override
    public AnnotateResult visionMultiDetect(Bitmap bitmap, Feature feature, IVisionCallback cb) {
        return answer(imageEngine.multiDetect(bitmap, feature), cb);
    }

    @Override
    public AnnotateResult visionDetectTexts(Bitmap bitmap, Feature feature, IVisionCallback cb) {
        return answer(imageEngine.texts(bitmap, feature), cb);
    }

    @Override
    public AnnotateResult visionDetectVideo(String path, Feature feature, IVisionCallback cb) {
        return answer(videoEngine.detectVideo(path, feature), cb);
    }

    @Override
    public AnnotateResult visionDetectVideoScore(String path, Feature feature, IVisionCallback cb) {
        return answer(videoEngine.videoScore(path), cb);
    }

    @Override
    public AnnotateResult visionGetVideoCover(String[] paths, Feature feature, IVisionCallback cb) {
        return answer(videoEngine.videoCover(paths), cb);
    }

    @Override
    public boolean visionStopDetectVideo(String[] paths, Feature feature) {
        return videoEngine.stop(paths);
    }

    /** The first detect type of a request, or -1 for none. */
    static int firstType(Feature feature) {
        return feature == null || feature.getDetectTypes().isEmpty() ? -1 : feature.getDetectTypes().get(0);
    }

    /**
     * Wraps an engine's answer. A null answer, or one whose resultCode is not 0, is a failed
     * request: the client's callback is told its code.
     */
    AnnotateResult answer(Answer result, IVisionCallback cb) {
        if (result == null) {
            result = Answer.error(CODE_UNSUPPORTED);
        }
        int code = result.json.optInt("resultCode", 0);
        if (code != 0 && cb != null) {
            try {
                cb.onDetectedError(new ErrorResult(code));
            } catch (RemoteException e) {
                Log.e(TAG, "onDetectedError failed: " + e.getMessage());
            }
        }
        return new AnnotateResult(result.json.toString(), result.bitmap);
    }

    /** An engine's answer: the result JSON (with its resultCode) and an optional bitmap. */
    static final class Answer {
        final JSONObject json;
        final Bitmap bitmap;

        Answer(JSONObject json, Bitmap bitmap) {
            this.json = json;
            this.bitmap = bitmap;
        }

        /** A successful answer holding one entry under key. */
        static Answer ok(String key, Object value) {
            JSONObject json = Json.put(new JSONObject(), "resultCode", 0);
            return new Answer(key == null ? json : Json.put(json, key, value), null);
        }

        static Answer image(Bitmap bitmap) {
            return new Answer(ok(null, null).json, bitmap);
        }

        static Answer error(int code) {
            return new Answer(Json.put(new JSONObject(), "resultCode", code), null);
        }
    }
}
