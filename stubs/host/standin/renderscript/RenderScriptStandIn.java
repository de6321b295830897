package standin.renderscript;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the device's RenderScript, which computes nothing under Robolectric: shadows of
 * only the members Frame.setYUVBytes calls.
 * <ul>
 * <li>{@link Buffer}: an Allocation keeps the bytes copied into it and the ARGB pixels a script
 * writes to it, and copies those pixels into a bitmap.</li>
 * <li>{@link YuvToRgb}: forEach converts its input's NV21 bytes (Y plane, then interleaved V and
 * U at half size each way) to the output's width x height pixels, BT.601 as Android's intrinsic
 * does.</li>
 * </ul>
 * Register both with {@code @Config(shadows = {...})}.
 */
public final class RenderScriptStandIn {

    private RenderScriptStandIn () { }

    @Implements(Allocation.class)
    public static class Buffer {
        private byte[] bytes;
        private int[] pixels;

        @Implementation
        protected void copyFrom (byte[] data) {
            bytes = data.clone();
        }

        @Implementation
        protected void copyTo (Bitmap bitmap) {
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Implements(ScriptIntrinsicYuvToRGB.class)
    public static class YuvToRgb {
        @RealObject private ScriptIntrinsicYuvToRGB script;

        @Implementation
        protected void forEach (Allocation out) {
            Allocation in = ReflectionHelpers.getField(script, "mInput");
            byte[] yuv = ((Buffer) Shadow.extract(in)).bytes;
            int width = out.getType().getX();
            int height = out.getType().getY();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int vu = width * height + (y / 2) * width + (x & ~1);
                    float l = 1.164f * ((yuv[y * width + x] & 0xff) - 16);
                    int v = (yuv[vu] & 0xff) - 128;
                    int u = (yuv[vu + 1] & 0xff) - 128;
                    pixels[y * width + x] = Color.rgb(clamp(l + 1.596f * v),
                            clamp(l - 0.813f * v - 0.391f * u), clamp(l + 2.018f * u));
                }
            }
            ((Buffer) Shadow.extract(out)).pixels = pixels;
        }

        private static int clamp (float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
