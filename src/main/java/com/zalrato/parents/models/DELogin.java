package com.zalrato.parents.models;

import android.content.Context;
import android.content.SharedPreferences;

/** The login's stored settings. */
public class DELogin {

    private static final String PREFERENCES = "DELogin";
    private static final String LAYOUT_THEME = "layoutTheme";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getLayoutTheme(Context context) {
        return get(context).getString(LAYOUT_THEME, "");
    }
}
