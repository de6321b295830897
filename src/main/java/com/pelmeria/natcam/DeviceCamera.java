package com.pelmeria.natcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps one camera2 camera chosen by its position in the camera ID list. Preview and photo share
 * one capture session, and at most one CameraDevice is open at a time across all instances,
 * guarded by cameraFence.
 */
public class DeviceCamera {

    // Camera
    private static final Object cameraFence = new Object();
    /**
     * Holds the delegate from the most recent openCamera. The static stateCallback reports to
     * whichever delegate was set last.
     */
    @SuppressLint("StaticFieldLeak")
    private static CameraAccessDelegate cameraAccessDelegate;
    @SuppressLint("StaticFieldLeak")
    private static CameraDevice cameraDevice;

    public final int index;
    private final String cameraId;
    private final CameraCharacteristics characteristics;
    private final StreamConfigurationMap configurationMap;
    private CameraCaptureSession captureSession;
    private ImageReader previewImageReader;
    private ImageReader photoImageReader;
    private CaptureRequest.Builder previewBuilder;
    private CaptureRequest.Builder photoBuilder;
    private Size previewSize;
    private Size photoSize;
    private Range<Integer> framerate;

    /**
     * Create a camera for the device.
     * @param index Index of camera.
     */
    public DeviceCamera (final int index) {
        this.index = index;
        final CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        CameraCharacteristics characteristics = null;
        StreamConfigurationMap configurationMap = null;
        try {
            // An index outside the camera ID list throws, and the catch-all below handles it.
            cameraId = manager.getCameraIdList()[index];
            characteristics = manager.getCameraCharacteristics(cameraId);
            configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        }
        catch (final Exception ex) {
            Log.e("Unity", "NatCam Error: Failed to inspect camera " + index, ex);
            this.cameraId = null;
            this.characteristics = null;
            this.configurationMap = null;
            return;
        }
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        this.configurationMap = configurationMap;
        // Defaults go through closestResolution, so the stored sizes are real output sizes, not
        // necessarily exactly 1280x720 or 2960x1440.
        setPreviewResolution(1280, 720);
        setPhotoResolution(2960, 1440);
        setFramerate(30f);
    }

