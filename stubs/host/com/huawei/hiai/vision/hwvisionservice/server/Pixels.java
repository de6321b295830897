package com.huawei.hiai.vision.hwvisionservice.server;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in service's plain rules on pixels: the luma of a bitmap, the boxes around patches of
 * dark pixels (what the stand-in reports as faces, objects, text or documents found), a patch's
 * feature vector and how alike two vectors are.
 */
final class Pixels {
    /** A pixel whose luma is below this counts as dark. */
    static final int DARK = 128;

    /** Long side of the grid the bitmap is sampled on to find patches. */
    private static final int GRID = 256;

    /** A patch must cover at least this many grid cells. */
    private static final int MIN_CELLS = 4;

    /** Side of the square a patch is reduced to for its feature vector. */
    static final int FEATURE_SIDE = 8;

    private Pixels() {
    }

    /** Luma (0-255) of one ARGB color. */
    static int luma(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /** Luma of every pixel of the bitmap, row by row. */
    static int[] luma(Bitmap bitmap) {
        return luma(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    /** Luma of every pixel of a region inside the bitmap, row by row. */
    private static int[] luma(Bitmap bitmap, Rect region) {
        int[] pixels = new int[region.width() * region.height()];
        bitmap.getPixels(pixels, 0, region.width(), region.left, region.top, region.width(), region.height());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = luma(pixels[i]);
        }
        return pixels;
    }

    /** Contrast of the whole bitmap: the standard deviation of its luma / 127.5 (0-1). */
    static float contrast(Bitmap bitmap) {
        int[] luma = luma(bitmap);
        double sum = 0;
        double squares = 0;
        for (int value : luma) {
            sum += value;
            squares += (double) value * value;
        }
        double mean = sum / Math.max(1, luma.length);
        return (float) (Math.sqrt(Math.max(0, squares / Math.max(1, luma.length) - mean * mean)) / 127.5);
    }

    /** Mean luma (0-255) of a region of the bitmap. */
    static float meanLuma(Bitmap bitmap, Rect region) {
        long sum = 0;
        for (int value : luma(bitmap, region)) {
            sum += value;
        }
        int count = Math.max(1, region.width() * region.height());
        return (float) sum / count;
    }

    /**
     * Boxes around the patches of 4-connected dark pixels, sampled on a grid of at most GRID cells
     * a side and mapped back to bitmap coordinates to the pixel, ordered top to bottom, then left
     * to right.
     */
    static List<Rect> darkPatches(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
        int cols = (width + step - 1) / step;
        int rows = (height + step - 1) / step;
        int[] luma = luma(bitmap);
        boolean[] dark = new boolean[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                dark[r * cols + c] = luma[(r * step) * width + c * step] < DARK;
            }
        }
        List<Rect> patches = new ArrayList<>();
        boolean[] seen = new boolean[dark.length];
        int[] stack = new int[dark.length];
        for (int start = 0; start < dark.length; start++) {
            if (!dark[start] || seen[start]) {
                continue;
            }
            int top = rows, left = cols, bottom = -1, right = -1, cells = 0, size = 0;
            stack[size++] = start;
            seen[start] = true;
            while (size > 0) {
                int cell = stack[--size];
                int r = cell / cols;
                int c = cell % cols;
                cells++;
                top = Math.min(top, r);
                bottom = Math.max(bottom, r);
                left = Math.min(left, c);
                right = Math.max(right, c);
                int[] next = {r > 0 ? cell - cols : -1, r < rows - 1 ? cell + cols : -1,
                        c > 0 ? cell - 1 : -1, c < cols - 1 ? cell + 1 : -1};
                for (int n : next) {
                    if (n >= 0 && dark[n] && !seen[n]) {
                        seen[n] = true;
                        stack[size++] = n;
                    }
                }
            }
            if (cells >= MIN_CELLS) {
                patches.add(refine(luma, width, height, step, new Rect(left * step, top * step, right * step + 1, bottom * step + 1)));
            }
        }
        Collections.sort(patches, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return a.top != b.top ? Integer.compare(a.top, b.top) : Integer.compare(a.left, b.left);
            }
        });
        return patches;
    }

    /** The largest of the bitmap's dark patches (the first on a tie), or null when it has none. */
    static Rect largestPatch(Bitmap bitmap) {
        Rect largest = null;
        for (Rect patch : darkPatches(bitmap)) {
            if (largest == null || (long) patch.width() * patch.height() > (long) largest.width() * largest.height()) {
                largest = patch;
            }
        }
        return largest;
    }

    /**
     * Moves each edge of a box around dark samples out, while the line beyond it holds a dark
     * pixel, by at most step - 1 pixels: up to the samples beyond, which are not dark.
     */
    private static Rect refine(int[] luma, int width, int height, int step, Rect box) {
        for (int i = 1; i < step; i++) {
            if (box.left > 0 && darkLine(luma, width, box.left - 1, box.top, 0, 1, box.height())) {
                box.left--;
            }
            if (box.right < width && darkLine(luma, width, box.right, box.top, 0, 1, box.height())) {
                box.right++;
            }
        }
        for (int i = 1; i < step; i++) {
            if (box.top > 0 && darkLine(luma, width, box.left, box.top - 1, 1, 0, box.width())) {
                box.top--;
            }
            if (box.bottom < height && darkLine(luma, width, box.left, box.bottom, 1, 0, box.width())) {
                box.bottom++;
            }
        }
        return box;
    }

    /** Whether any of count pixels from (x, y) on, a step of (dx, dy) apart, is dark. */
    private static boolean darkLine(int[] luma, int width, int x, int y, int dx, int dy, int count) {
        for (int i = 0; i < count; i++) {
            if (luma[(y + i * dy) * width + x + i * dx] < DARK) {
                return true;
            }
        }
        return false;
    }

    /**
     * The feature vector of a region: its luma reduced to FEATURE_SIDE x FEATURE_SIDE cells, each
     * the mean of its pixels scaled to 0-1.
     */
    static float[] feature(Bitmap bitmap, Rect region) {
        int width = bitmap.getWidth();
        // The cells cover the region and, for a region under FEATURE_SIDE a side, a pixel more each.
        Rect bounds = new Rect(region.left, region.top, Math.min(width, region.right + FEATURE_SIDE),
                Math.min(bitmap.getHeight(), region.bottom + FEATURE_SIDE));
        int[] luma = luma(bitmap, bounds);
        float[] feature = new float[FEATURE_SIDE * FEATURE_SIDE];
        for (int cy = 0; cy < FEATURE_SIDE; cy++) {
            for (int cx = 0; cx < FEATURE_SIDE; cx++) {
                int x0 = region.left + region.width() * cx / FEATURE_SIDE;
                int x1 = Math.max(x0 + 1, region.left + region.width() * (cx + 1) / FEATURE_SIDE);
                int y0 = region.top + region.height() * cy / FEATURE_SIDE;
                int y1 = Math.max(y0 + 1, region.top + region.height() * (cy + 1) / FEATURE_SIDE);
                long sum = 0;
                int count = 0;
                for (int y = y0; y < Math.min(y1, bitmap.getHeight()); y++) {
                    for (int x = x0; x < Math.min(x1, width); x++) {
                        sum += luma[(y - bounds.top) * bounds.width() + x - bounds.left];
                        count++;
                    }
                }
                feature[cy * FEATURE_SIDE + cx] = count == 0 ? 0 : sum / (255f * count);
            }
        }
        return feature;
    }

    /** How alike two feature vectors are: 1 minus their mean absolute difference (0-1). */
    static float similarity(float[] a, float[] b) {
        int n = Math.min(a.length, b.length);
        if (n == 0) {
            return 0;
        }
        float diff = 0;
        for (int i = 0; i < n; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        return 1 - diff / n;
    }
}
