/*
 * Passes a camera's preview and photo images to native code and a GL render loop. startPreview
 * gives the camera a listener and a background handler, so each preview image is converted
 * natively on that handler's thread. The render trigger is then fired so the GL context calls
 * onRender, which uploads the frame sized for the current rotation. The caller, data and render
 * threads share the camera, the first-frame flag and the orientation under stateFence. stopPreview
 * stops the camera, then queues native release on the data thread and GL release on the render
 * thread.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.rendering.GLRenderContext;
import com.pelmeria.natcam.rendering.RenderContextDelegate;
import com.pelmeria.natcam.rendering.RenderDispatch;
import com.pelmeria.natcam.rendering.RenderTrigger;

import java.nio.ByteBuffer;

public class NatCam implements RenderContextDelegate {

    static { System.loadLibrary("NatCam"); }

    /**
     * Non-null exactly while a preview runs; isRunning, onRender and both image callbacks test it
     * before acting.
     */
    private DeviceCamera activeCamera;
    /**
     * Guards activeCamera, firstFrame and orientation against the caller, the data thread and the
     * render thread.
     */
    private final Object stateFence = new Object();
    /**
     * Set by every start and orientation change, and cleared by the first preview image that reads
     * it, so native conversion sees first=true once per reset.
     */
    private boolean firstFrame;
    private Orientation orientation;

    private GLRenderContext previewRenderer;

    private final Handler dataHandler;
    private final HandlerThread dataThread = new HandlerThread("NatCam Preview Thread");

    private final RenderTrigger renderTrigger;

    public boolean isRunning () { synchronized (stateFence) { return activeCamera != null; }}

    public NatCam () {
        // The thread must be started before getLooper is called, otherwise there is no looper to
        // bind the handler to.
        this.dataThread.start();
        this.dataHandler = new Handler(dataThread.getLooper());
        this.renderTrigger = new RenderTrigger();
        // Building the context inside a render dispatch creates it on the render thread, at
        // 128x128 with this object as delegate, so onRender runs whenever renderTrigger fires.
        RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
            @Override
            public void invoke() {
                previewRenderer = new GLRenderContext(RenderDispatch.getContext(), 128, 128, renderTrigger);
                previewRenderer.start(NatCam.this);
            }
        });
    }

    public void startPreview (DeviceCamera camera) {
        // Restarting while running first tears down the old camera, releasing native and GL
        // resources before the new camera is stored.
        if (isRunning())
            stopPreview();
        synchronized (stateFence) {
            activeCamera = camera;
            firstFrame = true;
        }
        // Images arrive on dataHandler's thread, the same thread that later runs ReleaseRS.
        camera.startPreview(previewCallback, dataHandler);
    }

    public void stopPreview () {
        activeCamera.stopPreview();
        // Posting rather than calling directly queues the release behind any preview images
        // already waiting on the data thread.
        dataHandler.post(new Runnable() {
            @Override
            public void run() { ReleaseRS(); }
        });
        synchronized (stateFence) {
            activeCamera = null;
        }
        // GL release has to run on the render thread, hence the dispatch.
        RenderDispatch.Dispatch(new RenderDispatch.RenderDelegate() {
            @Override
            public void invoke() { ReleaseGL(); }
        });
    }

    public void capturePhoto () {
        activeCamera.capturePhoto(photoCallback, dataHandler);
    }

    @Override
    public void onStart() { }
    @Override
    public void onRender() {
        int width;
        int height;
        boolean rotated;
        synchronized (stateFence) {
            if (activeCamera == null)
                return;
            // An odd quarter-turn count means 90 or 270 degrees, so the axes swap: 1920x1080 in
            // Portrait (rotation 1) uploads as 1080 wide by 1920 high.
            rotated = orientation.previewRotation(activeCamera.isFrontFacing()) % 2 == 1;
            int[] resolution = activeCamera.getPreviewResolution();
            width = resolution[rotated ? 1 : 0];
            height = resolution[rotated ? 0 : 1];
        }
        // The upload runs after the lock is released, so the preview thread is not held up by it.
        UploadFrame(width, height);
    }
    @Override
    public void onStop () { ReleaseGL(); }

    /**
     * Get the number of cameras on the device
     **/
    public int cameraCount () {
        CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        int count = 0;
        // A camera access failure is logged and reported as zero cameras.
        try { count = manager.getCameraIdList().length; } catch (CameraAccessException ex) { Log.e("Unity", "NatCam Error: Cannot determine number of cameras on device", ex); }
        return count;
    }

    /**
     * Check if the app has permissions for using the camera
     * Note that this only works on Android M+
     **/
    public boolean hasPermissions () {
        PackageInfo info;
        // If the package lookup fails, no permission is reported.
        try { info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0); } catch (PackageManager.NameNotFoundException ex) { Log.e("Unity", "NatCam Error: Unable to check for camera permission", ex); return false; }
        int sdk = info.applicationInfo.targetSdkVersion;
        // Below API 23 permissions are granted at install, so true is returned; apps targeting 23+
        // use the runtime check, while older targets use PermissionChecker, which also sees a
        // legacy app's permission revoked through app ops.
        return Build.VERSION.SDK_INT >= 23 ?
               sdk >= 23 ? UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED :
                           PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED :
               true;
    }

    private static final native void UploadFrame (int width, int height);
    private static final native void ConvertFrameToRGBA (ByteBuffer plane0, int width, int height, int rotation, boolean mirror, boolean first, long timestamp);
    private static final native void UploadPhoto (ByteBuffer frame, int width, int height, int rotation, boolean mirror);
    private static final native void ReleaseGL ();
    private static final native void ReleaseRS ();

    private void onOrient (int orientation) {
        synchronized (stateFence) {
            // Unrecognized codes become Unknown (rotation 0); resetting firstFrame makes the next
            // preview image count as a first frame for the new rotation.
            this.orientation = Orientation.fromInt(orientation);
            this.firstFrame = true;
        }
    }

    private final ImageReader.OnImageAvailableListener previewCallback = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images and may return null, which is skipped.
            Image image = reader.acquireLatestImage();
            if (image != null) {
                ByteBuffer plane0 = image.getPlanes()[0].getBuffer();
                boolean firstFrame;
                int rotation;
                boolean mirror;
                // firstFrame is consumed here, so exactly one frame after a reset sees true. A frame
                // queued before stopPreview finds no camera, and is only closed.
                synchronized (stateFence) {
                    if (activeCamera == null) {
                        image.close();
                        return;
                    }
                    firstFrame = NatCam.this.firstFrame;
                    NatCam.this.firstFrame = false;
                    mirror = activeCamera.isFrontFacing();
                    rotation = orientation.previewRotation(mirror);
                }
                // Conversion runs on the data thread; renderTrigger then wakes the render thread,
                // which uploads the result.
                ConvertFrameToRGBA(plane0, image.getWidth(), image.getHeight(), rotation, !mirror, firstFrame, image.getTimestamp());
                renderTrigger.trigger();
                // Closing returns the image to the reader, whose pool is otherwise exhausted.
                image.close();
            }
        }
    };

    private final ImageReader.OnImageAvailableListener photoCallback = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // A null image is logged as a failed capture.
            Image image = reader.acquireLatestImage();
            if (image == null)
                Log.e("Unity", "NatCam Error: Failed to capture photo");
            else {
                int rotation;
                boolean mirror;
                synchronized (stateFence) {
                    // A photo arriving after stopPreview is closed without upload.
                    if (activeCamera == null) {
                        image.close();
                        return;
                    }
                    mirror = activeCamera.isFrontFacing();
                    rotation = orientation.photoRotation(mirror);
                }
                ByteBuffer plane0 = image.getPlanes()[0].getBuffer();
                UploadPhoto(plane0, image.getWidth(), image.getHeight(), rotation, !mirror);
                image.close();
            }
        }
    };
}
