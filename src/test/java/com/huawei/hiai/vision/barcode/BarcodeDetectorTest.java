package com.huawei.hiai.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hiai.vision.VisionTestBase;
import com.huawei.hiai.vision.visionkit.barcode.Barcode;
import com.huawei.hiai.vision.visionkit.common.Frame;

import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BarcodeDetectorTest extends VisionTestBase {
    /**
     * Set by the overridden service method on the worker thread and read after onWorker returns;
     * the join in onWorker makes the write visible here.
     */
    private Bitmap sent;

    @Override
    protected HwVisionService newService() {
        return new HwVisionService() {
            @Override
            public AnnotateResult visionDetectBarcode(Bitmap bitmap, Feature feature, IVisionCallback cb) {
                sent = bitmap;
                return super.visionDetectBarcode(bitmap, feature, cb);
            }
        };
    }

    private List<Barcode> detect(String text, int side) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int[] pixels = new int[side * side];
        // Pixel i sits at column i % side and row i / side. For example, with side 300, i = 301 is
        // column 1, row 1.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % side, i / side) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, side, 0, 0, side, side);
        Frame frame = new Frame();
        frame.setBitmap(bitmap);
        BarcodeDetector detector = new BarcodeDetector(app);
        // detect must run off the test thread, so it goes through onWorker. convertResult then
        // turns the raw result into Barcode objects on the test thread.
        return detector.convertResult(onWorker(() -> detector.detect(frame, null)));
    }

    @Test
    public void qrCodeComesBackWithItsText() throws Exception {
        List<Barcode> codes = detect("vision barcode", 300);
        assertEquals(1, codes.size());
        assertEquals("QR_CODE", codes.get(0).getType());
        assertEquals("vision barcode", codes.get(0).getRawValue());
        // The reported box must lie inside the 300x300 image that was drawn.
        assertTrue(new android.graphics.Rect(0, 0, 300, 300).contains(codes.get(0).getBoundingBox()));
        assertEquals(300, sent.getWidth());
    }

    /** decodeToThumbnail fits a long side of 2000 to 720 before sending. */
    @Test
    public void largeImageIsSentAsThumbnail() throws Exception {
        detect("thumbnail", 2000);
        assertEquals(720, sent.getWidth());
        assertEquals(720, sent.getHeight());
    }
}
