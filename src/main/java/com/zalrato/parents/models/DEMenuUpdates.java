/*
 * Keeps the server's main-menu response as one JSONObject and exposes each setting through a
 * getter that reads its key on demand. Nothing is parsed up front, so a missing key yields the opt
 * default (false, 0 or an empty string) instead of an error. setAndroidAlarms is the one method
 * with side effects: it turns the "alarms" array into system alarms, and DEAlarmReceiver shows
 * their broadcasts as notifications.
 */
package com.zalrato.parents.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.messaging.DEAlarmReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The main menu's state as the server sends it: the school's settings and theme, the user's role,
 * counters, pending surveys, consent, the trip and the school image.
 */
public class DEMenuUpdates {

    private JSONObject data = new JSONObject();

    public void load(JSONObject json) throws JSONException {
        // Copies through text, so later changes to the caller's object do not reach this one;
        // earlier data is replaced, not merged.
        data = new JSONObject(json.toString());
    }

    public JSONObject save() {
        // Returns the held object itself, so changes to it alter what the getters see.
        return data;
    }

    /**
     * Schedules the reminders the school sent ("alarms": [{"id", "time": "yyyy-MM-dd HH:mm:ss",
     * "title", "text"}]) as local alarms; each shows its text as a notification when due.
     */
    public void setAndroidAlarms(Context context) {
        JSONArray alarms = data.optJSONArray("alarms");
        // Without an "alarms" array nothing is scheduled, and alarms set by earlier calls stay as
        // they are.
        if (alarms == null)
            return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The pattern is read in the device's default time zone; Locale.US keeps parsing
        // independent of the user's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            try {
                Date time = format.parse(alarm.optString("time"));
                // Times already past are skipped. A parse failure, or an entry that is not an
                // object, throws and lands in the catch below.
                if (time == null || time.getTime() < System.currentTimeMillis())
                    continue;
                Intent intent = new Intent(context, DEAlarmReceiver.class)
                        .putExtra("title", alarm.optString("title"))
                        .putExtra("text", alarm.optString("text"));
                // The alarm's id is the request code. With FLAG_UPDATE_CURRENT, a later entry with
                // the same id updates the earlier one's extras, and set then replaces its time, so
                // two entries with id 7 leave only the second scheduled. FLAG_IMMUTABLE declares
                // the mutability that newer Android versions require.
                PendingIntent pending = PendingIntent.getBroadcast(context, alarm.optInt("id"), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // set lets the system defer delivery, so the notification may come somewhat after
                // the stated time; RTC_WAKEUP wakes the device for it.
                manager.set(AlarmManager.RTC_WAKEUP, time.getTime(), pending);
            } catch (Exception e) {
                // an alarm with an unreadable time is skipped
            }
        }
    }

    public String getLayoutTheme() {
        // Empty string when the key is absent.
        return data.optString("layoutTheme");
    }

    public JSONArray getPendingSurveys() {
        // Null when the key is missing or its value is not an array.
        return data.optJSONArray("pendingSurveys");
    }

    public String getConsentFormUserState() {
        return data.optString("consentFormUserState");
    }

    public Integer getConsentFormDaysOfFirstView() {
        // Boxed from optInt, so never null; 0 when the key is absent.
        return data.optInt("consentFormDaysOfFirstView");
    }

    public boolean isContactDataUpdateRequired() {
        return data.optBoolean("isContactDataUpdateRequired");
    }

    public String getRequestDataUpdateTitle() {
        return data.optString("requestDataUpdateTitle");
    }

    public String getRequestDataUpdateText() {
        return data.optString("requestDataUpdateText");
    }

    public String getDataUpdateType() {
        return data.optString("dataUpdateType");
    }

    public boolean isCheckinForced() {
        return data.optBoolean("isCheckinForced");
    }

    public boolean isPaymentAlert() {
        return data.optBoolean("isPaymentAlert");
    }

    public String getPaymentURL() {
        return data.optString("paymentURL");
    }

    public boolean isReviewEnabled() {
        return data.optBoolean("isReviewEnabled");
    }

    public boolean isActiveTrip() {
        return data.optBoolean("isActiveTrip");
    }

    public long getIdTrip() {
        // 0 when the key is absent, matching DELogin's use of 0 for no trip.
        return data.optLong("idTrip");
    }

    public boolean isTokenExpired() {
        // False when the key is absent, so a missing key never reads as expired.
        return data.optBoolean("isTokenExpired");
    }

    public Long getIdSchoolImage() {
        // Boxed from optLong, so never null; 0 when the key is absent.
        return data.optLong("idSchoolImage");
    }

    public String getSchoolMediaURL() {
        return data.optString("schoolMediaURL");
    }

    /**
     * These feature switches read false when their key is absent, so a response without a key
     * disables that feature.
     */
    public boolean isCheckinEnabled() {
        return data.optBoolean("isCheckinEnabled");
    }

    public boolean isEnableMaintainMedicines() {
        return data.optBoolean("enableMaintainMedicines");
    }

    public boolean isEnableMedicineGuidelines() {
        return data.optBoolean("enableMedicineGuidelines");
    }

    public String getMedicineGuidelinesTitle() {
        return data.optString("medicineGuidelinesTitle");
    }

    public String getMedicineGuidelinesUrl() {
        return data.optString("medicineGuidelinesUrl");
    }

    public String getMedicineGuidelinesFileName() {
        return data.optString("medicineGuidelinesFileName");
    }

    public boolean isClassDiaryEnabled() {
        return data.optBoolean("isClassDiaryEnabled");
    }

    public boolean isJustifyPresenceEnabled() {
        return data.optBoolean("isJustifyPresenceEnabled");
    }

    public boolean isArrivingAtSchoolEnabled() {
        return data.optBoolean("isArrivingAtSchoolEnabled");
    }

    public boolean isReportCardEnabled() {
        return data.optBoolean("isReportCardEnabled");
    }

    public boolean isGoogleClassroomEnabled() {
        return data.optBoolean("isGoogleClassroomEnabled");
    }

    public boolean isCamerasEnabled() {
        return data.optBoolean("isCamerasEnabled");
    }

    public boolean isMktEnabled() {
        return data.optBoolean("isMktEnabled");
    }

    public boolean isEnablePublishTimeline() {
        return data.optBoolean("enablePublishTimeline");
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

    /**
     * Counters read 0 when the server omits them.
     */
    public int getReportCardCount() {
        return data.optInt("reportCardCount");
    }

    public int getTimelineCount() {
        return data.optInt("timelineCount");
    }

    public int getNotificationCount() {
        return data.optInt("notificationCount");
    }

    public int getDocumentCount() {
        return data.optInt("documentCount");
    }

    public DEDate getNextDueDate() {
        // Builds a new DEDate on every call from the raw string, which is empty when the key is
        // missing.
        return new DEDate(data.optString("nextDueDate"));
    }
}
