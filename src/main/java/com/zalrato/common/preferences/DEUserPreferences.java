/*
 * Keeps the user's settings in one private SharedPreferences file named by PREFERENCES. Typed
 * getters and setters wrap each value, and the named setters store fixed keys through them. The
 * school list is written as a JSON array string and read back as a JSONArray. clear empties the
 * whole file.
 */
package com.zalrato.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrato.common.models.School;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The user's stored settings. A missing string is "", a missing number 0, a missing flag false. */
public class DEUserPreferences {

    private static final String PREFERENCES = "DEUserPreferences";
    private static final String REGISTER_CODE = "registerCode";

    /**
     * Every method opens the same file, so a key written by one typed setter can be read by the
     * others.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return get(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return get(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getRegisterCode(Context context) {
        // Read and written under the same REGISTER_CODE key, so setRegisterCode and
        // getRegisterCode always agree.
        return getString(context, REGISTER_CODE);
    }

    public static void setRegisterCode(Context context, String registerCode) {
        setString(context, REGISTER_CODE, registerCode);
    }

    public static void setSchoolName(Context context, String schoolName) {
        setString(context, "schoolName", schoolName);
    }

    public static void setNoCommit(Context context, boolean noCommit) {
        setBoolean(context, "noCommit", noCommit);
    }

    /** Kept as a JSON array of {name, registerCode, schemaName}. */
    public static void setSchools(Context context, List<School> schools) throws JSONException {
        JSONArray array = new JSONArray();
        // The schools keep their list order in the array.
        for (School school : schools)
            array.put(new JSONObject().put("name", school.getName())
                    .put("registerCode", school.getRegisterCode())
                    .put("schemaName", school.getSchemaName()));
        setString(context, "schools", array.toString());
    }

    public static JSONArray getSchools(Context context) throws JSONException {
        String schools = getString(context, "schools");
        // Before setSchools has run, the stored value is "", which gives an empty array; stored
        // text that is not a valid array makes the constructor throw JSONException.
        return schools.isEmpty() ? new JSONArray() : new JSONArray(schools);
    }

    /** Forgets every setting of the user. */
    public static void clear(Context context) {
        get(context).edit().clear().apply();
    }
}