    /**
     * Query whether the camera is front-facing.
     * @return True if the camera is front-facing.
     */
    public boolean isFrontFacing () {
        final int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Query whether the camera has a flash.
     * @return True if the camera has a flash.
     */
    public boolean isFlashSupported () {
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    /**
     * Query whether the camera has a torch.
     * @return True if the camera has a torch.
     */
    public boolean isTorchSupported () {
        return isFlashSupported();
    }

    /**
     * Get the camera's horizontal field of view in degrees.
     * @return Horizontal field of view in degrees.
     */
    public float horizontalFOV () {
        // Uses the first listed focal length. FOV = 2·atan(sensor size / (2·focal length)), for
        // example a 6.17 mm width at 4.0 mm gives about 75 degrees.
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        final SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final double angle = 2 * Math.atan(size.getWidth() / (focalLength * 2));
        return (float)Math.toDegrees(angle);
    }

    /**
     * Get the camera's vertical field of view in degrees.
     * @return Vertical field of view in degrees.
     */
    public float verticalFOV () {
        final float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        final SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final double angle = 2 * Math.atan(size.getHeight() / (focalLength * 2));
        return (float)Math.toDegrees(angle);
    }

    /**
     * Get the camera's minimum exposure bias value.
     * @return Minimum supported exposure bias in EV units.
     */
    public float minExposureBias () {
        final Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        final Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // The range is in compensation steps, so it is scaled by the step size. For example, -12
        // with a step of 1/6 gives -2.0 EV.
        return (float)(range.getLower() * step.doubleValue());
    }

    /**
     * Get the camera's maximum exposure bias value.
     * @return Maximum supported exposure bias in EV units.
     */
    public float maxExposureBias () {
        final Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        final Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return (float)(range.getUpper() * step.doubleValue());
    }

    /**
     * Get the camera's maximum zoom ratio.
     * @return Maximum zoom ratio.
     */
    public float maxZoomRatio () {
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    /**
     * Get the preview resolution for the camera.
     * @return Preview resolution.
     */
    public int[] getPreviewResolution () {
        return new int[] { previewSize.getWidth(), previewSize.getHeight() };
    }

    /**
     * Set the preview resolution for the camera.
     * @param width Preview width.
     * @param height Preview height.
     */
    public void setPreviewResolution (final int width, final int height) {
        // Photo sizes are also drawn from the YUV_420_888 output list, because both readers use
        // that format.
        previewSize = closestResolution(configurationMap.getOutputSizes(ImageFormat.YUV_420_888), width, height);
        Log.d("Unity", "NatCam: Changed camera " + index + " preview resolution to " + previewSize.getWidth() + "x" + previewSize.getHeight());
    }

    /**
     * Get the photo resolution for the camera.
     * @return Photo resolution.
     */
    public int[] getPhotoResolution () {
        return new int[] { photoSize.getWidth(), photoSize.getHeight() };
    }

    /**
     * Set the photo resolution for the camera.
     * @param width Photo width.
     * @param height Photo height.
     */
    public void setPhotoResolution (final int width, final int height) {
        photoSize = closestResolution(configurationMap.getOutputSizes(ImageFormat.YUV_420_888), width, height);
        Log.d("Unity", "NatCam: Changed camera " + index + " photo resolution to " + photoSize.getWidth() + "x" + photoSize.getHeight());
    }

    /**
     * Get preview framerate in Hz.
     * @return Preview framerate in Hz.
     */
    public float getFramerate () {
        // Reports only the upper bound of the chosen AE target range.
        return framerate.getUpper();
    }

    /**
     * Set the preview framerate in Hz.
     * @param rate Preview framerate in Hz.
     */
    public void setFramerate (final float rate) {
        // Chooses the range whose upper bound is nearest the requested rate. On ties the earlier
        // range is kept, because the comparison is strict. For example, 30 against [15,30] and
        // [30,30] keeps [15,30].
        final Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        framerate = fpsRanges[0];
        for (int i = 1; i < fpsRanges.length; i++)
            if (Math.abs(rate - fpsRanges[i].getUpper()) < Math.abs(rate - framerate.getUpper()))
                framerate = fpsRanges[i];
        Log.d("Unity", "NatCam: Changed camera " + index + " framerate to " + framerate.getUpper());
    }

    /**
     * Check whether continuous autofocus is enabled.
     * @return True if continuous autofocus is enabled.
     */
    public boolean getAutofocusEnabled () {
        if (previewBuilder != null) {
            // An unset AF mode counts as enabled, and so does any mode other than OFF.
            final Integer afMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            return afMode == null || afMode != CameraMetadata.CONTROL_AF_MODE_OFF;
        }
        // Before preview has started, autofocus and auto-exposure report their enabled defaults.
        return true;
    }

    /**
     * Enable or disable continuous autofocus.
     * @param enable Whether to enable continuous autofocus.
     */
    public void setAutofocusEnabled (final boolean enable) {
        if (previewBuilder != null) {
            if (enable)
                previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            else previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            try {
                // A builder change affects frames only once it is re-issued as the repeating
                // request.
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            }
            catch (final CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Camera " + index + " failed to restart preview for focus enabled: " + enable, ex);
            }
        }
    }

    /**
     * Set a point of interest used for focus. This will disable continuous autofocus.
     * @param x Normalized X coordinate of point of interest.
     * @param y Normalized Y coordinate of point of interest.
     */
    public void setFocusPoint (final float x, final float y) {
        if (previewBuilder != null) {
            // Create focus callback
            final CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted (final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    if ("NATCAM_FOCUS".equals(request.getTag())) {
                        // The trigger is cleared before preview resumes, so the repeating request
                        // does not restart AF on every frame. The AF mode stays AUTO, so
                        // continuous autofocus remains off after a focus point is set.
                        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        try {
                            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                        }
                        catch (CameraAccessException ex) {
                            Log.e("Unity", "NatCam Error: Camera " + index + " failed to restart preview after focus event", ex);
                        }
                    }
                }
                @Override
                public void onCaptureFailed (final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.e("Unity", "NatCam Error: Camera " + index + " failed to focus with error: " + failure);
                    // A failed focus capture resumes preview as a completed one does.
                    onCaptureCompleted(session, request, null);
                }
            };
            // Create focus area
            final Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final float sensorX = x * sensorRect.width();
            final float sensorY = y * sensorRect.height();
            // The normalized point is scaled to the active array and a 300x300 box is placed
            // around it, for example 4000x3000 with (0.5, 0.5) gives the box at (1850, 1350). Only
            // the top and left edges are clamped at 0, and the weight of 999 is just below the
            // metering maximum of 1000.
            final MeteringRectangle focusAreaTouch = new MeteringRectangle((int)Math.max(sensorX - 150, 0), (int)Math.max(sensorY - 150, 0), 300, 300, 999);
            // Cancel ongoing focus operation
            try {
                // Stopping the repeating request keeps preview frames out of the cancel/start
                // sequence. Preview then stays stopped until the tagged start capture completes.
                // If stopping fails, the method returns before the builder is touched.
                captureSession.stopRepeating();
            } catch (CameraAccessException ex) {
                Log.e("Unity","NatCam Error: Camera " + index + " failed to stop preview for focus event", ex);
                return;
            }
            // Reset mode
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            try {
                captureSession.capture(previewBuilder.build(), focusCallback, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Camera " + index + " failed to reset control mode for focus event", ex);
                return;
            }
            // Continue
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >=1 )
                previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusAreaTouch});
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The tag marks the AF start capture, which is how the callback knows when to resume
            // preview. The tag stays on the builder afterwards.
            previewBuilder.setTag("NATCAM_FOCUS");
            try {
                captureSession.capture(previewBuilder.build(), focusCallback, null);
            } catch (CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Camera " + index + " failed to issue focus event", ex);
            }
        }
    }

