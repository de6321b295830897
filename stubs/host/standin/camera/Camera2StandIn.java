package standin.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the camera hardware. Robolectric's camera2 shadows are the device (a test or
 * example adds its cameras with ShadowCameraManager.addCamera, their characteristics made with
 * ShadowCameraCharacteristics and StreamConfigurationMapBuilder); these four shadows, which extend
 * Robolectric's, fill only what those lack:
 * <ul>
 * <li>{@link Device}: a request template carries the device's defaults (AF mode continuous-picture
 * where the camera lists it, else off; AE mode on; flash off), and createCaptureSession with a
 * null handler uses the calling thread's looper, as Android does.</li>
 * <li>{@link Session}: the session's handler is the device's clock. A repeating request delivers a
 * frame to each of its target surfaces every {@link Session#FRAME_MS} ms, a single capture one
 * frame at once; each then completes its CaptureCallback. stopRepeating and close stop the frames,
 * and so does closing the session's device.
 * A frame is delivered by drawing on the surface, which makes Robolectric's ImageReader post its
 * listener.</li>
 * <li>{@link Reader}: a closed ImageReader hands out no more images, as Android's does.</li>
 * <li>{@link Frame}: an image's planes are a black YUV 4:2:0 frame of the reader's size (Y full
 * size, U and V at half size each way).</li>
 * </ul>
 * Register all four with {@code @Config(shadows = {...})}. Under Robolectric's paused looper the
 * main looper is idled to let time pass: {@code shadowOf(getMainLooper()).idleFor(...)}.
 */
public final class Camera2StandIn {

    private Camera2StandIn () { }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @RealObject private CameraDeviceImpl device;

        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest (int templateType) {
            CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
            CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            int afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
            if (afModes != null)
                for (int mode : afModes)
                    if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        afMode = mode;
            builder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            return builder;
        }

        @Implementation
        @Override
        protected void createCaptureSession (List<Surface> outputs, final CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            checkIfCameraClosedOrInError();
            final CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
            ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
            ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
            Session shadow = Shadow.extract(session);
            shadow.handler = handlerOrLooper(handler);
            shadow.handler.post(new Runnable() {
                @Override
                public void run () { callback.onConfigured(session); }
            });
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /** The time between two frames of a repeating request (30 frames a second). */
        public static final long FRAME_MS = 33;

        @RealObject private CameraCaptureSessionImpl session;
        private Handler handler;
        private CaptureRequest repeating;
        private CameraCaptureSession.CaptureCallback repeatingCallback;
        private Handler repeatingHandler;
        private boolean closed;
        private final Runnable frame = new Runnable() {
            @Override
            public void run () {
                synchronized (Session.this) {
                    if (repeating == null)
                        return;
                    deliver(repeating, repeatingCallback, repeatingHandler);
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        };

        @Implementation
        @Override
        protected synchronized int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating = request;
            repeatingCallback = callback;
            repeatingHandler = callback == null ? null : handlerOrLooper(handler);
            this.handler.removeCallbacks(frame);
            this.handler.postDelayed(frame, FRAME_MS);
            return 1;
        }

        @Implementation
        @Override
        protected int capture (final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            final Handler callbackHandler = callback == null ? null : handlerOrLooper(handler);
            this.handler.post(new Runnable() {
                @Override
                public void run () {
                    synchronized (Session.this) { deliver(request, callback, callbackHandler); }
                }
            });
            return 1;
        }

        @Implementation
        protected synchronized void stopRepeating () {
            repeating = null;
            handler.removeCallbacks(frame);
        }

        @Implementation
        @Override
        protected void close () {
            synchronized (this) {
                closed = true;
                stopRepeating();
            }
            super.close();
        }

        private void deliver (final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler callbackHandler) {
            if (closed || ReflectionHelpers.<Boolean>getField(Shadow.extract(session.getDevice()), "closed"))
                return;
            for (Surface surface : request.getTargets())
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            if (callback != null)
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run () { callback.onCaptureCompleted(session, request, ShadowTotalCaptureResult.newTotalCaptureResult()); }
                });
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;

        @Implementation
        @Override
        protected void close () {
            super.close();
            ReflectionHelpers.setField(ImageReader.class, reader, "mIsReaderValid", false);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected synchronized Object nativeCreatePlanes (int numPlanes, int hardwareBufferFormat, long usage) throws ClassNotFoundException {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 3);
            int width = image.getWidth();
            int height = image.getHeight();
            for (int i = 0; i < 3; i++) {
                int rowStride = i == 0 ? width : width / 2;
                int rows = i == 0 ? height : height / 2;
                // Black: luma 0, chroma at its middle value 128.
                byte[] samples = new byte[rowStride * rows];
                if (i > 0)
                    Arrays.fill(samples, (byte)128);
                ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length).put(samples);
                buffer.rewind();
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, buffer)));
            }
            return planes;
        }
    }

    /** The given handler, else one on the calling thread's looper, as camera2 does. */
    static Handler handlerOrLooper (Handler handler) {
        if (handler != null)
            return handler;
        if (Looper.myLooper() == null)
            throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        return new Handler(Looper.myLooper());
    }
}
