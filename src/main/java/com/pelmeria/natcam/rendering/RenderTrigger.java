package com.pelmeria.natcam.rendering;

/**
 * Links the thread that produces frames to the thread of a {@link GLRenderContext}: each
 * {@link #trigger()} lets the render loop render once more. Triggers that arrive before the
 * render loop wakes are coalesced into one render.
 */
public class RenderTrigger {

    private final Object fence = new Object();
    /** Guarded by fence; set by trigger, cleared when the render loop takes it. */
    private boolean pending;

    public RenderTrigger () { }

    /**
     * Asks for one more render. Safe to call from any thread; it never blocks on rendering.
     */
    public void trigger () {
        synchronized (fence) {
            pending = true;
            fence.notifyAll();
        }
    }

    /**
     * Blocks until the trigger fires, then consumes it. Returns false, with the thread's interrupt
     * flag set again, if the waiting thread is interrupted; the render loop then ends.
     */
    boolean await () {
        synchronized (fence) {
            try {
                while (!pending)
                    fence.wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
            pending = false;
            return true;
        }
    }
}
