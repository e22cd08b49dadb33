/*
 * Builds one Classroom course from JSON: load sets the name and teacher and hands the "items"
 * array to DEClassroomActivity.loadList, which fills this course's own item list.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A Classroom class and its work items. */
public class DEClassroomCourse {

    private String name = "";
    private String classTeacher = "";
    private final ArrayList<DEClassroomActivity> items = new ArrayList<>();

    public void load(JSONObject json) throws JSONException {
        JSONSafe safe = new JSONSafe(json);
        name = safe.getString("name");
        classTeacher = safe.getString("classTeacher");
        // The item list is only appended to, so load expects a fresh course; loading twice
        // duplicates every item.
        DEClassroomActivity.loadList(safe.getJSONArray("items"), items);
    }

    public String getName() {
        return name;
    }

    public String getClassTeacher() {
        return classTeacher;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<DEClassroomActivity> getItems() {
        return items;
    }
}
