package com.pelmeria.natcam.rendering;

/**
 * Receives the life cycle of a {@link GLRenderContext}. Every call comes on the context's own
 * thread with its EGL context current.
 */
public interface RenderContextDelegate {

    /**
     * Called once, after the context is made current and before the first render.
     */
    void onStart ();

    /**
     * Called each time the context's {@link RenderTrigger} fires.
     */
    void onRender ();

    /**
     * Called once when the render loop ends, while the context is still current.
     */
    void onStop ();
}
