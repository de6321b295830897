package standin.natcam;

import com.pelmeria.natcam.NatCam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the camera plug-in's native renderer libNatCam, which can't be had here. It is a
 * Robolectric shadow of NatCam's five native methods: registered with
 * {@code @Config(shadows = LibNatCam.class)}, it makes Robolectric instrument NatCam, so that
 * NatCam's {@code System.loadLibrary("NatCam")} does nothing and its native calls land here. Each
 * call converts, uploads and releases nothing: it is printed to System.out and kept in a call log
 * that tests read ({@link #calls}, {@link #await}, {@link #clear}), with its arguments (a frame buffer
 * as its size in bytes).
 */
@Implements(NatCam.class)
public class LibNatCam {

    private static final long WAIT_MS = 5000;
    /** Each call so far, in order: the method's name, then its arguments. */
    private static final List<Object[]> calls = new ArrayList<Object[]>();

    @Implementation
    protected static void ConvertFrameToRGBA (ByteBuffer plane0, int width, int height, int rotation, boolean mirror, boolean first, long timestamp) {
        log("ConvertFrameToRGBA(plane0: %d bytes, %dx%d, rotation %d, mirror %b, first %b, timestamp %d)",
            "ConvertFrameToRGBA", plane0.capacity(), width, height, rotation, mirror, first, timestamp);
    }

    @Implementation
    protected static void UploadFrame (int width, int height) {
        log("UploadFrame(%dx%d)", "UploadFrame", width, height);
    }

    @Implementation
    protected static void UploadPhoto (ByteBuffer frame, int width, int height, int rotation, boolean mirror) {
        log("UploadPhoto(frame: %d bytes, %dx%d, rotation %d, mirror %b)", "UploadPhoto", frame.capacity(), width, height, rotation, mirror);
    }

    @Implementation
    protected static void ReleaseGL () {
        log("ReleaseGL()", "ReleaseGL");
    }

    @Implementation
    protected static void ReleaseRS () {
        log("ReleaseRS()", "ReleaseRS");
    }

    /** The calls of the named method so far, each as its arguments. */
    public static List<Object[]> calls (String name) {
        synchronized (calls) {
            List<Object[]> found = new ArrayList<Object[]>();
            for (Object[] call : calls)
                if (call[0].equals(name)) {
                    Object[] args = new Object[call.length - 1];
                    System.arraycopy(call, 1, args, 0, args.length);
                    found.add(args);
                }
            return found;
        }
    }

    /**
     * Waits (at most 5 s) until the named method has been called at least count times, then
     * returns its calls as {@link #calls(String)} does; fails if it hasn't.
     */
    public static List<Object[]> await (String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (calls) {
            List<Object[]> found;
            while ((found = calls(name)).size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("libNatCam: " + name + " called " + found.size() + " times, expected " + count);
                calls.wait(left);
            }
            return found;
        }
    }

    /** Forgets the calls so far (Robolectric doesn't reset a shadow given by @Config). */
    public static void clear () {
        synchronized (calls) { calls.clear(); }
    }

    private static void log (String format, String name, Object... args) {
        System.out.println("libNatCam: " + String.format(format, args));
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
    }
}
