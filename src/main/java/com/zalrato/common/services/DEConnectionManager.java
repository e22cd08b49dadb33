package com.zalrato.common.services;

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
}
