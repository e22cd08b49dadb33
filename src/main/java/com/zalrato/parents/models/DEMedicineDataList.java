/*
 * Parses a student's medicines and the school's time limits from one JSON object. load replaces
 * both lists and gives every medicine the same idStudent.
 */
package com.zalrato.parents.models;

import com.zalrato.common.util.DETime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A student's medicines as the server gives them, with the school's rule for times: when
 * enableTimeLimits is on, only the availableTimes may be chosen.
 */
public class DEMedicineDataList {

    /**
     * Public and written here only by load; false when the key is missing.
     */
    public boolean enableTimeLimits;
    public ArrayList<DETime> availableTimes = new ArrayList<>();
    private final ArrayList<DEMedicineData> list = new ArrayList<>();

    public void load(Long idStudent, JSONObject json) throws JSONException {
        enableTimeLimits = json.optBoolean("enableTimeLimits");
        // Cleared first so a reload does not mix old and new times.
        availableTimes.clear();
        JSONArray times = json.optJSONArray("availableTimes");
        for (int i = 0; times != null && i < times.length(); i++)
            availableTimes.add(new DETime(times.getString(i)));
        list.clear();
        JSONArray medicines = json.optJSONArray("medicines");
        for (int i = 0; medicines != null && i < medicines.length(); i++) {
            DEMedicineData data = new DEMedicineData();
            // A medicine that fails to parse aborts load with JSONException and leaves the list
            // partly filled.
            data.load(idStudent, medicines.getJSONObject(i));
            list.add(data);
        }
    }

    /**
     * The live list, not a copy.
     */
    public List<DEMedicineData> getList() {
        return list;
    }
}
