/*
 * Scores the aesthetics of a still image or a single video, and builds covers and summaries for a
 * list of videos, by calling the vision service. The image, video and cover entry points share one
 * pattern: validate the input, start the engine with prepare(), serialize the current model
 * configuration into a Feature with a detect type, call the service, and return its JSON result.
 * Every failure returns a result built by assemblerResultCode, and most failures also pass the
 * code to onDetectedError. The convert methods turn those JSON results into typed objects, and
 * stopDetectVideo asks the service to stop work on a video set.
 */
package com.huawei.hiai.vision.image.detector;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.Video;
import com.huawei.hiai.vision.visionkit.common.VisionStatus;
import com.huawei.hiai.vision.visionkit.image.detector.AEDetectVideoStatus;
import com.huawei.hiai.vision.visionkit.image.detector.AEModelConfiguration;
import com.huawei.hiai.vision.visionkit.image.detector.AEVideoResult;
import com.huawei.hiai.vision.visionkit.image.detector.AestheticsScore;
import com.huawei.hiai.vision.visionkit.image.detector.aestheticsmodel.AestheticVideoLiveCover;
import com.huawei.hiai.vision.visionkit.image.detector.aestheticsmodel.AestheticVideoSummerization;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 美学评价接口
 * 用于输出照片的美学评价分数。
 * 可以输出静态图片、视频两个模型的评价分数。
 */
public class AestheticsScoreDetector extends VisionBase {

    private static final String TAG = "AestheticsScoreDetector";

    /**
     * Limit in milliseconds, the unit of the duration metadata, on the summed length of all videos
     * in one call; 10 * 60 * 1000 = 600000, which is ten minutes.
     */
    private static final int VIDEO_LENGTH_LIMIT = 10 * 60 * 1000;

    /**
     * This bound and VIDEO_WIDTH_MAX apply to the shorter side of each video, not to its literal
     * width.
     */
    private static final int VIDEO_WIDTH_MIN = 144;

    private static final int VIDEO_WIDTH_MAX = 2160;

    /**
     * Returned by getEngineType; the constructor and detect both set it to the same constant.
     */
    private int mImageDetectType;

    /**
     * Serialized to JSON with Gson on every detection call, so a change made through
     * setAEModelConfiguration affects only later calls.
     */
    private AEModelConfiguration mAEModelConfiguration;

    /**
     *  AestheticsScoreDetector的构造方法
     *
     * @param context AestheticsScoreDetector级别的上下文。
     */
    public AestheticsScoreDetector(Context context) {
        super(context);
        // Starts with a default configuration so the field is never null; setAEModelConfiguration
        // keeps it that way.
        mAEModelConfiguration = new AEModelConfiguration();
        mImageDetectType = 131074;
    }

    /**
     * 设置美学初始化的配置
     *
     * @param configuration api配置
     */
    public void setAEModelConfiguration(AEModelConfiguration configuration) {
        // A null argument does not keep the old configuration; it resets the field to a fresh
        // default.
        if (configuration != null) {
            mAEModelConfiguration = configuration;
        } else {
            mAEModelConfiguration = new AEModelConfiguration();
            Log.w(TAG, "setAEModelConfiguration: configuration is null, using default value");
        }
    }

    /**
     * 获取美学引擎类型
     *
     * @return 引擎类型
     */
    @Override
    public int getEngineType() {
        return mImageDetectType;
    }

