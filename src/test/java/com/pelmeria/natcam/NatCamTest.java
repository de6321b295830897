/*
 * Runs the camera plug-in NatCam and its DeviceCamera under Robolectric. Two cameras are
 * registered with the shadow CameraManager, and the libNatCam native calls are recorded by the
 * LibNatCam shadow. Before each test, device() clears the recorded calls, builds an activity,
 * publishes it as UnityPlayer.currentActivity, grants camera permission and adds camera "0" facing
 * back and camera "1" facing front. A test then creates NatCam through natCam, which runs
 * RenderDispatch.Update before the first orientation. It starts a preview, delivers frames by
 * idling the main looper and then NatCam's data thread, and reads the native arguments with
 * LibNatCam.await and calls. stop has to run last, so that both release calls are seen.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.pelmeria.natcam.rendering.RenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.camera.Camera2StandIn;
import standin.natcam.LibNatCam;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera plug-in as the engine runs it, on the camera and libNatCam stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibNatCam.class, Camera2StandIn.Device.class, Camera2StandIn.Session.class, Camera2StandIn.Reader.class, Camera2StandIn.Frame.class})
public class NatCamTest {
    private Activity activity;

    @Before
    public void device() {
        // The recorded calls are cleared so that the counts passed to await start from zero in
        // every test.
        LibNatCam.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The back camera has focal lengths 3.5 and 7, a 7 x 4.04 sensor, AE of ±12 steps at 1/6
        // EV, a zoom of 8 and a 4000 x 3000 active array. Its fps ranges are 15-15, 30-30 and
        // 7-60, and the trailing ints are width-height pairs. cameraFacts and
        // controlsWhilePreviewing derive their expected values from these numbers.
        camera("0", LENS_FACING_BACK, true, 3.5f, new SizeF(7, 4.0414519f), 12, 6, 8, new Rect(0, 0, 4000, 3000), 1,
            new int[] { 0, 1, 4 }, new int[] { 15, 15, 15, 30, 30, 30, 7, 60 },
            1920, 1080, 4032, 3024, 3264, 2448, 1280, 960, 1280, 720, 640, 480, 176, 144);
        camera("1", LENS_FACING_FRONT, false, 2.2f, new SizeF(3.6f, 2.7f), 9, 3, 4, new Rect(0, 0, 2592, 1944), 0,
            new int[] { 0 }, new int[] { 15, 15, 24, 24 }, 2592, 1944, 1920, 1080, 1280, 720, 640, 480);
    }

    private void camera(String id, int facing, boolean flash, float focal, SizeF sensor, int aeSteps, int stepsPerEv, float zoom,
                        Rect array, int afRegions, int[] afModes, int[] fps, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(LENS_FACING, facing);
        s.set(FLASH_INFO_AVAILABLE, flash);
        s.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { focal, focal * 2 });
        s.set(SENSOR_INFO_PHYSICAL_SIZE, sensor);
        s.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-aeSteps, aeSteps));
        s.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, stepsPerEv));
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, array);
        s.set(CONTROL_MAX_REGIONS_AF, afRegions);
        s.set(CONTROL_AF_AVAILABLE_MODES, afModes);
        // fps is flattened as min, max pairs, so it holds half as many ranges as values.
        Range<Integer>[] ranges = new Range[fps.length / 2];
        for (int i = 0; i < ranges.length; i++)
            ranges[i] = new Range<>(fps[2 * i], fps[2 * i + 1]);
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < sizes.length; i += 2)
            map.addOutputSize(0x23, new Size(sizes[i], sizes[i + 1]));
        s.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager)activity.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    /** A NatCam whose render context the engine's render thread has made, oriented as given. */
    private static NatCam natCam(int orientation) {
        NatCam natCam = new NatCam();
        // Update runs the render-thread work that the constructor queued, so the render context
        // exists before any frame or orientation arrives.
        RenderDispatch.Update();
        orient(natCam, orientation);
        return natCam;
    }

    private static void orient(NatCam natCam, int orientation) {
        // onOrient is not public, so it is called through reflection with an int parameter.
        ReflectionHelpers.callInstanceMethod(natCam, "onOrient", ClassParameter.from(int.class, orientation));
    }

    private static void start(NatCam natCam, DeviceCamera camera) {
        natCam.startPreview(camera);
        // Idling the main looper lets the camera open and the session start before the test goes
        // on.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets one frame arrive and NatCam's preview thread take it. */
    private static void frame(NatCam natCam) {
        // Advancing the main looper by one frame period lets the session deliver a frame. Idling
        // the data thread's looper then lets NatCam process it before the test reads the native
        // calls.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Camera2StandIn.Session.FRAME_MS));
        shadowOf(ReflectionHelpers.<HandlerThread>getField(natCam, "dataThread").getLooper()).idle();
    }

    private static void stop(NatCam natCam) throws InterruptedException {
        natCam.stopPreview();
        // Update runs the release work queued on the render thread, and the two awaits wait for
        // ReleaseRS and ReleaseGL to be called once each.
        RenderDispatch.Update();
        LibNatCam.await("ReleaseRS", 1);
        LibNatCam.await("ReleaseGL", 1);
    }

    private static CaptureRequest.Builder preview(DeviceCamera camera) {
        // The preview request builder is read through reflection so the tests can inspect the
        // values the controls write into it.
        return ReflectionHelpers.getField(camera, "previewBuilder");
    }

    @Test
    public void countsCamerasAndChecksPermission() {
        NatCam natCam = natCam(1);
        // The count of 2 matches the two cameras registered in device().
        assertEquals(2, natCam.cameraCount());
        assertTrue(natCam.hasPermissions());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(natCam.hasPermissions());
        // An app targeting API 22 asks PermissionChecker, which also reads the camera app op.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.targetSdkVersion = 22;
        assertFalse(natCam.hasPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(natCam.hasPermissions());
        // Even with the permission granted, an ignored camera app op makes hasPermissions false at
        // target API 22.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(natCam.hasPermissions());
    }

    @Test
    public void cameraFacts() {
        DeviceCamera back = new DeviceCamera(0);
        DeviceCamera front = new DeviceCamera(1);
        assertFalse(back.isFrontFacing());
        assertTrue(front.isFrontFacing());
        assertTrue(back.isFlashSupported() && back.isTorchSupported());
        assertFalse(front.isFlashSupported() || front.isTorchSupported());
        // The FOV is 2 * atan(sensor / (2 * focal)). Horizontally that is 2 * atan(7 / 7) = 90
        // degrees; vertically it is 2 * atan(4.0414519 / 7) = 2 * atan(0.577) = 60 degrees.
        assertEquals(90, back.horizontalFOV(), 1e-3);
        assertEquals(60, back.verticalFOV(), 1e-3);
        // The bias in EV is the step count times the step. The back camera gives -12 / 6 = -2 and
        // the front gives 9 / 3 = 3.
        assertEquals(-2, back.minExposureBias(), 1e-6);
        assertEquals(3, front.maxExposureBias(), 1e-6);
        assertEquals(8, back.maxZoomRatio(), 0);
        // The defaults are 1280 x 720 for preview and 3264 x 2448 for photos on the back camera;
        // the larger 4032 x 3024 is not chosen.
        assertArrayEquals(new int[] { 1280, 720 }, back.getPreviewResolution());
        assertArrayEquals(new int[] { 3264, 2448 }, back.getPhotoResolution());
        assertArrayEquals(new int[] { 2592, 1944 }, front.getPhotoResolution());
        assertEquals(30, back.getFramerate(), 0);
        assertEquals(24, front.getFramerate(), 0);
    }

    @Test
    public void closestResolutionAndFramerate() {
        DeviceCamera camera = new DeviceCamera(0);
        camera.setPreviewResolution(640, 480);
        assertArrayEquals(new int[] { 640, 480 }, camera.getPreviewResolution());
        // The smallest area at least as wide and as high: not 1280x960, which is too low.
        camera.setPreviewResolution(1000, 1000);
        assertArrayEquals(new int[] { 1920, 1080 }, camera.getPreviewResolution());
        // None is big enough: the first listed, not the largest.
        camera.setPhotoResolution(5000, 100);
        assertArrayEquals(new int[] { 1920, 1080 }, camera.getPhotoResolution());
        // The expected values fit distances to each range's upper end. 10 is 5 away from 15, and
        // 50 is 10 away from 60 against 20 away from 30.
        camera.setFramerate(10);
        assertEquals(15, camera.getFramerate(), 0);
        camera.setFramerate(50);
        assertEquals(60, camera.getFramerate(), 0);
        // 45 is as near 30 as 60: the earlier range stays.
        camera.setFramerate(45);
        assertEquals(30, camera.getFramerate(), 0);
    }

    @Test
    public void previewReachesNativeAndStops() throws InterruptedException {
        NatCam natCam = natCam(1);
        start(natCam, new DeviceCamera(0));
        assertTrue(natCam.isRunning());
        for (int i = 0; i < 2; i++) {
            frame(natCam);
            // The arguments are the buffer size, width, height, an orientation code of 1 for
            // portrait, and a flag in slot 5 that is true only for the first frame. The upload
            // size is then 720 x 1280, with the sides swapped for portrait.
            Object[] convert = LibNatCam.await("ConvertFrameToRGBA", i + 1).get(i);
            assertEquals(Arrays.asList(1280 * 720, 1280, 720, 1), Arrays.asList(convert).subList(0, 4));
            assertEquals(i == 0, convert[5]);
            assertArrayEquals(new Object[] { 720, 1280 }, LibNatCam.await("UploadFrame", i + 1).get(i));
        }
        stop(natCam);
        assertFalse(natCam.isRunning());
    }

    @Test
    public void uploadSizePerOrientation() throws InterruptedException {
        NatCam natCam = natCam(0);
        start(natCam, new DeviceCamera(0));
        // Orientation 0..4: Unknown, Portrait, PortraitUpsideDown, LandscapeLeft, LandscapeRight.
        int[][] expected = { { 0, 1280, 720 }, { 1, 720, 1280 }, { 3, 720, 1280 }, { 2, 1280, 720 }, { 2, 1280, 720 } };
        for (int o = 0; o < expected.length; o++) {
            orient(natCam, o);
            frame(natCam);
            Object[] convert = LibNatCam.await("ConvertFrameToRGBA", o + 1).get(o);
            assertEquals(expected[o][0], convert[3]);
            // The slot-5 flag is true for every frame here, and each of those frames follows an
            // orient call.
            assertEquals(true, convert[5]);
            assertArrayEquals(new Object[] { expected[o][1], expected[o][2] }, LibNatCam.await("UploadFrame", o + 1).get(o));
        }
        stop(natCam);
    }

    @Test
    public void photoReachesNativeWithRotation() throws InterruptedException {
        NatCam natCam = natCam(3);
        start(natCam, new DeviceCamera(1));
        natCam.capturePhoto();
        shadowOf(getMainLooper()).idle();
        Object[] photo = LibNatCam.await("UploadPhoto", 1).get(0);
        // The front camera's 2592 x 1944 photo is uploaded with rotation code 2, and orientation 4
        // gives the same code.
        assertEquals(Arrays.asList(2592 * 1944, 2592, 1944, 2), Arrays.asList(photo).subList(0, 4));
        orient(natCam, 4);
        natCam.capturePhoto();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, LibNatCam.await("UploadPhoto", 2).get(1)[3]);
        stop(natCam);
    }

    /** A frame that waits on the preview thread while preview stops is dropped, and the thread goes on. */
    @Test
    public void frameQueuedAtStopIsDropped() throws InterruptedException {
        NatCam natCam = natCam(1);
        start(natCam, new DeviceCamera(0));
        HandlerThread dataThread = ReflectionHelpers.getField(natCam, "dataThread");
        Object stateFence = ReflectionHelpers.getField(natCam, "stateFence");
        // Holding stateFence makes the data thread block when it takes the frame. Stopping while
        // it is blocked means the thread, once it gets the lock, finds the preview stopped and
        // never converts the frame.
        synchronized (stateFence) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Camera2StandIn.Session.FRAME_MS));
            while (dataThread.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            natCam.stopPreview();
        }
        LibNatCam.await("ReleaseRS", 1);
        assertTrue(LibNatCam.calls("ConvertFrameToRGBA").isEmpty());
    }

    /** Cameras share one device: stopping one that lost it keeps the other's preview, and a restart closes the readers it replaces. */
    @Test
    public void sharedDeviceAndRestartedPreview() {
        // A one-element array lets the anonymous listener count frames.
        final int[] frames = new int[1];
        ImageReader.OnImageAvailableListener count = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable (ImageReader reader) {
                // Each image is closed right after it is acquired, so the reader's buffers stay
                // free for the next frame.
                reader.acquireLatestImage().close();
                frames[0]++;
            }
        };
        DeviceCamera back = new DeviceCamera(0);
        DeviceCamera front = new DeviceCamera(1);
        back.startPreview(count, null);
        shadowOf(getMainLooper()).idle();
        front.startPreview(count, null);
        shadowOf(getMainLooper()).idle();
        back.stopPreview();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Camera2StandIn.Session.FRAME_MS));
        // The back camera was stopped after the front one took the device, and exactly one frame
        // still arrives within a single frame period, so the front preview kept running.
        assertEquals(1, frames[0]);

        ImageReader replaced = ReflectionHelpers.getField(front, "previewImageReader");
        front.startPreview(count, null);
        shadowOf(getMainLooper()).idle();
        // mIsReaderValid is the ImageReader's own field; it is false once the reader has been
        // closed.
        assertFalse(ReflectionHelpers.<Boolean>getField(replaced, "mIsReaderValid"));
        front.stopPreview();
    }

    @Test
    public void controlsWhilePreviewing() throws InterruptedException {
        NatCam natCam = natCam(1);
        DeviceCamera camera = new DeviceCamera(0);
        start(natCam, camera);
        assertTrue(camera.getAutofocusEnabled());
        camera.setAutofocusEnabled(false);
        assertFalse(camera.getAutofocusEnabled());
        // Focusing pauses the preview until the camera completes the focus capture.
        camera.setFocusPoint(0.5f, 0.25f);
        CaptureRequest.Builder preview = preview(camera);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        frame(natCam);
        // Once the focus capture completes, the trigger is cleared from the preview request.
        assertNull(preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        // The point (0.5, 0.25) on the 4000 x 3000 array is at (2000, 750). A 300 x 300 box
        // centred there starts at (1850, 600), with a weight of 999.
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(1850, 600, 300, 300, 999) }, preview.get(CaptureRequest.CONTROL_AF_REGIONS));
        int frames = LibNatCam.calls("ConvertFrameToRGBA").size();
        frame(natCam);
        // After focusing, every frame reaches ConvertFrameToRGBA again.
        assertEquals(frames + 1, LibNatCam.calls("ConvertFrameToRGBA").size());

        assertTrue(camera.getAutoexposeEnabled());
        camera.setAutoexposeEnabled(false);
        assertFalse(camera.getAutoexposeEnabled());
        // Stops to steps of 1/6 EV and back.
        camera.setExposureBias(-2);
        // -2 EV at 6 steps per EV is -12 steps, and reading the bias back divides by 6.
        assertEquals(-12, (int)preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(-2, camera.getExposureBias(), 1e-6);
        assertEquals(0, camera.getFlashMode());
        camera.setFlashMode(1);
        assertEquals(1, camera.getFlashMode());
        camera.setFlashMode(2);
        assertEquals(2, camera.getFlashMode());
        assertFalse(camera.getTorchEnabled());
        camera.setTorchEnabled(true);
        assertTrue(camera.getTorchEnabled());
        camera.setTorchEnabled(false);
        assertFalse(camera.getTorchEnabled());
        // A centred crop of the 4000x3000 active array, truncated to whole pixels.
        assertEquals(1, camera.getZoomRatio(), 0);
        camera.setZoomRatio(2);
        // At zoom 2 the crop is 2000 x 1500, which is centred at (1000, 750). At zoom 3, 4000 / 3
        // truncates to 1333 and the left edge (4000 - 1333) / 2 truncates to 1333.
        assertEquals(new Rect(1000, 750, 3000, 2250), preview.get(CaptureRequest.SCALER_CROP_REGION));
        camera.setZoomRatio(3);
        assertEquals(new Rect(1333, 1000, 2666, 2000), preview.get(CaptureRequest.SCALER_CROP_REGION));
        // The ratio is read back from the crop width, 4000 / 1333 ≈ 3.0008, not from the 3 that
        // was set.
        assertEquals(4000f / 1333, camera.getZoomRatio(), 1e-6);
        stop(natCam);

        // Without a preview the torch runs a small 10 Hz preview of its own and lights at its first frame.
        camera.setTorchEnabled(true);
        shadowOf(getMainLooper()).idle();
        assertFalse(camera.getTorchEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Camera2StandIn.Session.FRAME_MS));
        assertTrue(camera.getTorchEnabled());
        // The torch's own preview uses 176 x 144, the smallest size listed for the back camera.
        assertArrayEquals(new int[] { 176, 144 }, camera.getPreviewResolution());
        camera.stopPreview();
    }
}
