package com.weldatix.examples;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.face.FaceDetector;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService;
import com.huawei.hiai.vision.visionkit.common.BoundingBox;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: finds the faces in a drawing through the vision library, as an app does, against the
 * stand-in vision service (which takes each patch of dark pixels for a face). Run with
 * {@code mvn -q test -Dtest=FaceDetectionExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionExample {
    @Test
    public void detectFaces() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();

        // The system's part: the vision service's component is answered by the stand-in.
        HwVisionService.install(app);

        // The app's part: connect, and let the main looper deliver onServiceConnect.
        VisionBase.init(app, new ConnectionCallback() {
            @Override
            public void onServiceConnect() {
                System.out.println("vision service connected");
            }

            @Override
            public void onServiceDisconnect() {
                System.out.println("vision service disconnected");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Detectors refuse the main thread, so detection runs on a worker.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Frame frame = new Frame();
                frame.setBitmap(drawTwoShapes());
                FaceDetector detector = new FaceDetector(app);
                List<Face> faces = detector.convertResult(detector.detect(frame, null));
                System.out.println((faces == null ? 0 : faces.size()) + " faces found");
                if (faces != null) {
                    for (Face face : faces) {
                        BoundingBox box = face.getFaceRect();
                        System.out.printf(Locale.ROOT,
                                "face %d: left %d, top %d, width %d, height %d, probability %.2f%n", face.getId(),
                                box.getLeft(), box.getTop(), box.getWidth(), box.getHeight(), face.getProbability());
                    }
                }
            }
        });
        worker.start();
        worker.join();

        VisionBase.destroy();
    }

    /** A 320x240 white picture: a dark rectangle (40,40)-(120,160) and a dark disc of radius 50 at (230,120). */
    private static Bitmap drawTwoShapes() {
        int width = 320;
        int height = 240;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean rectangle = x >= 40 && x < 120 && y >= 40 && y < 160;
                boolean disc = (x - 230) * (x - 230) + (y - 120) * (y - 120) < 50 * 50;
                pixels[y * width + x] = rectangle || disc ? Color.DKGRAY : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
