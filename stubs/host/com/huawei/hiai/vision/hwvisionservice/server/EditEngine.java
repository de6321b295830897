package com.huawei.hiai.vision.hwvisionservice.server;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService.Answer;
import com.huawei.hiai.vision.visionkit.image.detector.DocCoordinates;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.util.Arrays;

/**
 * STAND-IN engines of the vision service stand-in that find a document or give an image back,
 * by the plainest rules: document detection (131083) answers the corners of the box around the
 * largest patch of dark pixels (none when there is no patch); refinement (131084) cuts the
 * bitmap to the box around the four corners it is given; segmentation (131086, 131088) answers
 * a mask of the bitmap's size, white where a pixel is dark (the foreground) and black elsewhere;
 * super resolution (131080, 131085) answers the bitmap enlarged SR_FACTOR times, each pixel
 * repeated.
 */
final class EditEngine {
    /** How many times super resolution enlarges each side. */
    static final int SR_FACTOR = 3;

    private final Gson mGson = new Gson();

    Answer edit(Bitmap bitmap, Feature feature) {
        if (bitmap == null) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        switch (HwVisionService.firstType(feature)) {
            case 131083:
                return docDetect(bitmap);
            case 131084:
                return docRefine(bitmap, feature.getParameters());
            case 131086:
            case 131088:
                return Answer.image(mask(bitmap));
            case 131080:
            case 131085:
                return Answer.image(enlarge(bitmap));
            default:
                return null;
        }
    }

    private Answer docDetect(Bitmap bitmap) {
        Rect largest = Pixels.largestPatch(bitmap);
        if (largest == null) {
            return Answer.ok(null, null);
        }
        DocCoordinates doc = new DocCoordinates(new Point(largest.left, largest.top),
                new Point(largest.right, largest.top), new Point(largest.left, largest.bottom),
                new Point(largest.right, largest.bottom));
        return Answer.ok("doc", Json.object(mGson.toJson(doc)));
    }

    private Answer docRefine(Bitmap bitmap, String parameters) {
        DocCoordinates doc = null;
        try {
            doc = mGson.fromJson(parameters, DocCoordinates.class);
        } catch (JsonSyntaxException e) {
            // left null: refused below
        }
        if (doc == null || doc.getTopLeft() == null || doc.getTopRight() == null
                || doc.getBottomLeft() == null || doc.getBottomRight() == null) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        Rect box = new Rect(doc.getTopLeft().x, doc.getTopLeft().y, doc.getTopLeft().x, doc.getTopLeft().y);
        for (Point corner : Arrays.asList(doc.getTopRight(), doc.getBottomLeft(), doc.getBottomRight())) {
            box.union(corner.x, corner.y);
        }
        if (!box.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        return Answer.image(Bitmap.createBitmap(bitmap, box.left, box.top, box.width(), box.height()));
    }

    private static Bitmap mask(Bitmap bitmap) {
        int[] luma = Pixels.luma(bitmap);
        for (int i = 0; i < luma.length; i++) {
            luma[i] = luma[i] < Pixels.DARK ? Color.WHITE : Color.BLACK;
        }
        return bitmap(luma, bitmap.getWidth(), bitmap.getHeight());
    }

    private static Bitmap enlarge(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * SR_FACTOR, bitmap.getHeight() * SR_FACTOR, false);
    }

    private static Bitmap bitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
