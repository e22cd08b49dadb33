/*
 * Parses Classroom work items out of a JSON array into a list the caller supplies. loadList is the
 * only place the fields are set; afterwards the class offers read-only getters.
 */
package com.zalrato.parents.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A Classroom work item; dates are null when the server sends none. */
public class DEClassroomActivity {

    private String courseName = "";
    private String workTitle = "";
    private String workDescription = "";
    private DEDate dueDate;
    private DEDate postDate;
    private int isLate;

    /**
     * Appends to the list without clearing it, so calling it twice on one list holds each item
     * twice; the list belongs to the caller.
     */
    static void loadList(JSONArray array, List<DEClassroomActivity> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONSafe safe = new JSONSafe(array.getJSONObject(i));
            DEClassroomActivity activity = new DEClassroomActivity();
            activity.courseName = safe.getString("courseName");
            activity.workTitle = safe.getString("workTitle");
            activity.workDescription = safe.getString("workDescription");
            String due = safe.getString("dueDate");
            String posted = safe.getString("postDate");
            // An empty date string yields null rather than a DEDate, so readers of getDueDate and
            // getPostDate must check for null.
            activity.dueDate = due.isEmpty() ? null : new DEDate(due);
            activity.postDate = posted.isEmpty() ? null : new DEDate(posted);
            // Kept as the number the server sends, not converted to a boolean.
            activity.isLate = safe.getInt("isLate");
            list.add(activity);
        }
    }

    public String getCourseName() {
        return courseName;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    public String getWorkDescription() {
        return workDescription;
    }

    public DEDate getDueDate() {
        return dueDate;
    }

    public DEDate getPostDate() {
        return postDate;
    }

    /** 1 when the work is late. */
    public int getIsLate() {
        return isLate;
    }
}
