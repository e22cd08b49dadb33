package com.zalrato.parents.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalrato.common.JSON.JSONSafe;

/**
 * Whether the school asks the family to confirm its registration data: the responsible's and
 * the students'. It comes with the login data and is kept until the next login.
 */
public class DEConfirmation {

    private static final String PREFERENCES = "DEConfirmation";
    private static final String CONFIRM_RESPONSIBLE = "isConfirmResponsible";
    private static final String CONFIRM_STUDENT = "isConfirmStudent";

    private final boolean confirmResponsible;
    private final boolean confirmStudent;

    /** From the login data. */
    public DEConfirmation(JSONSafe data) {
        confirmResponsible = data.getBoolean(CONFIRM_RESPONSIBLE);
        confirmStudent = data.getBoolean(CONFIRM_STUDENT);
    }

    /** As stored by the last login. */
    public DEConfirmation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        confirmResponsible = preferences.getBoolean(CONFIRM_RESPONSIBLE, false);
        confirmStudent = preferences.getBoolean(CONFIRM_STUDENT, false);
    }

    public boolean isConfirmResponsible() {
        return confirmResponsible;
    }

    public boolean isConfirmStudent() {
        return confirmStudent;
    }

    /** Keeps this state for the screens of the confirmation flow. */
    public void doPost(Activity activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(CONFIRM_RESPONSIBLE, confirmResponsible)
                .putBoolean(CONFIRM_STUDENT, confirmStudent)
                .apply();
    }
}
