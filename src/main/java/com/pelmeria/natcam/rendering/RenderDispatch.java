package com.pelmeria.natcam.rendering;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs work on the engine's render thread, the thread that holds the engine's GL context.
 * <p>
 * The engine drives it: once per frame, from its render thread and with its GL context current,
 * the engine (or an example or test standing in for it) calls {@link #Update()}. Update captures
 * the current context ({@code EGL14.eglGetCurrentContext()}), which {@link #getContext()} then
 * returns, and runs the delegates queued by {@link #Dispatch(RenderDelegate)} since the last
 * Update, in the order they were queued. Until the engine first calls Update, queued delegates
 * wait and getContext returns null.
 * <p>
 * Dispatch may be called from any thread. A delegate dispatched while Update runs waits for the
 * next Update. If a delegate throws, the exception reaches the engine's caller and the delegates
 * queued after it run on the next Update.
 */
public final class RenderDispatch {

    /**
     * Work to run on the engine's render thread.
     */
    public interface RenderDelegate {
        void invoke ();
    }

    private static final ConcurrentLinkedQueue<RenderDelegate> delegates = new ConcurrentLinkedQueue<RenderDelegate>();
    private static volatile EGLContext context;

    private RenderDispatch () { }

    /**
     * Queues a delegate to run on the engine's render thread at the next {@link #Update()}.
     */
    public static void Dispatch (RenderDelegate delegate) {
        delegates.add(delegate);
    }

    /**
     * The engine's GL context, as captured by the latest {@link #Update()}; null before the first.
     */
    public static EGLContext getContext () {
        return context;
    }

    /**
     * Called by the engine once per frame from its render thread, with its GL context current.
     * Captures that context and runs the delegates queued so far.
     */
    public static void Update () {
        context = EGL14.eglGetCurrentContext();
        // Only the delegates queued before this point run now, so one that dispatches again cannot
        // keep this call from returning.
        for (int count = delegates.size(); count > 0; count--) {
            RenderDelegate delegate = delegates.poll();
            if (delegate == null)
                break;
            delegate.invoke();
        }
    }
}
