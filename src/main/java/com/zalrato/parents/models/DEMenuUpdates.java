package com.zalrato.parents.models;

import com.zalrato.common.util.DEDate;

import org.json.JSONException;
import org.json.JSONObject;

/** The main menu's state as the server sends it: flags, counters and the school's settings. */
public class DEMenuUpdates {

    private JSONObject data = new JSONObject();

    public void load(JSONObject json) throws JSONException {
        data = new JSONObject(json.toString());
    }

    public JSONObject save() {
        return data;
    }

    public boolean isStudentLogin() {
        return data.optBoolean("isStudentLogin");
    }

    public boolean isFinancialResponsible() {
        return data.optBoolean("isFinancialResponsible");
    }

    public boolean isEnableSendNotification() {
        return data.optBoolean("enableSendNotification");
    }

    public boolean isEnableSendAudio() {
        return data.optBoolean("enableSendAudio");
    }

    public boolean isEnableNotificationSendStudent() {
        return data.optBoolean("enableNotificationSendStudent");
    }

    public int getReportCardCount() {
        return data.optInt("reportCardCount");
    }

    public DEDate getNextDueDate() {
        return new DEDate(data.optString("nextDueDate"));
    }
}
