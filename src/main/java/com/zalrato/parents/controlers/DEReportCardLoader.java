/*
 * Calls getReportCard and, on an ok answer, fills three results: time frames each paired with a
 * student, printable document types, and the video string. The lists are only appended to, never
 * cleared, so one instance serves one load.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.models.DEReportCardTimeFrame;
import com.zalrato.parents.models.DEStudent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Loads the report card: its time frames, the printable types and the video ("" for none). */
public class DEReportCardLoader extends DEServiceCaller {

    private final ArrayList<DEReportCardTimeFrame> timeFrames = new ArrayList<>();
    private final ArrayList<DEDocument> reportCardTypes = new ArrayList<>();
    /**
     * Stays "" when the call fails or the answer has no video.
     */
    private String reportCardVideo = "";

    public DEReportCardLoader(Activity activity) {
        super(activity, "reportCardService", "getReportCard");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/reportCardService.php";
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // A failed answer leaves all three results empty.
        if (!response.isResponseOk())
            return;
        JSONObject data = json.getJSONObject("data");
        // a student's time frames share one student, so its photo is fetched once
        HashMap<Long, DEStudent> students = new HashMap<>();
        // optJSONArray gives null when the key is missing or not an array; the loop condition
        // treats that as no frames.
        JSONArray frames = data.optJSONArray("timeFrames");
        for (int i = 0; frames != null && i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            // getJSONObject throws when a frame has no "student"; frames parsed before it stay in
            // the list.
            JSONObject studentJson = frame.getJSONObject("student");
            // Frames of the same student share one object: two frames with idStudent 7 create and
            // load the student once, then the second finds it in the map.
            DEStudent student = students.get(studentJson.optLong("idStudent"));
            if (student == null) {
                student = new DEStudent();
                student.load(studentJson);
                // Keyed by the loaded student's id, which the next frame's lookup compares with
                // its raw "idStudent".
                students.put(student.getIdStudent(), student);
            }
            timeFrames.add(new DEReportCardTimeFrame(frame.optString("title"), student));
        }
        JSONArray types = data.optJSONArray("reportCardTypes");
        for (int i = 0; types != null && i < types.length(); i++) {
            DEDocument type = new DEDocument();
            type.load(types.getJSONObject(i));
            reportCardTypes.add(type);
        }
        // optString yields "" when the key is absent.
        reportCardVideo = data.optString("video");
    }

    public ArrayList<DEReportCardTimeFrame> getTimeFrames() {
        return timeFrames;
    }

    public ArrayList<DEDocument> getReportCardTypes() {
        return reportCardTypes;
    }

    public String getReportCardVideo() {
        return reportCardVideo;
    }
}
