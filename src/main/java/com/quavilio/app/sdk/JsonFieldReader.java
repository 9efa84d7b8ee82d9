/*
 * Null-tolerant reads over org.json: a string read falls back to "", an object read falls back to
 * null, and equality works on the serialized text.
 */
package com.quavilio.app.sdk;

import org.json.JSONObject;

/** JSON reads that never return null strings. */
class JsonFieldReader {
    /** The value as text, "" when the object or the key is missing. */
    String readString(JSONObject json, String key) {
        // isNull is true for both a missing key and a JSON null, so both give ""; optString turns
        // a number or boolean into its text.
        return json == null || key == null || json.isNull(key) ? "" : json.optString(key);
    }

    /** The object under the key, or null. */
    JSONObject readObject(JSONObject json, String key) {
        return json == null || key == null ? null : json.optJSONObject(key);
    }

    /** True when both are null or hold the same keys and values. */
    boolean isEqual(JSONObject a, JSONObject b) {
        // Two objects count as equal only when they serialize to the same text.
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
