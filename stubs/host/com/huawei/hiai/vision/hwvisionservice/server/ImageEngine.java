package com.huawei.hiai.vision.hwvisionservice.server;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hiai.vision.hwvisionservice.server.HwVisionService.Answer;
import com.huawei.hiai.vision.visionkit.face.Face;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN image engines of the vision service stand-in: barcodes, aesthetics, labels, scenes,
 * landmarks, shop signs, text and multi detection.
 * <ul>
 * <li>Barcodes are decoded for real with ZXing (type = ZXing format name, box around the result
 * points).</li>
 * <li>Aesthetics: the score is the luma contrast, the standard deviation of the luma / 127.5
 * (0 for a flat image, 1 for half black and half white).</li>
 * <li>Labels, place landmarks, shop signs and text: one object per patch of dark pixels
 * (Pixels.darkPatches); the category, names, words and probabilities only a real engine knows are
 * left unknown (-1, null, 0). Text honours the ROI of its parameters and refuses
 * one that leaves the bitmap; where the parameters carry the original image's width and height,
 * its boxes are scaled from the bitmap sent to that size.</li>
 * <li>Scene: the type is the picture's mean luma in tenths, 0 for black up to 9 for white.</li>
 * <li>Multi detection: one entry per detect type, each the whole answer of that single
 * detection.</li>
 * </ul>
 */
final class ImageEngine {
    private static final int TYPE_LABEL = 131073;
    private static final int TYPE_AESTHETICS = 131074;
    private static final int TYPE_SCENE = 131081;
    private static final int TYPE_PLACE_LANDMARK = 131097;
    private static final int TYPE_SHOP_SIGN = 131098;
    private static final int TYPE_FACES = 65537;
    private static final int TYPE_TEXT = 196609;
    private static final int TYPE_TEXT_GENERAL = 196610;
    private static final int TYPE_TEXT_DOC = 196611;

    private final HwVisionService mService;

    ImageEngine(HwVisionService service) {
        mService = service;
    }

    /** Routes visionDetectImage by its detect type. */
    Answer detectImage(Bitmap bitmap, Feature feature) {
        int type = HwVisionService.firstType(feature);
        switch (type) {
            case 131083:
            case 131084:
            case 131086:
            case 131088:
            case 131080:
            case 131085:
                return mService.editEngine.edit(bitmap, feature);
            case TYPE_LABEL:
                return Answer.ok("label", label(bitmap));
            case TYPE_AESTHETICS:
                return Answer.ok("aestheticsScoreList", aesthetics(bitmap));
            case TYPE_SCENE:
                return Answer.ok("scene", object("type", (int) (Pixels.meanLuma(bitmap, bounds(bitmap)) * 10 / 256)));
            case TYPE_PLACE_LANDMARK:
                return Answer.ok("placeLandMarks", positions(bitmap));
            case TYPE_SHOP_SIGN:
                return Answer.ok("ShopSigns", positions(bitmap));
            default:
                return null;
        }
    }

