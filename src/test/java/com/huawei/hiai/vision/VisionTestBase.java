package com.huawei.hiai.vision;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the library to the stand-in service as an app would: the stand-in's binder is registered
 * for the service's component, VisionBase.init binds it, and detectors run on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VisionTestBase {
    protected Application app;
    protected HwVisionService service;
    protected boolean connected;
    protected boolean disconnected;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        service = HwVisionService.install(app, newService());
        VisionBase.init(app, new ConnectionCallback() {
            @Override
            public void onServiceConnect() {
                connected = true;
            }

            @Override
            public void onServiceDisconnect() {
                disconnected = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected);
    }

    /** The stand-in to register; a test may return one that records what it is sent. */
    protected HwVisionService newService() {
        return new HwVisionService();
    }

    @After
    public void disconnect() {
        VisionBase.destroy();
    }

    /** Runs the call on a worker thread, as detectors require, and returns its result. */
    protected static <T> T onWorker(final Callable<T> call) throws Exception {
        final AtomicReference<Object> out = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    out.set(call.call());
                } catch (Throwable t) {
                    out.set(t);
                }
            }
        });
        worker.start();
        worker.join();
        if (out.get() instanceof Exception) {
            throw (Exception) out.get();
        }
        if (out.get() instanceof Error) {
            throw (Error) out.get();
        }
        @SuppressWarnings("unchecked")
        T result = (T) out.get();
        return result;
    }

    /** A white bitmap with each given rectangle filled black. */
    protected static Bitmap drawing(int width, int height, Rect... darkRects) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (Rect r : darkRects) {
            int[] row = new int[r.width()];
            Arrays.fill(row, Color.BLACK);
            for (int y = r.top; y < r.bottom; y++) {
                bitmap.setPixels(row, 0, r.width(), r.left, y, r.width(), 1);
            }
        }
        return bitmap;
    }
}
