package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Test
    public void bitmapAboveLimitIsResizedAndItsScaleRecorded() {
        Frame frame = new Frame();
        frame.setBitmap(Bitmap.createBitmap(5120, 1000, Bitmap.Config.ARGB_8888));
        assertTrue(frame.isNeedResize());
        Bitmap target = frame.getTargetBitmap();
        assertEquals(2560, target.getWidth());
        assertEquals(500, target.getHeight());
        assertEquals(0.5f, frame.getScale(), 0f);
    }

    @Test
    public void bitmapWithShortSideBelowMinimumIsNotResized() {
        Frame frame = new Frame();
        frame.setBitmap(Bitmap.createBitmap(4000, 200, Bitmap.Config.ARGB_8888));
        assertFalse(frame.isNeedResize());
    }

    @Test
    public void portraitFileAboveLimitIsDecodedToALongSideOfTheLimit() throws Exception {
        File file = File.createTempFile("portrait", ".png");
        file.deleteOnExit();
        Bitmap portrait = Bitmap.createBitmap(2000, 4000, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Frame frame = new Frame();
        frame.setFilePath(file.getPath());
        assertEquals(Color.RED, frame.getBitmap().getPixel(1999, 3999));
        assertTrue(frame.isNeedResize());
        Bitmap target = frame.getTargetBitmap();
        assertEquals(2560, target.getHeight());
        assertEquals(2000, target.getWidth() / frame.getScale(), 1);
        assertEquals(4000, target.getHeight() / frame.getScale(), 1);
    }

    @Test
    public void yuvBytesGiveABitmapOfTheirSize() {
        Frame frame = new Frame();
        frame.setYUVBytes(new byte[640 * 480 * 3 / 2], 640, 480, RuntimeEnvironment.getApplication());
        assertEquals(Frame.SOURCE_YUV_BYTES, frame.getImageSourceType());
        assertEquals(640, frame.getBitmap().getWidth());
        assertEquals(480, frame.getBitmap().getHeight());
    }
}
