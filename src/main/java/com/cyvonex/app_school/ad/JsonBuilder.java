/*
 * Fluent builder that creates its Gson JsonObject on the first add call, so toJsonString needs at
 * least one add before it.
 */
package com.cyvonex.app_school.ad;

import com.google.gson.JsonObject;

public class JsonBuilder {
    public JsonObject json;

    public static JsonBuilder create() {
        return new JsonBuilder();
    }

    public JsonBuilder addString(String key, String value) {
        if (json == null)
            json = new JsonObject();
        // Adding a key that already exists replaces its earlier value.
        json.addProperty(key, value);
        return this;
    }


    public JsonBuilder addInt(String key, int value) {
        if (json == null)
            json = new JsonObject();
        json.addProperty(key, value);
        return this;
    }

    public String toJsonString() {
        return json.toString();
    }
}
