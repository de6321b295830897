/*
 * Checks TextDetector's block structure, ROI handling, size limits and error codes through the
 * detect helper. detect builds a fresh detector for each call, sets the given configuration and
 * runs it on the worker. The service comes from newService and is switched by the emptyAnswer
 * field, so a test sets emptyAnswer before calling detect. Several tests reuse one
 * TextConfiguration across calls and then read back values that detect wrote into it.
 */
package com.huawei.hiai.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;
import com.huawei.hiai.vision.visionkit.text.Text;
import com.huawei.hiai.vision.visionkit.text.TextBlock;
import com.huawei.hiai.vision.visionkit.text.TextConfiguration;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TextDetectorTest extends VisionTestBase {
    private static final Rect A = new Rect(20, 20, 100, 60);
    private static final Rect B = new Rect(140, 100, 200, 180);

    /** When set, the service answers with no result string. */
    private boolean emptyAnswer;

    @Override
    protected HwVisionService newService() {
        // The test base builds the service through newService, so this subclass answers for every
        // detector created in these tests. While emptyAnswer is false it defers to the base
        // service.
        return new HwVisionService() {
            @Override
            public AnnotateResult visionDetectTexts(Bitmap bitmap, Feature feature, IVisionCallback cb) {
                return emptyAnswer ? new AnnotateResult(null, null) : super.visionDetectTexts(bitmap, feature, cb);
            }
        };
    }

    /**
     * The configuration is passed by reference, not copied. That is why a test can read the
     * clamped ROI and the original width back from its own config after the call.
     */
    private JSONObject detect(TextConfiguration config, Bitmap bitmap) throws Exception {
        TextDetector detector = new TextDetector(app);
        detector.setTextConfiguration(config);
        Frame frame = new Frame();
        frame.setBitmap(bitmap);
        return onWorker(() -> detector.detect(frame, null));
    }

    private static void assertBox(Rect expected, BoundingBox box) {
        // BoundingBox holds a left, top, width and height, while Rect holds edges. Both are
        // brought to edge form so they compare as Rects.
        assertEquals(new Rect(expected.left, expected.top, expected.right, expected.bottom),
                new Rect(box.getLeft(), box.getTop(), box.getLeft() + box.getWidth(), box.getTop() + box.getHeight()));
    }

    @Test
    public void eachDarkPatchIsABlockOfOneLineOfOneElement() throws Exception {
        Text text = new TextDetector(app).convertResult(detect(new TextConfiguration(), drawing(240, 200, A, B)));
        // Each patch becomes one block. The block, its single line and that line's single element
        // all carry the patch's box, and the block has no text value.
        assertEquals(2, text.getBlocks().size());
        TextBlock block = text.getBlocks().get(1);
        assertBox(B, block.getBoundingBox());
        assertBox(B, block.getTextLines().get(0).getLineRect());
        assertBox(B, block.getTextLines().get(0).getElements().get(0).getElementRect());
        assertNull(block.getValue());
    }

    /** The ROI reaches past the bitmap: detect clamps it to the bitmap before sending. */
    @Test
    public void setConfigurationSendsItsEngineTypeAndClampedRoi() throws Exception {
        TextConfiguration config = new TextConfiguration();
        config.setEngineType(196610);
        // The ROI is clamped to 120, 80, 240, 200. Only B (140..200, 100..180) lies inside it; A
        // ends at x 100, so a single block comes back.
        config.setROI(new Rect(120, 80, 1000, 1000));
        Text text = new TextDetector(app).convertResult(detect(config, drawing(240, 200, A, B)));
        assertEquals(1, text.getBlocks().size());
        assertBox(B, text.getBlocks().get(0).getBoundingBox());
        assertEquals(new Rect(120, 80, 240, 200), config.getROI());
    }

    @Test
    public void sizeLimitsDependOnTheEngineType() throws Exception {
        TextConfiguration config = new TextConfiguration();
        // With the default engine type, a width of 1441 is refused but 1440 x 2561 is accepted.
        // Engine type 196610 refuses 1440 x 2561. Engine type 196611 accepts 3000 x 300 and writes
        // 3000 into the config as the original width.
        assertEquals(200, detect(config, drawing(1441, 100)).getInt("resultCode"));
        assertEquals(0, detect(config, drawing(1440, 2561)).getInt("resultCode"));
        config.setEngineType(196610);
        assertEquals(200, detect(config, drawing(1440, 2561)).getInt("resultCode"));
        config.setEngineType(196611);
        assertEquals(0, detect(config, drawing(3000, 300)).getInt("resultCode"));
        assertEquals(3000, config.getOriImageWidth());
    }

    @Test
    public void answerWithoutResultIsError101() throws Exception {
        // A service answer with no result string maps to code 101.
        emptyAnswer = true;
        assertEquals(101, detect(new TextConfiguration(), drawing(240, 200, A)).getInt("resultCode"));
    }

    /** Engine 196611 sends a resized picture with its original size: boxes come back in the original's coordinates. */
    @Test
    public void documentTextBoxesAreInTheOriginalPicture() throws Exception {
        TextConfiguration config = new TextConfiguration();
        config.setEngineType(196611);
        // The patch spans 600..1800 by 400..1000, so the box should read 600, 400, 1200 x 600. The
        // delta of 2 on each check allows for rounding on the way to the resized picture and back.
        Text text = new TextDetector(app).convertResult(detect(config, drawing(3000, 2000, new Rect(600, 400, 1800, 1000))));
        BoundingBox box = text.getBlocks().get(0).getBoundingBox();
        assertEquals(600, box.getLeft(), 2);
        assertEquals(400, box.getTop(), 2);
        assertEquals(1200, box.getWidth(), 2);
        assertEquals(600, box.getHeight(), 2);
    }
}
