/*
 * Wraps the gateway's answer and reads its success flag and error object. errorEnvelope builds
 * local errors with the same shape the gateway uses.
 */
package com.zalrato.common.services;

import com.zalrato.common.error.DEServiceError;

import org.json.JSONException;
import org.json.JSONObject;

/** The gateway's answer: {"status": "OK", "data": ...} or {"status": "ERROR", "error": {...}}. */
public class DEServiceResponse {

    private final JSONObject json;

    public DEServiceResponse(JSONObject json) {
        this.json = json;
    }

    public boolean isResponseOk() {
        // A missing or non-string status gives "" here, which counts as an error.
        return "OK".equals(json.optString("status"));
    }

    public DEServiceError getServiceError() {
        if (isResponseOk())
            return null;
        JSONObject error = json.optJSONObject("error");
        // A missing error object gives a DEServiceError built from an empty object, never null.
        return new DEServiceError(error != null ? error : new JSONObject());
    }

    static JSONObject errorEnvelope(String code, String message) {
        try {
            return new JSONObject().put("status", "ERROR")
                    .put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped to spare callers a try block.
            throw new IllegalStateException(e);
        }
    }
}
