package com.weldatix.examples;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.pelmeria.natcam.DeviceCamera;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import standin.camera.Camera2StandIn;
import standin.natcam.LibNatCam;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Example: the camera plug-in run as the game engine runs it, with Robolectric as Android, the
 * camera stand-in as the device and the libNatCam stand-in as the native renderer, which prints
 * each native call ("libNatCam: ...") with the sizes, rotations and mirror flags NatCam computed.
 * Run it with:
 * <pre>mvn -q test -Dtest=CameraExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LibNatCam.class, Camera2StandIn.Device.class, Camera2StandIn.Session.class, Camera2StandIn.Reader.class, Camera2StandIn.Frame.class})
public class CameraExample {

    @Test
    public void run () throws Exception {
        // The engine's part: its activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // The device's part: the camera permission granted, a back and a front camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(LENS_FACING_BACK, true, 4.25f, new SizeF(5.6f, 4.2f), new Rect(0, 0, 4032, 3024),
            new int[] { CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE },
            4032, 3024, 3264, 2448, 1920, 1080, 1280, 720, 640, 480));
        shadowOf(manager).addCamera("1", camera(LENS_FACING_FRONT, false, 2.2f, new SizeF(3.6f, 2.7f), new Rect(0, 0, 2592, 1944),
            new int[] { CONTROL_AF_MODE_OFF }, 2592, 1944, 1280, 720, 640, 480));

        // The engine's part: create NatCam, let its render thread run once (that makes NatCam's
        // render context), and tell NatCam the screen's orientation (1, portrait) as the engine
        // does through JNI.
        NatCam natCam = new NatCam();
        RenderDispatch.Update();
        Method onOrient = NatCam.class.getDeclaredMethod("onOrient", int.class);
        onOrient.setAccessible(true);
        onOrient.invoke(natCam, 1);
        System.out.println("cameras: " + natCam.cameraCount() + ", camera permission: " + natCam.hasPermissions());

        DeviceCamera camera = new DeviceCamera(0);
        System.out.println("camera 0: front-facing " + camera.isFrontFacing() + ", preview " + Arrays.toString(camera.getPreviewResolution())
            + ", photo " + Arrays.toString(camera.getPhotoResolution()) + ", " + camera.getFramerate() + " fps");
        natCam.startPreview(camera);
        // Android's main looper runs: the camera opens and its capture session is configured.
        shadowOf(getMainLooper()).idle();
        for (int frame = 1; frame <= 3; frame++) {
            engineFrame();
            LibNatCam.await("UploadFrame", frame);
        }
        // The still capture is delivered at once, before the next preview frame.
        natCam.capturePhoto();
        shadowOf(getMainLooper()).idle();
        LibNatCam.await("UploadPhoto", 1);
        natCam.stopPreview();
        LibNatCam.await("ReleaseRS", 1);
        engineFrame();
        LibNatCam.await("ReleaseGL", 1);
    }

    /** One frame of the engine: time passes on the main thread, then its render thread's Update. */
    private static void engineFrame () {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Camera2StandIn.Session.FRAME_MS));
        RenderDispatch.Update();
    }

    private static CameraCharacteristics camera (int facing, boolean flash, float focalLength, SizeF sensor, Rect activeArray, int[] afModes, int... yuvSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(LENS_FACING, facing);
        shadow.set(FLASH_INFO_AVAILABLE, flash);
        shadow.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { focalLength });
        shadow.set(SENSOR_INFO_PHYSICAL_SIZE, sensor);
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        shadow.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CONTROL_AF_AVAILABLE_MODES, afModes);
        shadow.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(15, 30), new Range<>(30, 30) });
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int i = 0; i < yuvSizes.length; i += 2)
            map.addOutputSize(0x23, new Size(yuvSizes[i], yuvSizes[i + 1])); // 0x23: YUV_420_888
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }
}
