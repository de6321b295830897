package com.huawei.hiai.vision.common;

import com.huawei.hiai.vision.face.FaceDetector;
import com.huawei.hiai.vision.image.detector.AestheticsScoreDetector;
import com.huawei.hiai.vision.image.detector.LabelDetector;
import com.huawei.hiai.vision.text.TextDetector;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts one entry of a combined result through the detector that owns its key.
 */
public interface IResultConverter {
    /**
     * Result key to the detector class whose own convertResult(JSONObject) reads that entry.
     */
    Map<String, Class<? extends VisionBase>> apiClzMap = new HashMap<String, Class<? extends VisionBase>>() {
        {
            put("label", LabelDetector.class);
            put("faces", FaceDetector.class);
            put("common_text", TextDetector.class);
            put("aestheticsScore", AestheticsScoreDetector.class);
        }
    };

    <T> T convertResult(JSONObject jsonResult, String key);
}