    /**
     * AestheticsScoreDetector的方法.
     * 静态图片的美学评分
     *
     * @param frame    用于接收输入的frame，非阻塞接口是异步的，检测后的数据通过callback返回到调用者，
     *                 通过Bundle获取对应key获得按Json Schema的JSONOject格式的最终结果，
     *                 包含resulltCode的值描述检测结果码；
     *                 阻塞接口可以直接返回检测结果同步后的JSONOject格式的最终结果，用于失败场景；
     *                 说明：非阻塞接口，异步返回图片检测结果 {@link VisionConfiguration}；要求所有识别服务都在同一个线程中进行，若
     *                 不在同一个线程中执行，建议对检测服务进行同步处理
     * @param callback 回调
     * @param imageDetectType 检测类型
     * @return 服务返回的检测结果，失败时返回包含错误码的结果
     */
    private JSONObject detectInner(Frame frame, IVisionCallback callback, int imageDetectType) {
        Log.d(TAG, "detectInner");
        // checkFrame's code decides which bitmap is sent: 210 uses the frame's bitmap, 211 uses
        // its target bitmap, and any other code goes to the callback and is returned as the
        // result.
        checkThread();
        int result = checkFrame(frame);
        Bitmap bitmap;
        switch (result) {
            case 210:
                bitmap = frame.getBitmap();
                break;
            case 211:
                bitmap = frame.getTargetBitmap();
                break;
            default:
                onDetectedError(result, callback);
                return assemblerResultCode(result);
        }

        // start engine
        VisionStatus engineStatus = prepare();
        // If the engine fails to start, the status is mapped to a result code, which is both sent
        // to the callback and returned.
        if (VisionStatus.STATUS_OK != engineStatus) {
            int errCode = getResultCodeFromErrorStatus(engineStatus);
            Log.e(TAG, "Can't start engine, try restart app, status " + errCode);
            onDetectedError(errCode, callback);
            return assemblerResultCode(errCode);
        }

        Gson gson = new Gson();
        try {
            Feature feature = new Feature();
            feature.addDetectType(imageDetectType);
            // The configuration travels to the service as a JSON string inside the Feature
            // parameters, next to the detect type passed in by the caller.
            String value = gson.toJson(mAEModelConfiguration);
            feature.setParameters(value);
            // The callback is handed to the service with the bitmap; the returned AnnotateResult
            // string is parsed as the synchronous result.
            AnnotateResult annotateResult = service.visionDetectImage(bitmap, feature, callback);
            if (annotateResult != null && annotateResult.getResult() != null) {
                return new JSONObject(annotateResult.getResult());
            } else {
                Log.e(TAG, "detectInner detect error: result is null");
                // A missing service result returns code 101 without calling onDetectedError,
                // unlike the exception paths below.
                return assemblerResultCode(101);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        } finally {
            // Every way out of the try recycles the bitmap, but only when the frame was marked as
            // needing resize; it is left untouched otherwise.
            if (frame.isNeedResize()) {
                recyclerBitmap(bitmap);
            }
        }

        // This is reached only after a RemoteException or JSONException.
        onDetectedError(101, callback);
        return assemblerResultCode(101);
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
     */
    private void recyclerBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * AestheticsScoreDetector的方法.
     * 静态图片的美学评分
     *
     * @param frame    用于接收输入的frame，非阻塞接口是异步的，检测后的数据通过callback返回到调用者，
     *                 通过Bundle获取对应key获得按Json Schema的JSONOject格式的最终结果，
     *                 包含resulltCode的值描述检测结果码；
     *                 阻塞接口可以直接返回检测结果同步后的JSONOject格式的最终结果，用于失败场景；
     *                 说明：非阻塞接口，异步返回图片检测结果 {@link VisionConfiguration}；要求所有识别服务都在同一个线程中进行，若
     *                 不在同一个线程中执行，建议对检测服务进行同步处理
     * @param callback 回调
     * @return 服务返回的检测结果，失败时返回包含错误码的结果
     */
    public JSONObject detect(Frame frame, IVisionCallback callback) {
        Log.d(TAG, "detect");
        // Resets the detect type before delegating, so getEngineType reports the image type after
        // this call.
        mImageDetectType = 131074;
        return detectInner(frame, callback, mImageDetectType);
    }

    /**
     * 美学图像检测结果反序列化.
     * 美学图像检测结果反序列化
     *
     * @param result 传入JSONObject对象
     */
    public AestheticsScore convertResult(JSONObject result) {
        // Returns null when the input is null, when the aestheticsScoreList key is missing, or
        // when reading it throws.
        if (result == null) {
            Log.e(TAG, "Input JSONObject is null");
            return null;
        } else if (!result.has("aestheticsScoreList")) {
            Log.e(TAG, "convertResult no aesthetics score result ");
            return null;
        }

        Gson gson = new Gson();
        try {
            String data = result.getString("aestheticsScoreList");
            if (data != null) {
                // The list value is read as a string and parsed by Gson into a single
                // AestheticsScore object.
                return gson.fromJson(data, AestheticsScore.class);
            } else {
                Log.d(TAG, "There is no value in the object(result)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 视频美学检测状态结果反序列化.
     * 视频美学检测状态结果反序列化
     *
     * @param result 传入JSONObject对象
     */
    public AEDetectVideoStatus convertDetectVideoStatusResult(JSONObject result) {
        // Both processingStatus and processPercent must be present as ints; if either is missing,
        // getInt throws and the method returns null.
        if (result == null) {
            Log.e(TAG, "Input JSONObject is null");
            return null;
        }

        try {
            int processingStatus = result.getInt("processingStatus");
            int processPercent = result.getInt("processPercent");
            return new AEDetectVideoStatus(processingStatus, processPercent);
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return null;
    }

    /**
     * 视频美学检测结果反序列化.
     * 视频美学检测结果反序列化
     *
     * @param result 传入JSONObject对象
     */
    public List<AestheticsScore> convertVideoScoreResult(JSONObject result) {
        // Every failure branch returns an empty fixed-size list from Arrays.asList(), never null.
        if (result == null) {
            Log.e(TAG, "Input JSONObject is null");
            return Arrays.asList();
        } else if (!result.has("aestheticsScoreList")) {
            Log.e(TAG, "convertResult no AestheticsScore[] result ");
            return Arrays.asList();
        }

        Gson gson = new Gson();
        try {
            String json = result.getString("aestheticsScoreList");
            if (json != null) {
                // Here the same key is parsed as a JSON array and wrapped as a fixed-size list
                // backed by that array.
                return Arrays.asList(gson.fromJson(json, AestheticsScore[].class));
            } else {
                Log.d(TAG, "There is no value in the object(result)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
        }
        return Arrays.asList();
    }

    /**
     * 校验视频输入
     *
     * @param videos 视频数组
     * @return 错误码
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private int checkVideos(Video[] videos) {
        // Returns 210 only when every video passes; 201 means missing input or unreadable
        // metadata, and 200 means a count, length or size limit was broken or a metadata value
        // could not be parsed.
        int result = 210;
        // 判断视频是否有效
        if (videos == null || videos.length == 0) {
            Log.e(TAG, "getVideoCover no videos");
            result = 201;
            return result;
        } else if (videos.length > 10) {
            Log.e(TAG, "getVideoCover too many videos, larger than 10");
            result = 200;
            return result;
        }

        // length adds up across all videos, so the duration limit applies to their total, while
        // width is recomputed and checked for each video on its own.
        long length = 0;
        int width = 0;
        for (Video video : videos) {
            if (video == null || video.getPath() == null) {
                Log.e(TAG, "Input frame or bitmap is null");
                result = 201;
                return result;
            }

            // A new retriever is made for each video, and the finally block releases it even when
            // a catch returns early.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String duration;
            String videoWidth;
            String videoHeight;
            try {
                retriever.setDataSource(video.getPath());
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "IllegalArgumentException");
                result = 201;
                return result;
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                result = 201;
                return result;
            } finally {
                // Since API 29 release() declares IOException; a failed release is only logged.
                try {
                    retriever.release();
                } catch (IOException ex) {
                    Log.e(TAG, "release error: " + ex.getMessage());
                }
            }

            Log.v(TAG, "duration of the video selected, onActivityResult: " + duration);

            try {
                // A missing metadata value is null, and parsing null throws NumberFormatException,
                // which returns 200. Example: durations of 400000 and 300000 ms sum to 700000,
                // which is above 600000, so the second video returns 200.
                length += Long.parseLong(duration);
                if (length > VIDEO_LENGTH_LIMIT) {
                    Log.e(TAG, "Video is too long than " + VIDEO_LENGTH_LIMIT);
                    result = 200;
                    return result;
                }

                // Takes the shorter side: 1920x1080 gives 1080 and 3840x2160 gives 2160, and both
                // pass the range check below.
                if (Integer.parseInt(videoHeight) > Integer.parseInt(videoWidth)) {
                    width = Integer.parseInt(videoWidth);
                } else {
                    width = Integer.parseInt(videoHeight);
                }
            } catch (NumberFormatException numExc) {
                Log.e(TAG, numExc.getMessage());
                result = 200;
                return result;
            }
            // A 176x120 video has a shorter side of 120, below 144, so it fails here.
            if (width < VIDEO_WIDTH_MIN || width > VIDEO_WIDTH_MAX) {
                Log.e(TAG, "Video is smaller than " + VIDEO_WIDTH_MIN + " or larger than " + VIDEO_WIDTH_MAX);
                result = 200;
                return result;
            }
        }
        return result;
    }

    /**
     * 视频美学检测, 视频总时长不超过10分钟, 短边长度在144到2160之间
     *
     * @param video    输入视频
     * @param callback 回调
     * @return 美学检测状态结果
     */
    public JSONObject detectVideo(Video video, IVisionCallback callback) {
        Log.d(TAG, "detectVideo");
        checkThread();
        Video[] videos = new Video[1];
        videos[0] = video;
        // The single video is wrapped in an array so it goes through the same checks as
        // multi-video calls, including the total duration limit.
        int result = checkVideos(videos);

        if (result != 210) {
            onDetectedError(result, callback);
            return assemblerResultCode(result);
        }

        // start engine
        VisionStatus engineStatus = prepare();
        if (VisionStatus.STATUS_OK != engineStatus) {
            int errCode = getResultCodeFromErrorStatus(engineStatus);
            Log.e(TAG, "Can't start engine, try restart app, status " + errCode);
            onDetectedError(errCode, callback);
            return assemblerResultCode(errCode);
        }

        Gson gson = new Gson();
        try {
            Feature feature = new Feature();
            String value = gson.toJson(mAEModelConfiguration);
            feature.setParameters(value);
            feature.addDetectType(131092);
            // checkVideos has already rejected a null video or path, so getPath is non-null here.
            AnnotateResult annotateResult = service.visionDetectVideoScore(video.getPath(), feature, callback);
            if (annotateResult != null && annotateResult.getResult() != null) {
                return new JSONObject(annotateResult.getResult());
            } else {
                Log.e(TAG, "detectVideo detect error: result is null");
                return assemblerResultCode(101);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        // Reached only when the service call throws or its result cannot be parsed as JSON; both
        // report 101 to the callback.
        onDetectedError(101, callback);
        return assemblerResultCode(101);
    }

    /**
     * Shared by the cover and summary entry points: the caller picks the algorithm through
     * coverAlgoType, and the method sends every video path in one service call.
     */
    private JSONObject getVideoCover(Video[] videos, IVisionCallback callback, int coverAlgoType) {
        Log.d(TAG, "getVideoCover");
        checkThread();
        // 判断视频是否有效
        int result = checkVideos(videos);

        if (result != 210) {
            onDetectedError(result, callback);
            return assemblerResultCode(result);
        }

        // start engine
        VisionStatus engineStatus = prepare();
        if (VisionStatus.STATUS_OK != engineStatus) {
            int errCode = getResultCodeFromErrorStatus(engineStatus);
            Log.e(TAG, "Can't start engine, try restart app, status " + errCode);
            onDetectedError(errCode, callback);
            return assemblerResultCode(errCode);
        }

        // After checkVideos returns 210, each entry and its path are non-null, so this loop cannot
        // hit a null.
        String[] videoArr = new String[videos.length];
        for (int i = 0; i < videos.length; i++) {
            videoArr[i] = videos[i].getPath();
        }
        Gson gson = new Gson();
        try {
            Feature feature = new Feature();
            String value = gson.toJson(mAEModelConfiguration);
            feature.setParameters(value);
            feature.addDetectType(coverAlgoType);
            AnnotateResult annotateResult = service.visionGetVideoCover(videoArr, feature, callback);
            if (annotateResult != null && annotateResult.getResult() != null) {
                return new JSONObject(annotateResult.getResult());
            } else {
                Log.e(TAG, "getVideoCover detect error: result is null");
                return assemblerResultCode(101);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "detect error: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "convert json error: " + e.getMessage());
        }
        onDetectedError(101, callback);
        return assemblerResultCode(101);
    }

    /**
     * 视频摘要接口
     *
     * @param videos   输入视频
     * @param callback 回调
     * @return 美学检测状态结果
     */
    public JSONObject getVideoSummerization(Video[] videos, IVisionCallback callback) {
        // The summary is a call to getVideoCover with a fixed algorithm type.
        int coverAlgoType = 131095;
        return getVideoCover(videos, callback, coverAlgoType);
    }

    private Uri convertPathToUri(String path) {
        return Uri.parse(path);
    }
    /**
     * 视频摘要的结果反序列化.
     * 视频摘要的结果反序列化
     *
     * @param result 传入JSONObject对象
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public AEVideoResult convertVideoSummaryResult(JSONObject result) {
        // Returns null only when none of the three keys is present; otherwise each key that is
        // present is read on its own, and an absent one leaves its field unset.
        if (result == null) {
            Log.e(TAG, "Input JSONObject is null");
            return null;
        } else if (!result.has("videoStaticCover")
                && !result.has("videoLiveCover")
                && !result.has("videoSummerization")) {
            Log.e(TAG, "convertResult no AEVideoResult result ");
            return null;
        }

        Gson gson = new Gson();
        AEVideoResult videoResult = null;
        try {
            videoResult = new AEVideoResult();
            if (result.has("videoStaticCover")) {
                // The static cover is read as a long value.
                Long videoStaticCover = result.getLong("videoStaticCover");
                videoResult.setVideoStaticCover(videoStaticCover);
            }

            if (result.has("videoLiveCover")) {
                String videoCover = result.getString("videoLiveCover");
                final AestheticVideoLiveCover videoLiveCover = gson.fromJson(videoCover,
                        AestheticVideoLiveCover.class);
                // The live cover is stored as a Pair of its start and end frame timestamps.
                if (videoLiveCover != null) {
                    videoResult.setVideoLiveCover(new Pair <> (videoLiveCover.getStartFrameTimeStamp(),
                            videoLiveCover.getEndFrameTimeStamp()));
                }
            }

            // Like the covers, the summary is read only when present; absent, it stays null.
            if (result.has("videoSummerization")) {
                String json = result.getString("videoSummerization");
                AestheticVideoSummerization[] videoSummaryArray = gson.fromJson(json,
                        AestheticVideoSummerization[].class);
                List<AestheticVideoSummerization> videoSummerizations = Arrays.asList(videoSummaryArray);
                videoResult.setVideoSummerization(videoSummerizations);
            }
        } catch (JSONException e) {
            Log.e(TAG, "get json string error: " + e.getMessage());
            // Any JSONException discards the whole partly filled result, so callers get null
            // rather than a partial object.
            videoResult = null;
        }

        return videoResult;
    }

    /**
     * 停止视频摘要接口
     *
     * @param videos 输入视频
     *
     * @param coverAlgoType 类型
     *
     * @return bool结果
     */
    public boolean stopDetectVideo(Video[] videos, int coverAlgoType) {
        // Returns false when validation fails, when prepareService does not report STATUS_OK, or
        // when the remote call throws; otherwise it returns the service's answer.
        boolean stopped = false;
        int result = checkVideos(videos);
        if (result != 210) {
            return stopped;
        }

        // Uses prepareService rather than the prepare() call used by the detection methods.
        VisionStatus status = prepareService();
        if (VisionStatus.STATUS_OK != status) {
            return stopped;
        }

        try {
            Feature feature = new Feature();
            feature.addDetectType(coverAlgoType);

            String[] videoPath = new String[videos.length];
            for (int i = 0; i < videos.length; i++) {
                videoPath[i] = videos[i].getPath();
            }
            stopped = service.visionStopDetectVideo(videoPath, feature);
        } catch (RemoteException e) {
            Log.e(TAG, "stopDetectVideo error: " + e.getMessage());
            Log.e(TAG, "stopDetectVideo: does not supported now");
        }
        return stopped;
    }

}
