/*
 * Combines two kinds of state. The instance fields carry one login's result between screens and
 * are not persisted here. The static methods read and write the "DELogin" SharedPreferences file,
 * which outlives the process and is shared by every caller. Each write uses apply, so later reads
 * see the value at once while the disk write happens in the background. resetDefaults drops only
 * the school-specific defaults, while clear wipes every key.
 */
package com.zalrato.parents.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrato.common.services.DEServiceResponse;

/**
 * A login's result (its response, register code, Google account and confirmation state) and the
 * login's stored settings.
 */
public class DELogin {

    private static final String PREFERENCES = "DELogin";
    private static final String LAYOUT_THEME = "layoutTheme";
    private static final String TRIP_ID = "tripId";

    private DEServiceResponse serviceResponse;
    private String registerCode = "";
    private String googleToken = "";
    private String googleEmail = "";
    /**
     * Null until setConfirmation is called; getConfirmation passes that null on.
     */
    private DEConfirmation confirmation;

    public DEServiceResponse getServiceResponse() {
        return serviceResponse;
    }

    public void setServiceResponse(DEServiceResponse serviceResponse) {
        this.serviceResponse = serviceResponse;
    }

    public String getRegisterCode() {
        return registerCode;
    }

    public void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public String getGoogleEmail() {
        return googleEmail;
    }

    public void setGoogleEmail(String googleEmail) {
        this.googleEmail = googleEmail;
    }

    public DEConfirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(DEConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * Every static accessor goes through this one file, so key names must stay distinct across
     * them.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Shared by the boolean flags below; each call opens and applies its own edit.
     */
    private static void put(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getLayoutTheme(Context context) {
        // An empty string comes back when no theme was ever stored.
        return get(context).getString(LAYOUT_THEME, "");
    }

    public static void setLayoutTheme(Context context, String theme) {
        get(context).edit().putString(LAYOUT_THEME, theme).apply();
    }

    public static boolean isTripActive(Context context) {
        // Same key and default as getTripId, so this equals getTripId(context) != 0.
        return get(context).getLong(TRIP_ID, 0) != 0;
    }

    public static long getTripId(Context context) {
        return get(context).getLong(TRIP_ID, 0);
    }

    /** 0 means no trip. */
    public static void setTripId(Context context, long tripId) {
        get(context).edit().putLong(TRIP_ID, tripId).apply();
    }

    /** An empty gate clears the default one. */
    public static void setDefaultGate(Context context, DEGateData gate) {
        get(context).edit().putString("defaultGate", gate.save()).apply();
    }

    /** An empty car clears the default one. */
    public static void setDefaultCar(Context context, DECarData car) {
        get(context).edit().putString("defaultCar", car.save()).apply();
    }

    /** Forgets the settings of the current school before another one is chosen. */
    public static void resetDefaults(Context context) {
        get(context).edit().remove("defaultGate").remove("defaultCar").remove(TRIP_ID).apply();
    }

    /**
     * Only setters exist in this class for these flags.
     */
    public static void setSplashTextEnabled(Context context, boolean value) {
        put(context, "splashTextEnabled", value);
    }

    public static void setTimelineEnabled(Context context, boolean value) {
        put(context, "timelineEnabled", value);
    }

    public static void setArrivingEnabled(Context context, boolean value) {
        put(context, "arrivingEnabled", value);
    }

    public static void setFinancialMuralFeed(Context context, boolean value) {
        put(context, "financialMuralFeed", value);
    }

    public static void setIsMultipleLogin(Context context, boolean value) {
        put(context, "isMultipleLogin", value);
    }

    /**
     * schemaName and idSchema survive resetDefaults; only clear removes them.
     */
    public static void setSchemaName(Context context, String schemaName) {
        get(context).edit().putString("schemaName", schemaName).apply();
    }

    public static void setIdSchemaMapping(Context context, int idSchema) {
        get(context).edit().putInt("idSchema", idSchema).apply();
    }

    /** Forgets every stored login setting. */
    public static void clear(Context context) {
        get(context).edit().clear().apply();
    }
}
