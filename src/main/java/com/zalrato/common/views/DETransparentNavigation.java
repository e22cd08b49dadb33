package com.zalrato.common.views;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.view.WindowCompat;

/** Draws the screen behind the status and navigation bars; callers pad their bars by the insets. */
public class DETransparentNavigation {

    public static void setTransparentNavigation(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }
}
