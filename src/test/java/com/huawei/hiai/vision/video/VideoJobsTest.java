/*
 * Tests the video jobs of AestheticsScoreDetector and VideoDetector on videos registered with
 * Robolectric's ShadowMediaMetadataRetriever. video(path, ...) records a duration, a width, a
 * height and one frame per second under a path; the detectors then read all of it back through
 * that path. Each frame is a W x H drawing with a dark strip on its left, and its score is 2 *
 * sqrt(p * (1 - p)). The tests check per-frame scores and status, stopping a video, summaries with
 * their covers and clips, and the limits on count, duration and size. VideoDetector is checked for
 * per-task, per-timestamp face results.
 */
package com.huawei.hiai.vision.video;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;

import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.image.detector.AestheticsScoreDetector;
import com.huawei.hiai.vision.visionkit.common.Video;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.face.FaceFeature;
import com.huawei.hiai.vision.visionkit.image.detector.AEDetectVideoStatus;
import com.huawei.hiai.vision.visionkit.image.detector.AEVideoResult;
import com.huawei.hiai.vision.visionkit.image.detector.AestheticsScore;
import com.huawei.hiai.vision.visionkit.image.detector.aestheticsmodel.AestheticVideoSummerization;
import com.huawei.hiai.vision.visionkit.video.VideoConfiguration;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

public class VideoJobsTest extends VisionTestBase {
    /**
     * Every video frame and every registered size uses these dimensions, 200 x 160.
     */
    private static final int W = 200;
    private static final int H = 160;

    /** Feeds what the media framework reads from a video: its metadata, frame i at i seconds. */
    private static Video video(String path, long duration, int width, int height, Bitmap... frames) {
        // Metadata values are given as strings, the form in which MediaMetadataRetriever returns
        // them.
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        for (int i = 0; i < frames.length; i++) {
            // Frame times are in microseconds, so frame i sits at i seconds. The results report
            // these times in milliseconds, as i * 1000.
            addFrame(path, i * 1000000L, frames[i]);
        }
        return video(path);
    }

    /**
     * This overload registers nothing, so a path used only here has no metadata. The "unknown"
     * case in videoChecks relies on that.
     */
    private static Video video(String path) {
        Video video = new Video();
        video.setPath(path);
        return video;
    }

    /** A frame black on its left dark pixels: its score is 2 * sqrt(p * (1 - p)), p = dark / W. */
    private static Bitmap frame(int dark) {
        // 0 draws no rectangle at all, which gives a fully light frame with a score of 0.
        return dark == 0 ? drawing(W, H) : drawing(W, H, new Rect(0, 0, dark, H));
    }

    @Test
    public void videoFramesAreScoredAndTheVideoCanBeStopped() throws Exception {
        AestheticsScoreDetector detector = new AestheticsScoreDetector(app);
        // The frames are at 0, 1 and 2 s of a 2.5 s video. 50 dark columns give p = 0.25, so the
        // score is 2 * sqrt(0.1875) ≈ 0.866; 100 give p = 0.5 and a score of 1; 0 gives 0.
        Video video = video("/videos/a.mp4", 2500, W, H, frame(50), frame(100), frame(0));
        JSONObject result = onWorker(() -> detector.detectVideo(video, null));
        List<AestheticsScore> scores = detector.convertVideoScoreResult(result);
        float[] expected = {0.866f, 1, 0};
        assertEquals(3, scores.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i * 1000L, scores.get(i).getTimeStamp());
            assertEquals(expected[i], scores.get(i).getScore(), 0.001f);
        }
        AEDetectVideoStatus status = detector.convertDetectVideoStatusResult(result);
        assertEquals(0, status.getProcessingStatus());
        // After the job returns, the status reads 0 and 100 percent.
        assertEquals(100, status.getProcessPercent());

