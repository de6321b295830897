/*
 * Runs the document, segmentation and super-resolution jobs on drawn bitmaps, always through
 * onWorker from the test base, and checks the corners, sizes and pixels they return. Each test
 * draws dark rectangles on a light picture with drawing, so every expected value can be worked out
 * from the rectangle's edges. frame wraps a bitmap in a Frame. assertImage holds the checks that
 * several tests share: a zero result code and the size of the returned bitmap.
 */
package com.huawei.hiai.vision.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.image.docrefine.DocRefine;
import com.huawei.hiai.vision.image.segmentation.ImageSegmentation;
import com.huawei.hiai.vision.image.sr.ImageSuperResolution;
import com.huawei.hiai.vision.image.sr.SuperResolutionBase;
import com.huawei.hiai.vision.image.sr.TxtImageSuperResolution;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.image.ImageResult;
import com.huawei.hiai.vision.visionkit.image.detector.DocCoordinates;
import com.huawei.hiai.vision.visionkit.image.segmentation.SegmentationConfiguration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EditJobsTest extends VisionTestBase {
    private static Frame frame(Bitmap bitmap) {
        Frame frame = new Frame();
        frame.setBitmap(bitmap);
        return frame;
    }

    /**
     * The result code is checked first, so a failed job reports its code instead of failing on a
     * null bitmap.
     */
    private static void assertImage(ImageResult result, int width, int height) {
        assertEquals(0, result.getResultCode());
        assertEquals(width, result.getBitmap().getWidth());
        assertEquals(height, result.getBitmap().getHeight());
    }

    @Test
    public void docCornersOfAResizedFrameAreScaledBack() throws Exception {
        DocRefine doc = new DocRefine(app);
        // The 5120 x 1000 frame is above the resize limit (FrameTest shows it sent at 2560 x 500,
        // scale 0.5). The expected corners are the drawn rectangle's own corners, so detection
        // reports them in the original frame's pixels.
        Frame frame = frame(drawing(5120, 1000, new Rect(1000, 200, 3000, 800)));
        DocCoordinates corners = doc.convertResult(onWorker(() -> doc.docDetect(frame, null)));
        assertEquals(new Point(1000, 200), corners.getTopLeft());
        assertEquals(new Point(3000, 200), corners.getTopRight());
        assertEquals(new Point(1000, 800), corners.getBottomLeft());
        assertEquals(new Point(3000, 800), corners.getBottomRight());
    }

    @Test
    public void docIsCutToItsCorners() throws Exception {
        DocRefine doc = new DocRefine(app);
        Frame frame = frame(drawing(400, 300, new Rect(100, 50, 200, 150)));
        // The corners span x 90..310 and y 50..250, which is where the expected 220 x 200 output
        // comes from. Output column 0 lines up with x 90, so the rectangle's left edge at x 100
        // falls at column 10 and its exclusive right edge at 200 falls at column 110.
        DocCoordinates corners = new DocCoordinates(new Point(100, 50), new Point(300, 60),
                new Point(90, 250), new Point(310, 240));
        ImageResult result = onWorker(() -> doc.docRefine(frame, corners, null));
        assertImage(result, 220, 200);
        assertEquals(Color.WHITE, result.getBitmap().getPixel(9, 0));
        assertEquals(Color.BLACK, result.getBitmap().getPixel(10, 0));
        assertEquals(Color.WHITE, result.getBitmap().getPixel(110, 0));
    }

    @Test
    public void segmentationMasksDarkPixelsForBothTypesAndRefusesOthers() throws Exception {
        // Types 0 and 1 must give the same mask, and type 2 must be refused with code 200 and no
        // bitmap.
        for (int type : new int[] {0, 1, 2}) {
            ImageSegmentation segmentation = new ImageSegmentation(app);
            SegmentationConfiguration config = new SegmentationConfiguration();
            config.setSegmentationType(type);
            segmentation.setSegmentationConfiguration(config);
            Frame frame = frame(drawing(300, 240, new Rect(20, 20, 100, 100)));
            ImageResult result = onWorker(() -> segmentation.doSegmentation(frame, null));
            if (type == 2) {
                assertEquals(200, result.getResultCode());
                assertNull(result.getBitmap());
            } else {
                assertImage(result, 300, 240);
                // (20, 99) lies inside the dark rectangle and comes out white. (100, 99) is just
                // past its exclusive right edge and comes out black, so dark pixels are the ones
                // masked.
                assertEquals(Color.WHITE, result.getBitmap().getPixel(20, 99));
                assertEquals(Color.BLACK, result.getBitmap().getPixel(100, 99));
            }
        }
    }

    @Test
    public void superResolutionEnlargesImagesAndTexts() throws Exception {
        // Both subclasses go through the same SuperResolutionBase call and must give identical
        // results.
        for (SuperResolutionBase sr : new SuperResolutionBase[] {
                new ImageSuperResolution(app), new TxtImageSuperResolution(app)}) {
            Frame frame = frame(drawing(200, 100, new Rect(0, 0, 50, 100)));
            ImageResult result = onWorker(() -> sr.doSuperResolution(frame, null));
            // The expected size is three times 200 x 100. The dark strip 0..50 therefore widens to
            // 0..150, which puts black at column 149 and white at 150.
            assertImage(result, 600, 300);
            assertEquals(Color.BLACK, result.getBitmap().getPixel(149, 299));
            assertEquals(Color.WHITE, result.getBitmap().getPixel(150, 0));
        }
    }

    @Test
    public void imageSuperResolutionEdgeLimits() {
        ImageSuperResolution sr = new ImageSuperResolution(app);
        // Each row holds a width, a height and the code checkFrame must return. 800 x 600 and its
        // transpose both give 210, so the check does not depend on orientation there. 601 x 601
        // and 801 x 100 both give 200.
        int[][] sizes = {{800, 600, 210}, {600, 800, 210}, {601, 601, 200}, {801, 100, 200}};
        for (int[] size : sizes) {
            Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            assertEquals(size[2], sr.checkFrame(frame(bitmap)));
        }
    }
}
