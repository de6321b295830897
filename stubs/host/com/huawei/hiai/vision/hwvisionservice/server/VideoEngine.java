package com.huawei.hiai.vision.hwvisionservice.server;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService.Answer;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.video.VideoConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN video engines of the vision service stand-in: videos are read through
 * MediaMetadataRetriever (its duration, then a frame every STEP_MS milliseconds from 0 to the
 * duration; times with no frame are skipped). By the plainest rules:
 * <ul>
 * <li>a frame's aesthetics score is its luma contrast, the standard deviation of its luma / 127.5,
 * as ImageEngine scores an image (type 131092, with "processingStatus" 0 when the whole video was
 * read, 1 when it was stopped, and "processPercent", the share of sample times read);</li>
 * <li>the summary (131095): the static cover is the time of the best-scoring frame of all videos
 * (the first on a tie), the live cover runs from one step before it to one step after it (within
 * its video), and the summary's clips are the runs of frames scoring at least their video's mean,
 * each from its first frame to one step after its last (within the video);</li>
 * <li>video detection (327681): per frame time, the faces (task "faces") and their features
 * (task "facefeatures") that FaceEngine finds.</li>
 * </ul>
 * The engine knows the paths it is reading or has read (a video it could not read is forgotten);
 * stopping forgets them (a read in progress ends at its next frame) and answers whether any of
 * them was known.
 */
final class VideoEngine {
    /** Time between two sampled frames, in milliseconds. */
    static final long STEP_MS = 1000;

    private static final String TASK_FACES = "faces";
    private static final String TASK_FEATURES = "facefeatures";

    private final FaceEngine mFaceEngine;

    private final Gson mGson = new Gson();

    private final Set<String> mKnown = new HashSet<>();

    VideoEngine(FaceEngine faceEngine) {
        mFaceEngine = faceEngine;
    }

    /** A video as read: its duration, its frames by time (ms) and the share of it read. */
    private static final class Clip {
        long duration;
        final Map<Long, Bitmap> frames = new LinkedHashMap<>();
        int percent;
    }

    Answer detectVideo(String path, Feature feature) {
        VideoConfiguration config = null;
        try {
            config = mGson.fromJson(feature.getParameters(), VideoConfiguration.class);
        } catch (JsonSyntaxException e) {
            // left null: refused below
        }
        Clip clip = config == null || !config.checkValid() ? null : read(path);
        if (clip == null) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        List<String> tasks = config.getTasks();
        JSONObject faces = new JSONObject();
        JSONObject features = new JSONObject();
        for (Map.Entry<Long, Bitmap> frame : clip.frames.entrySet()) {
            List<Face> found = mFaceEngine.faces(frame.getValue());
            if (found == null) {
                return Answer.error(HwVisionService.CODE_UNSUPPORTED);
            }
            String time = String.valueOf(frame.getKey());
            Json.put(faces, time, Json.array(mGson.toJson(found)));
            if (tasks.contains(TASK_FEATURES)) {
                Json.put(features, time, Json.array(mGson.toJson(mFaceEngine.features(frame.getValue(), found))));
            }
        }
        Answer answer = Answer.ok(null, null);
        if (tasks.contains(TASK_FACES)) {
            Json.put(answer.json, TASK_FACES, faces);
        }
        if (tasks.contains(TASK_FEATURES)) {
            Json.put(answer.json, TASK_FEATURES, features);
        }
        return answer;
    }

    Answer videoScore(String path) {
        Clip clip = read(path);
        if (clip == null) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        JSONArray scores = new JSONArray();
        for (Map.Entry<Long, Bitmap> frame : clip.frames.entrySet()) {
            JSONObject score = new JSONObject();
            Json.put(score, "score", Pixels.contrast(frame.getValue()));
            Json.put(score, "timeStamp", frame.getKey());
            scores.put(score);
        }
        Answer answer = Answer.ok("aestheticsScoreList", scores);
        Json.put(answer.json, "processingStatus", clip.percent == 100 ? 0 : 1);
        Json.put(answer.json, "processPercent", clip.percent);
        return answer;
    }

    Answer videoCover(String[] paths) {
        JSONArray summary = new JSONArray();
        float best = -1;
        long bestTime = 0;
        long bestDuration = 0;
        for (String path : paths) {
            Clip clip = read(path);
            if (clip == null) {
                return Answer.error(HwVisionService.CODE_INPUT_ERROR);
            }
            Map<Long, Float> scores = new LinkedHashMap<>();
            float sum = 0;
            for (Map.Entry<Long, Bitmap> frame : clip.frames.entrySet()) {
                float score = Pixels.contrast(frame.getValue());
                scores.put(frame.getKey(), score);
                sum += score;
                if (score > best) {
                    best = score;
                    bestTime = frame.getKey();
                    bestDuration = clip.duration;
                }
            }
            float mean = sum / Math.max(1, scores.size());
            long start = -1;
            long last = 0;
            for (Map.Entry<Long, Float> score : scores.entrySet()) {
                if (score.getValue() >= mean) {
                    start = start < 0 ? score.getKey() : start;
                    last = score.getKey();
                } else if (start >= 0) {
                    summary.put(segment(path, start, Math.min(clip.duration, last + STEP_MS)));
                    start = -1;
                }
            }
            if (start >= 0) {
                summary.put(segment(path, start, Math.min(clip.duration, last + STEP_MS)));
            }
        }
        Answer answer = Answer.ok("videoSummerization", summary);
        if (best >= 0) {
            Json.put(answer.json, "videoStaticCover", bestTime);
            JSONObject live = new JSONObject();
            Json.put(live, "startFrameTimeStamp", Math.max(0, bestTime - STEP_MS));
            Json.put(live, "endFrameTimeStamp", Math.min(bestDuration, bestTime + STEP_MS));
            Json.put(answer.json, "videoLiveCover", live);
        }
        return answer;
    }

    boolean stop(String[] paths) {
        boolean known = false;
        synchronized (mKnown) {
            for (String path : paths) {
                known |= mKnown.remove(path);
            }
        }
        return known;
    }

    /** Reads a video's duration and sampled frames, or null when it has no readable duration. */
    private Clip read(String path) {
        synchronized (mKnown) {
            mKnown.add(path);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Clip clip = new Clip();
            clip.duration = Long.parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long samples = clip.duration / STEP_MS + 1;
            long read = 0;
            for (; read < samples; read++) {
                synchronized (mKnown) {
                    if (!mKnown.contains(path)) {
                        break;
                    }
                }
                long time = read * STEP_MS;
                Bitmap frame = retriever.getFrameAtTime(time * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    clip.frames.put(time, frame);
                }
            }
            clip.percent = (int) (read * 100 / samples);
            return clip;
        } catch (RuntimeException e) {
            stop(new String[] {path});
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    private static JSONObject segment(String path, long start, long end) {
        JSONObject segment = new JSONObject();
        Json.put(segment, "path", path);
        Json.put(segment, "startFrameTimeStamp", start);
        Json.put(segment, "endFrameTimeStamp", end);
        return segment;
    }
}
