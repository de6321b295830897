/*
 * Checks Frame's bitmap handling under Robolectric: resizing of large bitmaps with the scale
 * recorded, BitmapUtils' power-of-two sample size, decoding from a file path, and NV21 conversion
 * with RenderScript shadows registered for that test only.
 */
package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.renderscript.RenderScriptStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Test
    public void bitmapAboveLimitIsResizedAndItsScaleRecorded() {
        Frame frame = new Frame();
        // Halving 5120 x 1000 gives 2560 x 500, so the scale recorded is 0.5.
        frame.setBitmap(Bitmap.createBitmap(5120, 1000, Bitmap.Config.ARGB_8888));
        assertTrue(frame.isNeedResize());
        Bitmap target = frame.getTargetBitmap();
        assertEquals(2560, target.getWidth());
        assertEquals(500, target.getHeight());
        assertEquals(0.5f, frame.getScale(), 0f);
    }

    /** The inverse scale rounded up to a power of two; 1 and 2 are powers already. */
    @Test
    public void sampleSizeIsTheNextPowerOfTwoOfTheInverseScale() {
        assertEquals(1, BitmapUtils.computeSampleSize(1f));
        // 1 / 0.3 is about 3.33, and the next power of two above it is 4.
        assertEquals(2, BitmapUtils.computeSampleSize(0.5f));
        assertEquals(4, BitmapUtils.computeSampleSize(0.3f));
    }

    @Test
    public void bitmapWithShortSideBelowMinimumIsNotResized() {
        Frame frame = new Frame();
        // The long side of 4000 is over the limit, but the short side of 200 keeps the bitmap at
        // its own size.
        frame.setBitmap(Bitmap.createBitmap(4000, 200, Bitmap.Config.ARGB_8888));
        assertFalse(frame.isNeedResize());
    }

    @Test
    public void portraitFileAboveLimitIsDecodedToALongSideOfTheLimit() throws Exception {
        File file = File.createTempFile("portrait", ".png");
        file.deleteOnExit();
        Bitmap portrait = Bitmap.createBitmap(2000, 4000, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.RED);
        // The bitmap is written as a PNG so that setFilePath has to decode it from disk.
        try (FileOutputStream out = new FileOutputStream(file)) {
            portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Frame frame = new Frame();
        frame.setFilePath(file.getPath());
        // The bottom-right pixel of the full 2000 x 4000 picture is readable, so getBitmap holds
        // the whole decoded file rather than the resized one.
        assertEquals(Color.RED, frame.getBitmap().getPixel(1999, 3999));
        assertTrue(frame.isNeedResize());
        Bitmap target = frame.getTargetBitmap();
        assertEquals(2560, target.getHeight());
        // For the target height of 2560, the scale is 2560 / 4000 = 0.64. Dividing the target's
        // sides by it gives back about 2000 and 4000, within the delta of 1.
        assertEquals(2000, target.getWidth() / frame.getScale(), 1);
        assertEquals(4000, target.getHeight() / frame.getScale(), 1);
    }

    /** A dark square on a light NV21 picture comes out dark where it was drawn and light elsewhere. */
    @Test
    @Config(shadows = {RenderScriptStandIn.Buffer.class, RenderScriptStandIn.YuvToRgb.class})
    public void yuvBytesAreConvertedToTheirPixels() {
        // NV21 holds a full-size Y plane followed by interleaved V/U at half resolution, 1.5 bytes
        // per pixel. Filling everything with 128 makes the chroma neutral; the loop then sets only
        // the Y bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean square = x >= 200 && x < 300 && y >= 100 && y < 200;
                nv21[y * 640 + x] = (byte) (square ? 20 : 230);
            }
        }
        Frame frame = new Frame();
        frame.setYUVBytes(nv21, 640, 480, RuntimeEnvironment.getApplication());
        assertEquals(Frame.SOURCE_YUV_BYTES, frame.getImageSourceType());
        Bitmap bitmap = frame.getBitmap();
        assertEquals(640, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        // With neutral chroma, the limited-range BT.601 formula 1.164 * (Y - 16) gives 4.66, read
        // as 5, for Y 20, and 249.1, read as 249, for Y 230.
        assertEquals(Color.rgb(5, 5, 5), bitmap.getPixel(250, 150));
        assertEquals(Color.rgb(249, 249, 249), bitmap.getPixel(100, 400));
        // x 300 is the square's exclusive right edge, so that pixel stays light.
        assertEquals(Color.rgb(249, 249, 249), bitmap.getPixel(300, 150));
    }
}
