package com.huawei.hiai.vision.visionkit.common;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
