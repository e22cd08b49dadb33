package com.zalrato.common.services;

import android.content.Context;
import android.webkit.CookieManager;

import com.zalrato.common.preferences.DEUserPreferences;

public class DEConnectionManager {

    /**
     * The school's gateway, ending in "/". The system property "zalrato.gateway" or a test may
     * point it elsewhere.
     */
    public static String GATEWAY_ADDRESS = System.getProperty("zalrato.gateway", "http://localhost:8080/");
    public static String WEB_VIEW_ADDRESS;
    public static boolean enableDevMode = false;

    public static String getBaseGatewayAddress() {
        return GATEWAY_ADDRESS;
    }

    /** The session token the last login stored. */
    public static void setJWT(Context context, String jwt) {
        DEUserPreferences.setString(context, "DEPARENTS_JWT", jwt);
    }

    /** Puts the stored session token in the gateway's cookie DEPARENTS_JWT, where web pages find it. */
    public static void retrieveJWT(Context context) {
        String jwt = DEUserPreferences.getString(context, "DEPARENTS_JWT");
        if (!jwt.isEmpty())
            CookieManager.getInstance().setCookie(getBaseGatewayAddress(), "DEPARENTS_JWT=" + jwt);
    }
}
