/*
 * Runs each image detector on drawings of dark patches and converts its JSON answer with the
 * detector's convertResult. The checks confirm that boxes, positions, scores and scene types are
 * worked out from those patches. Most tests share the patches A and B, drawn on 240 x 200 by
 * frame(null). The detectors that need a configuration are checked twice: refused without it, then
 * answering once it is set. MultiDetector is checked for one answer per task key in a single JSON,
 * and for the whole request being refused when one task is unknown.
 */
package com.huawei.hiai.vision.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.image.detector.AestheticsScoreDetector;
import com.huawei.hiai.vision.image.detector.LabelDetector;
import com.huawei.hiai.vision.image.detector.MultiDetector;
import com.huawei.hiai.vision.image.detector.PlaceLandMarkDetector;
import com.huawei.hiai.vision.image.detector.SceneDetector;
import com.huawei.hiai.vision.image.detector.ShopSignDetector;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.image.detector.AestheticsScore;
import com.huawei.hiai.vision.visionkit.image.detector.Label;
import com.huawei.hiai.vision.visionkit.image.detector.MultiDetectConfiguration;
import com.huawei.hiai.vision.visionkit.image.entity.PlaceLandMark;
import com.huawei.hiai.vision.visionkit.image.entity.PlaceLandMarkConfiguration;
import com.huawei.hiai.vision.visionkit.image.entity.ShopSign;
import com.huawei.hiai.vision.visionkit.image.entity.ShopSignConfiguration;
import com.huawei.hiai.vision.visionkit.text.Text;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ImageJobsTest extends VisionTestBase {
    /**
     * A is 80 x 40 and B is 60 x 80, covering 3200 + 4800 = 8000 of the 48000 pixels, a dark share
     * of 1/6. Several tests' scores and luma values rest on that share.
     */
    private static final Rect A = new Rect(20, 20, 100, 60);
    private static final Rect B = new Rect(140, 100, 200, 180);

    /** Two dark patches on 240 x 200: below 256 px the patch grid is exact. */
    private static Frame frame(Bitmap bitmap) {
        Frame frame = new Frame();
        // A null bitmap selects the shared two-patch drawing. Any other bitmap is used as given.
        frame.setBitmap(bitmap == null ? drawing(240, 200, A, B) : bitmap);
        return frame;
    }

    @Test
    public void aestheticsScoreIsTheLumaContrast() throws Exception {
        AestheticsScoreDetector detector = new AestheticsScoreDetector(app);
        // The left half is dark, so p = 1/2 and 2 * sqrt(p * (1 - p)) = 1.
        Frame half = frame(drawing(200, 100, new Rect(0, 0, 100, 100)));
        AestheticsScore score = detector.convertResult(onWorker(() -> detector.detect(half, null)));
        assertEquals(1f, score.getScore(), 0.01f);
        assertEquals(0, score.getTimeStamp());
    }

    @Test
    public void labelObjectsAreTheDarkPatches() throws Exception {
        LabelDetector detector = new LabelDetector(app);
        Label label = detector.convertResult(onWorker(() -> detector.detect(frame(null), null)));
        // The boxes must come back in the order A, B, with no category (-1).
        assertEquals(Arrays.asList(A, B), label.getObjectRects());
        assertEquals(-1, label.getCategory());
    }

    /** The frame is shrunk to 2560 x 500 before sending; the boxes are mapped back by 1 / scale. */
    @Test
    public void labelBoxesOfLargeFrameComeBackInOriginalCoordinates() throws Exception {
        Rect wide = new Rect(1000, 200, 3000, 600);
        LabelDetector detector = new LabelDetector(app);
        Frame large = frame(drawing(5120, 1000, wide));
        Label label = detector.convertResult(onWorker(() -> detector.detect(large, null)));
        // Every coordinate of wide is even, so halving it and scaling it back by 2 returns the
        // same integers. That is why an exact equality can be asserted here.
        assertEquals(Collections.singletonList(wide), label.getObjectRects());
    }

    @Test
    public void multiDetectionAnswersEachTaskUnderItsKey() throws Exception {
        MultiDetector detector = new MultiDetector(app);
        MultiDetectConfiguration config = new MultiDetectConfiguration();
        // Every task is answered in the one JSON, each under its own name as the key passed to
        // convertResult.
        config.setTaskList(Arrays.asList("label", "faces", "common_text", "aestheticsScore"));
        detector.setMultiDetectConfiguration(config);
        JSONObject json = onWorker(() -> detector.detect(frame(null), null));
        assertEquals(0, json.getInt("resultCode"));
        assertEquals(Arrays.asList(A, B), detector.<Label>convertResult(json, "label").getObjectRects());
        List<Face> faces = detector.convertResult(json, "faces");
        // The second face is patch B, so the faces follow the same order as the label boxes.
        assertEquals(B.left, faces.get(1).getFaceRect().getLeft());
        Text text = detector.convertResult(json, "common_text");
        assertEquals(A.width(), text.getBlocks().get(0).getBoundingBox().getWidth());
        AestheticsScore score = detector.convertResult(json, "aestheticsScore");
        // With p = 1/6 the score is 2 * sqrt(1/6 * 5/6) = 2 * sqrt(5) / 6, about 0.745.
        assertEquals(2 * Math.sqrt(5.0 / 36), score.getScore(), 0.01); // dark share 1/6
    }

    /** sFeatureMap has no "landmark": its null detect type reaches the service, which refuses it. */
    @Test
    public void unknownMultiTaskIsRefused() throws Exception {
        MultiDetector detector = new MultiDetector(app);
        MultiDetectConfiguration config = new MultiDetectConfiguration();
        config.setTaskList(Arrays.asList("label", "landmark"));
        detector.setMultiDetectConfiguration(config);
        // One unknown task refuses the whole request, even though "label" on its own would be
        // answered.
        assertEquals(200, onWorker(() -> detector.detect(frame(null), null)).getInt("resultCode"));
    }

    @Test
    public void placeLandMarksArePatchPositionsAndNeedTheirConfiguration() throws Exception {
        PlaceLandMarkDetector detector = new PlaceLandMarkDetector(app);
        // Without a PlaceLandMarkConfiguration the service answers 200. The same detector answers
        // once one is set.
        assertEquals(200, onWorker(() -> detector.detect(frame(null), null)).getInt("resultCode"));
        detector.setPlaceLandMarkConfiguration(new PlaceLandMarkConfiguration());
        List<PlaceLandMark> marks = detector.convertResult(onWorker(() -> detector.detect(frame(null), null)));
        // The second mark is B's box, and no name is filled in.
        assertEquals(B, marks.get(1).getPosition());
        assertNull(marks.get(1).getName());
    }

    @Test
    public void shopSignsArePatchPositionsAndNeedTheirConfiguration() throws Exception {
        ShopSignDetector detector = new ShopSignDetector(app);
        assertEquals(200, onWorker(() -> detector.detect(frame(null), null)).getInt("resultCode"));
        detector.setShopSignConfiguration(new ShopSignConfiguration());
        List<ShopSign> signs = detector.convertResult(onWorker(() -> detector.detect(frame(null), null)));
        // The first sign is A's box, and no value is filled in.
        assertEquals(A, signs.get(0).getPosition());
        assertNull(signs.get(0).getValue());
    }

    /** The type is the mean luma in tenths: 5/6 white gives 8, all black 0. */
    @Test
    public void sceneTypeFollowsTheMeanLuma() throws Exception {
        SceneDetector detector = new SceneDetector(app);
        JSONObject json = onWorker(() -> detector.detect(frame(null), null));
        assertEquals(0, json.getInt("resultCode"));
        // The mean luma is 5/6, about 8.3 tenths, which gives type 8.
        assertEquals(8, detector.convertResult(json).getType());
        Frame black = frame(drawing(240, 200, new Rect(0, 0, 240, 200)));
        assertEquals(0, detector.convertResult(onWorker(() -> detector.detect(black, null))).getType());
    }
}
