package com.huawei.hiai.vision.hwvisionservice.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON building for the vision service stand-in's answers; a JSON fault here is the stand-in's own
 * bug, so it is thrown unchecked.
 */
final class Json {
    private Json() {
    }

    static JSONArray array(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject object(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
