/*
 * Reads an optional string from JSON, returning the default when the key is missing or JSON null.
 */
package com.melvodor.nakamap.sdk;

import org.json.JSONObject;

public final class JsonUtils {
    public final static String optStringOrDefault(JSONObject obj, String name, String defaultValue) {
        if (!obj.isNull(name)) return obj.optString(name, defaultValue);
        return defaultValue;
    }
}
