/*
 * Calls getStudents and loads the answer's students array into a StudentList kept by the loader.
 * StudentList also works on its own: lookup by id, the first unconfirmed student, and conversion
 * back to a JSON array. The loader returns the same list object before and after an answer.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEStudent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Loads the family's students with their registration data. */
public class DEStudentsDataLoader extends DEServiceCaller {

    /** The loaded students. */
    public static class StudentList {
        private final ArrayList<DEStudent> list = new ArrayList<>();

        public ArrayList<DEStudent> getList() {
            return list;
        }

        /** null when no student has that id. */
        public DEStudent findByID(Long idStudent) {
            for (DEStudent student : list)
                if (student.getIdStudent() == idStudent)
                    return student;
            return null;
        }

        /** The first student whose data is not confirmed yet, or null. */
        public DEStudent findNextNotConfirmed() {
            // Order is that of the server's array, so with confirmed flags [true, false, false]
            // the second student is returned.
            for (DEStudent student : list)
                if (!student.isConfirmed())
                    return student;
            return null;
        }

        public JSONArray save() throws Exception {
            JSONArray array = new JSONArray();
            // One object per student in list order, the counterpart of load.
            for (DEStudent student : list)
                array.put(student.save());
            return array;
        }

        public void load(JSONArray array) throws Exception {
            // Cleared first so a reload replaces the students instead of appending; if a student
            // fails to parse, the exception propagates and the students loaded before it remain.
            list.clear();
            for (int i = 0; i < array.length(); i++) {
                DEStudent student = new DEStudent();
                student.load(array.getJSONObject(i));
                list.add(student);
            }
        }
    }

    private final StudentList studentList = new StudentList();

    public DEStudentsDataLoader(Activity activity) {
        super(activity, "responsible", "getStudents");
    }

    public StudentList getStudentList() {
        return studentList;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // A failed answer leaves the previous list untouched.
        if (response.isResponseOk())
            studentList.load(json.getJSONObject("data").getJSONArray("students"));
    }
}
