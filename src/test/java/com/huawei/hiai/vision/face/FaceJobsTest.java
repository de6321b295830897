package com.huawei.hiai.vision.face;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.huawei.hiai.common.AIRuntimeException;
import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.face.FaceClusterConfiguration;
import com.huawei.hiai.vision.visionkit.face.FaceClusterResult;
import com.huawei.hiai.vision.visionkit.face.FaceCompareResult;
import com.huawei.hiai.vision.visionkit.face.FaceFeature;
import com.huawei.hiai.vision.visionkit.face.FaceFeatureConfiguration;
import com.huawei.hiai.vision.visionkit.face.FaceInfoGroup;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FaceJobsTest extends VisionTestBase {
    /**
     * SQUARE and LOW_SQUARE are the same 80x80 shape, 120 pixels apart vertically, which the
     * comparison test relies on.
     */
    private static final Rect SQUARE = new Rect(20, 20, 100, 100);
    private static final Rect L_TOP = new Rect(160, 20, 240, 40);
    private static final Rect L_LEFT = new Rect(160, 20, 180, 100);
    private static final Rect LOW_SQUARE = new Rect(20, 140, 100, 220);

    /** A square, an L (two touching bars, box 160,20-240,100) and a second square below. */
    private static Frame shapes() {
        return frame(drawing(300, 240, SQUARE, L_TOP, L_LEFT, LOW_SQUARE));
    }

    private static Frame frame(Bitmap bitmap) {
        Frame frame = new Frame();
        frame.setBitmap(bitmap);
        return frame;
    }

    /**
     * Compares left, top, width and height within tolerance pixels. Width and height are taken
     * from the Rect, because a Rect stores right and bottom.
     */
    private static void assertBox(Rect expected, BoundingBox box, int tolerance) {
        assertEquals(expected.left, box.getLeft(), tolerance);
        assertEquals(expected.top, box.getTop(), tolerance);
        assertEquals(expected.width(), box.getWidth(), tolerance);
        assertEquals(expected.height(), box.getHeight(), tolerance);
    }

    private List<Face> detect(Frame frame) throws Exception {
        FaceDetector detector = new FaceDetector(app);
        return detector.convertResult(onWorker(() -> detector.detect(frame, null)));
    }

    private List<FaceFeature> features() throws Exception {
        FaceFeatureConfiguration configuration = new FaceFeatureConfiguration();
        // The extractor works on the faces given in its configuration, here those that detect
        // found on the same drawing.
        configuration.setFaces(detect(shapes()));
        FaceFeatureExtractor extractor = new FaceFeatureExtractor(app);
        extractor.setFaceFeatureConfiguration(configuration);
        // shapes() is drawn again rather than reused. It yields the same pixels, so the configured
        // face boxes still fit the frame.
        return extractor.convertResult(onWorker(() -> extractor.extract(shapes(), null)));
    }

    /** When set, the service answers a face comparison with no result string. */
    private boolean emptyCompare;

    @Override
    protected HwVisionService newService() {
        return new HwVisionService() {
            @Override
            public AnnotateResult visionCompareFace(Bitmap bitmap1, Bitmap bitmap2, Feature feature, IVisionCallback cb) {
                // Answers with a result that holds null in both places, which errorCodes expects
                // to turn into code 101.
                return emptyCompare ? new AnnotateResult(null, null) : super.visionCompareFace(bitmap1, bitmap2, feature, cb);
            }
        };
    }

    private static int code(JSONObject result) throws Exception {
        return result.getInt("resultCode");
    }

    @Test
    public void facesAreTheDarkShapes() throws Exception {
        List<Face> faces = detect(shapes());
        // The expected order follows the shapes' positions. The square and the L both start at row
        // 20, with the square first because it lies further left, and the low square starts at row
        // 140.
        assertEquals(3, faces.size());
        assertBox(SQUARE, faces.get(0).getFaceRect(), 0);
        assertBox(new Rect(160, 20, 240, 100), faces.get(1).getFaceRect(), 0);
        assertBox(LOW_SQUARE, faces.get(2).getFaceRect(), 0);
        assertEquals(1f, faces.get(0).getProbability(), 0f);
    }

    @Test
    public void facesOnAFrameAbove2560ComeBackInOriginalCoordinates() throws Exception {
        // The frame is 5120 wide. The returned box is still expected in the frame's own
        // coordinates, within the tolerance below.
        Rect shape = new Rect(1000, 200, 2000, 600);
        Face face = detect(frame(drawing(5120, 1000, shape))).get(0);
        // The service sees a 2560x500 image sampled every 10 pixels: 20 original pixels.
        assertBox(shape, face.getFaceRect(), 20);
        // The first landmark must fall inside the shape, which checks that landmarks are mapped
        // back as well as the box.
        Point eye = face.getLandmarks().get(0).getPosition();
        assertTrue(shape.contains(eye.x, eye.y));
    }

    @Test
    public void attributesHaveOneEntryPerFace() throws Exception {
        FaceAttributesDetector detector = new FaceAttributesDetector(app);
        JSONObject result = onWorker(() -> detector.detectFaceAttributes(shapes(), null));
        assertNotNull(detector.convertResult(result));
        // Both converters read the same JSON; only convertResultEx is checked for one entry per
        // face, which is 3 for shapes().
        assertEquals(3, detector.convertResultEx(result).size());
    }

    @Test
    public void comparatorTellsAlikeFromDifferentDrawings() throws Exception {
        FaceComparator comparator = new FaceComparator(app);
        Frame square = frame(drawing(300, 240, SQUARE));
        Frame movedSquare = frame(drawing(300, 240, LOW_SQUARE));
        // Moving the square keeps its shape, so that pair is expected to score 1. The L differs in
        // shape and must score lower and not count as the same person.
        Frame ell = frame(drawing(300, 240, L_TOP, L_LEFT));
        FaceCompareResult alike = comparator.convertResult(
                onWorker(() -> comparator.faceCompare(square, movedSquare, null)));
        FaceCompareResult different = comparator.convertResult(
                onWorker(() -> comparator.faceCompare(square, ell, null)));
        assertTrue(alike.isSamePerson());
        assertEquals(1f, alike.getScore(), 0f);
        assertFalse(different.isSamePerson());
        assertTrue(different.getScore() < alike.getScore());
    }

    @Test
    public void featuresAreThoseOfTheDetectedFaces() throws Exception {
        List<FaceFeature> features = features();
        assertEquals(3, features.size());
        // The L, second in detection order, is expected to have id 1.
        assertEquals(1, features.get(1).getId());
        // The bottom-right cell is dark in a square's box and white in the L's.
        assertEquals(0f, features.get(0).getFeature()[63], 0f);
        assertEquals(1f, features.get(1).getFeature()[63], 0f);
    }

    /** The extractor scales the faces to the resized frame on every call, not only the first. */
    @Test
    public void featuresOfAResizedFrameStayTheSame() throws Exception {
        // The same 5120-wide drawing as in the detection test, so the frame is resized before
        // sending while the detected faces stay in original coordinates.
        Frame big = frame(drawing(5120, 1000, new Rect(1000, 200, 2000, 600)));
        FaceFeatureConfiguration configuration = new FaceFeatureConfiguration();
        configuration.setFaces(detect(big));
        FaceFeatureExtractor extractor = new FaceFeatureExtractor(app);
        extractor.setFaceFeatureConfiguration(configuration);
        for (int call = 0; call < 2; call++) {
            List<FaceFeature> features = extractor.convertResult(onWorker(() -> extractor.extract(big, null)));
            assertEquals(0f, features.get(0).getFeature()[27], 0f);
        }
    }

    @Test
    public void clusterPutsAlikeFacesInOneGroup() throws Exception {
        List<FaceFeature> features = features();
        FaceClusterConfiguration configuration = new FaceClusterConfiguration();
        // Group id 3 holds the square's feature, and -1 marks the L and the low square as not yet
        // grouped. The expected result puts the low square (id 2) into group 3 because it matches
        // the square, and the L (id 1) into a new group 4.
        configuration.addFaceInfoGroup(new FaceInfoGroup(3, features.subList(0, 1)));
        configuration.addFaceInfoGroup(new FaceInfoGroup(-1, features.subList(1, 3)));
        FaceCluster cluster = new FaceCluster(app);
        cluster.setFaceClusterConfiguration(configuration);
        List<FaceClusterResult> results = cluster.convertResult(onWorker(cluster::cluster));
        assertEquals(2, results.size());
        assertEquals(1, results.get(0).getId());
        assertEquals(4, results.get(0).getGroupId());
        assertEquals(2, results.get(1).getId());
        assertEquals(3, results.get(1).getGroupId());
    }

    @Test
    public void errorCodes() throws Exception {
        FaceDetector detector = new FaceDetector(app);
        Frame frame = shapes();
        // Calling detect on the test thread itself, not on a worker, throws instead of returning a
        // result.
        assertThrows(AIRuntimeException.class, () -> detector.detect(frame, null));
        // Each call from here on is expected to return a fixed result code in its JSON rather than
        // throw. The cases are a null frame, a blank 63-pixel-wide drawing, a cluster with nothing
        // to group and an empty comparison reply.
        assertEquals(201, code(onWorker(() -> detector.detect(null, null))));
        FaceAttributesDetector attributes = new FaceAttributesDetector(app);
        assertEquals(200,
                code(onWorker(() -> attributes.detectFaceAttributes(frame(drawing(63, 100)), null))));

        // The only group has a real id, so there is no face left to cluster, and the call is
        // expected to give 200.
        FaceClusterConfiguration noUnclustered = new FaceClusterConfiguration();
        noUnclustered.addFaceInfoGroup(new FaceInfoGroup(3, Collections.singletonList(new FaceFeature())));
        FaceCluster cluster = new FaceCluster(app);
        cluster.setFaceClusterConfiguration(noUnclustered);
        assertEquals(200, code(onWorker(cluster::cluster)));

        FaceComparator comparator = new FaceComparator(app);
        emptyCompare = true;
        assertEquals(101, code(onWorker(() -> comparator.faceCompare(frame, frame, null))));

        // These two calls run in order. With the engine switch off, detect gives -10, and after
        // destroy, with no service bound, it gives 521.
        service.setEngineSwitch(false);
        assertEquals(-10, code(onWorker(() -> detector.detect(frame, null))));
        VisionBase.destroy();
        assertEquals(521, code(onWorker(() -> detector.detect(frame, null))));
    }
}