    /**
     * Check whether auto-exposure is enabled.
     * @return True if auto-exposure is enabled.
     */
    public boolean getAutoexposeEnabled () {
        if (previewBuilder != null) {
            // Auto-exposure counts as enabled while AE lock is off or unset.
            final Boolean autoexpose = previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
            return autoexpose == null || !autoexpose;
        }
        return true;
    }

    /**
     * Enable or disable auto-exposure on the camera.
     * @param enable Whether to enable auto-exposure.
     */
    public void setAutoexposeEnabled (final boolean enable) {
        if (previewBuilder != null) {
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, !enable);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            }
            catch (final CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set auto-exposure on camera " + index, ex);
            }
        }
    }

    /**
     * Get the exposure compensation value in stops.
     * @return Exposure compensation value in stops.
     */
    public float getExposureBias () {
        if (previewBuilder != null) {
            final Integer exposureCompensation = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
            if (exposureCompensation != null) {
                // The builder stores compensation in steps, so it is converted back to stops here.
                final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
                return exposureCompensation * step;
            }
        }
        return 0;
    }

    /**
     * Set the exposure compensation value in stops.
     * @param stops Exposure compensation value in stops.
     */
    public void setExposureBias (final int stops) {
        if (previewBuilder != null) {
            final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // Stops are converted to step units, truncated toward zero and not clamped to the
            // supported range. For example, 1 stop with a step of 1/3 gives 3.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(stops / step));
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            }
            catch (final CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera " + index + " exposure bias", ex);
            }
        }
    }

    /**
     * Get the flash mode for photo captures.
     * @return Capture flash mode: 0 off, 1 on, 2 auto.
     */
    public int getFlashMode () {
        if (photoBuilder != null) {
            // AE_MODE_ON maps to 0 (off) because the flash is controlled through the AE mode. Any
            // unset or other mode reports 2 (auto).
            final Integer mode = photoBuilder.get(CaptureRequest.CONTROL_AE_MODE);
            if (mode != null)
                switch (mode) {
                    case CaptureRequest.CONTROL_AE_MODE_ON: return 0;
                    case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH: return 1;
                    case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH: return 2;
                }
        }
        return 2;
    }

    /**
     * Set the flash mode for photo captures.
     * @param mode Capture flash mode: 0 off, 1 on, 2 auto.
     */
    public void setFlashMode (final int mode) {
        if (photoBuilder != null) {
            // Values other than 0, 1 or 2 are ignored. The mode applies to the next photo capture
            // only, and a call made before preview starts is lost when startPreview builds new
            // builders.
            switch (mode) {
                case 0: photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); break;
                case 1: photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH); break;
                case 2: photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH); break;
            }
        }
    }

    /**
     * Check whether camera torch is enabled.
     * @return True if torch is enabled.
     */
    public boolean getTorchEnabled () {
        return previewBuilder != null && previewBuilder.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_TORCH;
    }

    /**
     * Enable or disable torch.
     * @param enable Whether to enable flash torch.
     */
    public void setTorchEnabled (final boolean enable) {
        // The torch can only be set once a session is configured. This listener switches it on at
        // the first delivered frame, and only once.
        final ImageReader.OnImageAvailableListener dummy = new ImageReader.OnImageAvailableListener() {
            private boolean firstFrame = false;
            @Override
            public void onImageAvailable (final ImageReader imageReader) {
                if (!firstFrame) {
                    firstFrame = true;
                    previewBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                    try {
                        captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                    }
                    catch (final CameraAccessException ex) {
                        Log.e("Unity", "NatCam Error: Failed to enable torch on camera " + index, ex);
                    }
                }
            }
        };
        // There are no braces on the outer if, so the inner if/else is its whole body. The braces
        // around the inner else block make the final "else if" belong to the outer "if (enable)".
        if (enable) // Check if we have a running preview
            if (previewBuilder == null) {
                // With no preview running, the torch needs a minimal 128x128, 10 Hz session. These
                // calls overwrite the stored preview size and framerate, so a later startPreview
                // uses them unless they are set again.
                setPreviewResolution(128, 128);
                setFramerate(10);
                startPreview(dummy, null);
            }
            else {
                previewBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                }
                catch (final CameraAccessException ex) {
                    Log.e("Unity", "NatCam Error: Failed to enable torch on camera " + index, ex);
                }
            }
        else if (previewBuilder != null) {
            previewBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            }
            catch (final CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to disable torch on camera " + index, ex);
            }
        }
    }

    /**
     * Get the camera's zoom ratio.
     * @return Zoom ratio.
     */
    public float getZoomRatio () {
        // Zoom is the active array width divided by the crop width, for example 4000 / 2000 = 2.0.
        // With no crop set, it reports 1.
        if (previewBuilder != null) {
            final Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final Rect previewRect = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (previewRect != null)
                return (float)sensorRect.width() / previewRect.width();
        }
        return 1;
    }

    /**
     * Set the camera's zoom ratio.
     * @param zoom Zoom ratio.
     */
    public void setZoomRatio (float zoom) {
        if (previewBuilder != null) {
            final Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Builds a centred crop. For example, a 4000x3000 array at zoom 2 gives Rect(1000,
            // 750, 3000, 2250).
            final float cropWidth = sensorRect.width() / zoom;
            final float cropHeight = sensorRect.height() / zoom;
            final float cropOriginX = (sensorRect.width() - cropWidth) / 2;
            final float cropOriginY = (sensorRect.height() - cropHeight) / 2;
            final Rect cropRect = new Rect((int)cropOriginX, (int)cropOriginY, (int)(cropOriginX + cropWidth), (int)(cropOriginY + cropHeight));
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
            }
            catch (final CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to set camera " + index + " zoom", ex);
            }
        }
    }

    /**
     * Start preview output for the camera.
     * @param callback Callback to issue for each frame.
     * @param handler Thread that callback runs on.
     */
    @SuppressWarnings("ConstantConditions")
    public void startPreview (final ImageReader.OnImageAvailableListener callback, final Handler handler) {
        final DeviceCamera camera = this;
        // Only one device is held across all instances. Opening this camera closes whichever
        // device is currently open, including one opened by another DeviceCamera.
        openCamera(cameraId, new CameraAccessDelegate() {
            @Override
            public void onOpen (final CameraDevice cameraDevice) {
                try {
                    // Reader sizes are fixed here, so resolution changes take effect only on the
                    // next startPreview. Preview gets two buffers and photo gets one.
                    final ImageReader previewImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                    final ImageReader photoImageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.YUV_420_888, 1);
                    final CaptureRequest.Builder previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    final CaptureRequest.Builder photoBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    previewBuilder.addTarget(previewImageReader.getSurface());
                    photoBuilder.addTarget(photoImageReader.getSurface());
                    // Both surfaces are in one session, so capturePhoto can issue a still capture
                    // without reconfiguring the session.
                    cameraDevice.createCaptureSession(Arrays.asList(new Surface[] { previewImageReader.getSurface(), photoImageReader.getSurface() }), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured (final CameraCaptureSession cameraCaptureSession) {
                            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            // The framerate range is applied to the preview builder only.
                            previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                            previewImageReader.setOnImageAvailableListener(callback, handler);
                            try {
                                cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                                // Fields are assigned only after the repeating request succeeds.
                                // Until then, every setter that checks previewBuilder is a no-op,
                                // and its value is not carried into the new builders. A preview
                                // started again closes the session and readers it replaces.
                                if (camera.captureSession != null) {
                                    camera.captureSession.close();
                                    camera.previewImageReader.close();
                                    camera.photoImageReader.close();
                                }
                                camera.captureSession = cameraCaptureSession;
                                camera.previewImageReader = previewImageReader;
                                camera.photoImageReader = photoImageReader;
                                camera.previewBuilder = previewBuilder;
                                camera.photoBuilder = photoBuilder;
                                Log.d("Unity", "NatCam: Camera " + index + " started preview");
                            } catch (final CameraAccessException ex) {
                                Log.e("Unity", "NatCam Error: Failed to start preview", ex);
                            }
                        }
                        @Override
                        public void onConfigureFailed (final CameraCaptureSession cameraCaptureSession) {
                            Log.e("Unity", "NatCam Error: Failed to configure capture session to start preview");
                            previewImageReader.close();
                            photoImageReader.close();
                        }
                    }, null);
                }
                catch (final CameraAccessException ex) {
                    Log.e("Unity", "NatCam Error: Failed to start preview", ex);
                }
            }
        });
    }

    /**
     * Stop preview output for the camera and release the camera.
     */
    public void stopPreview () {
        // Requires a started preview, because every field released here is dereferenced. Order
        // matters: stop the stream, close the session and readers, then release the device, but
        // only while it is this session's: another camera that opened since holds it now.
        final CameraDevice device = captureSession.getDevice();
        try {
            captureSession.stopRepeating();
        }
        catch (final CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to pause preview", ex);
        }
        captureSession.close();
        captureSession = null;
        previewImageReader.close();
        photoImageReader.close();
        photoImageReader = null;
        previewImageReader = null;
        photoBuilder = null;
        previewBuilder = null;
        synchronized (cameraFence) {
            if (cameraDevice == device)
                closeCamera();
        }
        Log.d("Unity", "NatCam: Stopped preview");
    }

    /**
     * Capture a photo from the running camera.
     * @param callback Callback to issue for the captured frame.
     * @param handler Thread that callback runs on.
     */
    public void capturePhoto (final ImageReader.OnImageAvailableListener callback, final Handler handler) {
        if (captureSession == null)
            Log.e("Unity", "NatCam Error: Cannot capture photo from camera that is not running");
        else try {
            // The listener is replaced on each call. The photo reader holds one image, so the
            // callback must close it before another capture can deliver.
            photoImageReader.setOnImageAvailableListener(callback, handler);
            captureSession.capture(photoBuilder.build(), null, null);
        }
        catch (final CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Failed to capture photo", ex);
        }
    }

    // Open (acquire) the camera with the specified ID
    @SuppressWarnings("MissingPermission")
    private static void openCamera (final String cameraId, final CameraAccessDelegate delegate) {
        // The lock is reentrant, so the nested closeCamera call does not deadlock. The delegate is
        // set before the old device is closed, so the next onOpened reports to the new caller.
        synchronized (cameraFence) {
            // Set delegate
            cameraAccessDelegate = delegate;
            // Close if needed
            if (cameraDevice != null)
                closeCamera();
            // Acquire camera
            try {
                final CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
                // With a null handler, the state callbacks arrive on the calling thread's looper.
                manager.openCamera(cameraId, stateCallback, null);
            }
            catch (final CameraAccessException ex) {
                Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId, ex);
            }
            catch (final SecurityException ex) {
                Log.e("Unity", "NatCam Error: Failed to acquire camera " + cameraId + " due to permissions error", ex);
            }
        }
    }
    // Close (release) any open camera device
    private static void closeCamera () {
        synchronized (cameraFence) {
            if (cameraDevice != null)
                cameraDevice.close();
            cameraDevice = null;
        }
    }

    // Get the smallest resolution at least as large as the desired width and height, or the first one if none is
    private static Size closestResolution (final Size[] choices, final int width, final int height) {
        final List<Size> bigEnough = new ArrayList<>();
        for (final Size option : choices)
            if (option.getWidth() >= width && option.getHeight() >= height)
                bigEnough.add(option);
        return bigEnough.size() == 0 ? choices[0] : Collections.min(bigEnough, new Comparator<Size>() {
            @Override
            public int compare (final Size lhs, final Size rhs) {
                // Areas are multiplied as long so large sizes cannot overflow int before the sign
                // is taken.
                return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
            }
        });
    }

    // Camera state callback
    private static final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened (@NonNull final CameraDevice cameraDevice) {
            synchronized (cameraFence) {
                // The device is stored before the delegate runs, so closeCamera and stopPreview
                // can release it later.
                DeviceCamera.cameraDevice = cameraDevice; // Save the device!!
                // DO NOT CLOSE THE DEVICE
                cameraAccessDelegate.onOpen(cameraDevice);
            }
        }
        @Override
        public void onDisconnected (@NonNull final CameraDevice cameraDevice) {
            synchronized (cameraFence) {
                cameraDevice.close();
                DeviceCamera.cameraDevice = null;
            }
        }
        @Override
        public void onError (@NonNull final CameraDevice cameraDevice, final int error) {
            synchronized (cameraFence) {
                cameraDevice.close();
                DeviceCamera.cameraDevice = null;
                Log.e("Unity", "NatCam Error: Active camera encountered error:" + error);
            }
        }
    };

    /**
     * Receives the opened device from the shared stateCallback, inside the camera lock.
     */
    public interface CameraAccessDelegate {
        void onOpen (final CameraDevice cameraDevice);
    }
}
