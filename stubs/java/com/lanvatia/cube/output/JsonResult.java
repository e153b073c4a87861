package com.lanvatia.cube.output;

import com.lanvatia.cube.util.JsonUtil;

/**
 * Stand-in for the speech-scoring SDK's engine result (the SDK is not served): its JSON text, and
 * its kind as the SDK's JsonUtil tells it.
 */
public class JsonResult {
    private final String jsonText;

    public JsonResult(String jsonText) {
        this.jsonText = jsonText;
    }

    public String getJsonText() {
        return jsonText;
    }

    public int getJsonType() {
        return JsonUtil.evaluateJsonType(this);
    }

    @Override
    public String toString() {
        return jsonText;
    }
}
