package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

/**
 * An OpenGL ES 2 context of its own, shared with another context (the engine's), current on its
 * own thread with a pbuffer surface of the given size. {@link #start(RenderContextDelegate)}
 * starts that thread, which calls the delegate's onStart once, onRender each time the
 * {@link RenderTrigger} fires, and onStop when the loop ends, that is when the thread is
 * interrupted.
 * <p>
 * EGL failures are logged, not fatal: the loop still runs and calls the delegate.
 */
public class GLRenderContext {

    private final EGLContext sharedContext;
    private final int width;
    private final int height;
    private final RenderTrigger trigger;

    public GLRenderContext (EGLContext sharedContext, int width, int height, RenderTrigger trigger) {
        this.sharedContext = sharedContext;
        this.width = width;
        this.height = height;
        this.trigger = trigger;
    }

    /**
     * Starts the render thread. It is a daemon thread, so it does not keep a host process alive.
     */
    public void start (final RenderContextDelegate delegate) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() { render(delegate); }
        }, "NatCam Render Thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void render (RenderContextDelegate delegate) {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1))
            Log.e("Unity", "NatCam Error: Failed to initialize EGL display: " + EGL14.eglGetError());
        int[] configAttributes = {
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) || configCount[0] < 1)
            Log.e("Unity", "NatCam Error: Failed to choose EGL config: " + EGL14.eglGetError());
        // Android's EGL14 rejects a null share context, so an unknown one means no sharing.
        EGLContext share = sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT;
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        EGLContext context = EGL14.eglCreateContext(display, configs[0], share, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT)
            Log.e("Unity", "NatCam Error: Failed to create EGL context: " + EGL14.eglGetError());
        int[] surfaceAttributes = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE)
            Log.e("Unity", "NatCam Error: Failed to create EGL pbuffer surface: " + EGL14.eglGetError());
        if (!EGL14.eglMakeCurrent(display, surface, surface, context))
            Log.e("Unity", "NatCam Error: Failed to make EGL context current: " + EGL14.eglGetError());
        try {
            delegate.onStart();
            while (!Thread.currentThread().isInterrupted() && trigger.await()) {
                delegate.onRender();
                // Flushing makes this context's uploads visible to the shared engine context.
                GLES20.glFlush();
            }
        } finally {
            delegate.onStop();
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(display, surface);
            if (context != null && context != EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(display, context);
            // The display is shared with the engine, so it is not terminated here.
            EGL14.eglReleaseThread();
        }
    }
}
