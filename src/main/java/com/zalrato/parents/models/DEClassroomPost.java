/*
 * Builds a student's Classroom summary from one JSON object. load reads the header fields, then
 * fills the two activity lists through DEClassroomActivity.loadList. Last, it creates one
 * DEClassroomCourse per "courses" entry. The lists are final and only appended to, so each post
 * object should be loaded once.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A Google Classroom summary of one student: late and due work, then each class's work. */
public class DEClassroomPost {

    private String studentName = "";
    private String frequency = "";
    /**
     * A default that load replaces with the server's date.
     */
    private DEDate summaryDate = new DEDate();
    private final ArrayList<DEClassroomActivity> pendingLastWeek = new ArrayList<>();
    private final ArrayList<DEClassroomActivity> dueThisWeek = new ArrayList<>();
    private final ArrayList<DEClassroomCourse> courses = new ArrayList<>();

    public void load(JSONObject json) throws JSONException {
        JSONSafe safe = new JSONSafe(json);
        studentName = safe.getString("studentName");
        frequency = safe.getString("frequency");
        summaryDate = new DEDate(safe.getString("summaryDate"));
        // The two lists come from separate arrays, so an activity present in both becomes two
        // separate objects.
        DEClassroomActivity.loadList(safe.getJSONArray("pendingLastWeek"), pendingLastWeek);
        DEClassroomActivity.loadList(safe.getJSONArray("dueThisWeek"), dueThisWeek);
        JSONArray list = safe.getJSONArray("courses");
        // Each course parses its own item list; a JSONException in any course aborts load and
        // leaves the lists partly filled.
        for (int i = 0; i < list.length(); i++) {
            DEClassroomCourse course = new DEClassroomCourse();
            course.load(list.getJSONObject(i));
            courses.add(course);
        }
    }

    public String getStudentName() {
        return studentName;
    }

    /** "1" daily, anything else weekly. */
    public String getFrequency() {
        return frequency;
    }

    public DEDate getSummaryDate() {
        return summaryDate;
    }

    /**
     * Live list, not a copy, as with the other list getters.
     */
    public ArrayList<DEClassroomActivity> getPendingLastWeek() {
        return pendingLastWeek;
    }

    public ArrayList<DEClassroomActivity> getDueThisWeek() {
        return dueThisWeek;
    }

    public ArrayList<DEClassroomCourse> getCourses() {
        return courses;
    }
}