        Video[] videos = {video};
        Video[] other = {video("/videos/b.mp4", 1000, W, H)};
        // Stopping a video that was scored returns true only the first time. A video that was
        // never scored returns false.
        assertTrue(onWorker(() -> detector.stopDetectVideo(videos, 131092)));
        assertFalse(onWorker(() -> detector.stopDetectVideo(videos, 131092)));
        assertFalse(onWorker(() -> detector.stopDetectVideo(other, 131092)));
    }

    @Test
    public void videosAreSummarized() throws Exception {
        AestheticsScoreDetector detector = new AestheticsScoreDetector(app);
        Video[] videos = {video("/videos/a.mp4", 2500, W, H, frame(50), frame(100), frame(0)),
                video("/videos/b.mp4", 1500, W, H, frame(50))};
        AEVideoResult result = detector.convertVideoSummaryResult(
                onWorker(() -> detector.getVideoSummerization(videos, null)));
        // 1000 ms is the time of a.mp4's frame scoring 1, the highest of all the frames. The live
        // cover spans 0 to 2000 ms.
        assertEquals(1000L, (long) result.getVideoStaticCover());
        assertEquals(0L, (long) result.getVideoLiveCover().first);
        assertEquals(2000L, (long) result.getVideoLiveCover().second);
        List<AestheticVideoSummerization> clips = result.getVideoSummerization();
        // There is one clip per video, in the order the videos were given.
        assertEquals(2, clips.size());
        assertEquals("/videos/a.mp4", clips.get(0).getPath());
        assertEquals(0, clips.get(0).getStartFrameTimeStamp());
        assertEquals(2000, clips.get(0).getEndFrameTimeStamp());
        assertEquals("/videos/b.mp4", clips.get(1).getPath());
        assertEquals(1000, clips.get(1).getEndFrameTimeStamp());
    }

    @Test
    public void videoChecks() throws Exception {
        AestheticsScoreDetector detector = new AestheticsScoreDetector(app);
        Video[] eleven = new Video[11];
        Arrays.fill(eleven, video("/v/ok.mp4", 1000, W, H));
        Video fiveMinutes = video("/v/5min.mp4", 300000, W, H);
        // Refused cases: eleven videos; a pair in which only the second is too long; a short side
        // of 143; a short side of 2161; and a video with no metadata. The pair shows that one bad
        // video refuses the whole batch, while the accepted cases show the edges: 300000 ms, a
        // short side of 144 and a short side of 2160 pass, whereas 300001 ms, 143 and 2161 are
        // refused.
        Video[][] refused = {eleven, {fiveMinutes, video("/v/5min1ms.mp4", 300001, W, H)},
                {video("/v/low.mp4", 1000, 1000, 143)}, {video("/v/high.mp4", 1000, 2161, 4000)},
                {video("/v/unknown.mp4")}};
        Video[][] accepted = {{fiveMinutes, fiveMinutes},
                {video("/v/144.mp4", 1000, 1000, 144)}, {video("/v/2160.mp4", 1000, 3000, 2160)}};
        for (Video[] videos : refused) {
            assertEquals(200, summaryCode(detector, videos));
        }
        for (Video[] videos : accepted) {
            assertEquals(0, summaryCode(detector, videos));
        }
    }

    private static int summaryCode(AestheticsScoreDetector detector, Video[] videos) throws Exception {
        // Only the result code is read here, so a refused batch and an accepted one are compared
        // on that alone.
        return onWorker(() -> detector.getVideoSummerization(videos, null)).getInt("resultCode");
    }

    @Test
    public void summaryWithOnlyCoversConverts() throws Exception {
        // org.json accepts the unquoted keys. The JSON has no videoSummerization member, so the
        // converted list is null while both covers are still read.
        AEVideoResult result = new AestheticsScoreDetector(app).convertVideoSummaryResult(
                new JSONObject("{videoStaticCover: 1000,"
                        + " videoLiveCover: {startFrameTimeStamp: 0, endFrameTimeStamp: 2000}}"));
        assertEquals(1000L, (long) result.getVideoStaticCover());
        assertEquals(2000L, (long) result.getVideoLiveCover().second);
        assertNull(result.getVideoSummerization());
    }

    @Test
    public void facesAndFeaturesPerFrame() throws Exception {
        // The video path names an existing temporary file, which is deleted when the JVM exits.
        File file = File.createTempFile("video", ".mp4");
        file.deleteOnExit();
        // The patch spans 40..120 by 30..110, which gives the expected 80 x 80 face box at (40,
        // 30).
        Bitmap withFace = drawing(W, H, new Rect(40, 30, 120, 110));
        Video video = video(file.getPath(), 1500, W, H, withFace, frame(0));
        VideoConfiguration config = new VideoConfiguration();
        config.setTasks(Arrays.asList("faces", "facefeatures"));
        VideoDetector detector = new VideoDetector(app);
        detector.setVideoConfiguration(config);
        // The converted result maps each task name to frame times in ms, and each frame time to
        // that task's objects.
        Map<String, Map<Long, List<Object>>> result = detector.convertResult(
                onWorker(() -> detector.detect(video, null)));
        Face face = (Face) result.get("faces").get(0L).get(0);
        assertEquals(40, face.getFaceRect().getLeft());
        assertEquals(30, face.getFaceRect().getTop());
        assertEquals(80, face.getFaceRect().getWidth());
        assertEquals(80, face.getFaceRect().getHeight());
        // The blank frame at 1000 ms keeps its key with an empty list; the key is not left out.
        assertTrue(result.get("faces").get(1000L).isEmpty());
        assertEquals(1, result.get("facefeatures").get(0L).size());
        // The face feature for the frame at 0 ms is a vector of 64 values.
        assertEquals(64, ((FaceFeature) result.get("facefeatures").get(0L).get(0)).getFeature().length);
    }
}
