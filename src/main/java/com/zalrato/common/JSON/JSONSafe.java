/*
 * Wraps a JSONObject so that callers read values without null checks or type errors: a null object
 * is replaced by an empty one, and each getter returns a neutral value when the key is missing or
 * holds another type. Only getString can still throw, when the key exists but is not null.
 */
package com.zalrato.common.JSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a JSONObject with defaults: "", false, 0 and empty arrays or objects for missing keys. */
public class JSONSafe {

    private final JSONObject json;

    public JSONSafe(JSONObject json) {
        // The empty fallback lets has() and every getter run on a null input, with each key then
        // counting as missing.
        this.json = json != null ? json : new JSONObject();
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) throws JSONException {
        // isNull is true both for an absent key and for a JSON null, so both give "".
        if (json.isNull(key))
            return "";
        return json.getString(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key, false);
    }

    public int getInt(String key) {
        return json.optInt(key, 0);
    }

    public JSONArray getJSONArray(String key) {
        JSONArray array = json.optJSONArray(key);
        // A fresh empty array is not attached to json, so adding to it never changes the wrapped
        // object.
        return array != null ? array : new JSONArray();
    }

    public JSONObject getJSONObject(String key) {
        JSONObject object = json.optJSONObject(key);
        return object != null ? object : new JSONObject();
    }
}
