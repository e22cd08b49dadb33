package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEStudent;

import org.json.JSONObject;

/**
 * Saves a student's registration data (pickers with the server paths of their uploaded files),
 * with the photo when the user changed it. Once saved, the student counts as confirmed.
 */
public class DEStudentPost extends DEServiceCaller {

    private DEStudent student;

    public DEStudentPost(Activity activity) {
        super(activity, "responsible", "setStudent");
    }

    public void setStudent(DEStudent student) {
        this.student = student;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("student", student.save());
        DEResponsiblePost.putChangedImage(parameters, student.getImage());
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (response.isResponseOk())
            student.setConfirmed(true);
    }
}
