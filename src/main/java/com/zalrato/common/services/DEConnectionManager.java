package com.zalrato.common.services;

import android.content.Context;
import android.webkit.CookieManager;

import com.zalrato.common.preferences.DEUserPreferences;

import java.net.HttpCookie;
import java.net.HttpURLConnection;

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

    /** The stored session token as the gateway's cookie DEPARENTS_JWT, or null when there is none. */
    private static String sessionCookie(Context context) {
        String jwt = DEUserPreferences.getString(context, "DEPARENTS_JWT");
        return jwt.isEmpty() ? null : "DEPARENTS_JWT=" + jwt;
    }

    /** A service call carries the stored session token as the gateway's cookie. */
    static void addSessionCookie(Context context, HttpURLConnection connection) {
        String cookie = sessionCookie(context);
        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);
    }

    /** Keeps the session token an answer sets in its DEPARENTS_JWT cookie (a school switch does). */
    static void keepSessionCookie(Context context, HttpURLConnection connection) {
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++)
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
                for (HttpCookie cookie : HttpCookie.parse(connection.getHeaderField(i)))
                    if (cookie.getName().equals("DEPARENTS_JWT"))
                        setJWT(context, cookie.getValue());
    }

    /** Puts the stored session token in the gateway's cookie DEPARENTS_JWT, where web pages find it. */
    public static void retrieveJWT(Context context) {
        String cookie = sessionCookie(context);
        if (cookie != null)
            CookieManager.getInstance().setCookie(getBaseGatewayAddress(), cookie);
    }
}