    /** Every barcode ZXing decodes from the pixels; none found is an empty list. */
    Answer barcodes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints);
        } catch (NotFoundException e) {
            results = new Result[0];
        }
        JSONArray list = new JSONArray();
        for (Result result : results) {
            Rect box = null;
            for (ResultPoint point : result.getResultPoints()) {
                int x = Math.round(point.getX());
                int y = Math.round(point.getY());
                if (box == null) {
                    box = new Rect(x, y, x, y);
                } else {
                    box.union(x, y);
                }
            }
            JSONObject barcode = object("type", result.getBarcodeFormat().name());
            put(barcode, "rawValue", result.getText());
            put(barcode, "boundingBox", box == null ? null : rect(box));
            list.put(barcode);
        }
        return Answer.ok("barcode", list);
    }

    /**
     * One entry per detect type sent, under the key MultiDetector.convertResult reads, each the
     * whole answer of that single detection; an unknown type fails the request.
     */
    Answer multiDetect(Bitmap bitmap, Feature feature) {
        JSONObject json = Answer.ok(null, null).json;
        for (Integer type : feature.getDetectTypes()) {
            if (type == null) {
                return Answer.error(HwVisionService.CODE_INPUT_ERROR);
            }
            switch (type) {
                case TYPE_LABEL:
                    put(json, "label", Answer.ok("label", label(bitmap)).json);
                    break;
                case TYPE_FACES:
                    List<Face> faces = mService.faceEngine.faces(bitmap);
                    String list = new Gson().toJson(faces == null ? Collections.<Face>emptyList() : faces);
                    put(json, "faces", Answer.ok("faces", array(list)).json);
                    break;
                case TYPE_TEXT:
                    put(json, "common_text", Answer.ok("common_text", text(bitmap, null, 1, 1)).json);
                    break;
                case TYPE_AESTHETICS:
                    put(json, "aestheticsScore", Answer.ok("aestheticsScoreList", aesthetics(bitmap)).json);
                    break;
                default:
                    return Answer.error(HwVisionService.CODE_INPUT_ERROR);
            }
        }
        return new Answer(json, null);
    }

    /** visionDetectTexts: each dark patch inside the parameters' ROI is a block of one line of one element. */
    Answer texts(Bitmap bitmap, Feature feature) {
        int type = HwVisionService.firstType(feature);
        if (type != TYPE_TEXT && type != TYPE_TEXT_GENERAL && type != TYPE_TEXT_DOC) {
            return null;
        }
        Rect roi = null;
        float scaleX = 1;
        float scaleY = 1;
        try {
            JSONObject parameters = new JSONObject(feature.getParameters());
            if (parameters.optInt("width") > 0 && parameters.optInt("height") > 0) {
                scaleX = (float) parameters.getInt("width") / bitmap.getWidth();
                scaleY = (float) parameters.getInt("height") / bitmap.getHeight();
            }
            JSONObject r = parameters.optJSONObject("roi");
            if (r != null) {
                roi = new Rect(r.getInt("left"), r.getInt("top"), r.getInt("right"), r.getInt("bottom"));
            }
        } catch (JSONException | NullPointerException e) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        if (roi != null && !bounds(bitmap).contains(roi)) {
            return Answer.error(HwVisionService.CODE_INPUT_ERROR);
        }
        return Answer.ok("common_text", text(bitmap, roi, scaleX, scaleY));
    }

    private static JSONObject label(Bitmap bitmap) {
        JSONArray rects = new JSONArray();
        for (Rect patch : Pixels.darkPatches(bitmap)) {
            rects.put(rect(patch));
        }
        JSONObject label = object("category", -1);
        put(label, "categoryProbability", 0);
        put(label, "objectRects", rects);
        return label;
    }

    private static JSONObject aesthetics(Bitmap bitmap) {
        JSONObject score = object("score", Pixels.contrast(bitmap));
        put(score, "timeStamp", 0);
        return score;
    }

    /** One entry per dark patch with its "position"; its name or value is left out (unknown). */
    private static JSONArray positions(Bitmap bitmap) {
        JSONArray list = new JSONArray();
        for (Rect patch : Pixels.darkPatches(bitmap)) {
            JSONObject entry = object("probability", 0);
            put(entry, "position", rect(patch));
            list.put(entry);
        }
        return list;
    }

    /**
     * A Text whose blocks are the dark patches inside roi (the whole bitmap when null), their
     * boxes scaled by scaleX and scaleY.
     */
    private static JSONObject text(Bitmap bitmap, Rect roi, float scaleX, float scaleY) {
        Rect area = roi == null ? bounds(bitmap) : roi;
        Bitmap crop = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        JSONArray blocks = new JSONArray();
        for (Rect patch : Pixels.darkPatches(crop)) {
            patch.offset(area.left, area.top);
            patch.set(Math.round(patch.left * scaleX), Math.round(patch.top * scaleY),
                    Math.round(patch.right * scaleX), Math.round(patch.bottom * scaleY));
            JSONObject box = object("left", patch.left);
            put(box, "top", patch.top);
            put(box, "width", patch.width());
            put(box, "height", patch.height());
            JSONObject element = object("elementRect", box);
            JSONObject line = object("lineRect", box);
            put(line, "elements", new JSONArray().put(element));
            JSONObject block = object("boundingBox", box);
            put(block, "textLines", new JSONArray().put(line));
            blocks.put(block);
        }
        return object("blocks", blocks);
    }

    private static Rect bounds(Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private static JSONObject rect(Rect r) {
        JSONObject json = object("left", r.left);
        put(json, "top", r.top);
        put(json, "right", r.right);
        put(json, "bottom", r.bottom);
        return json;
    }

    private static JSONArray array(String json) {
        return Json.array(json);
    }

    private static JSONObject object(String key, Object value) {
        return Json.put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        return Json.put(json, key, value);
    }
}
