package com.zalrato.common.util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Reads the claims of a JSON Web Token; the signature is the issuer's business, not checked here. */
public class DEJWT {

    public static JSONObject decoded(String jwt) throws Exception {
        String[] parts = jwt.split("\\.");
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }
}
