/*
 * Represents one medicine of a student and converts it to and from JSON. load resets every field
 * from the server's object, so one instance can be reloaded. save writes the same keys back except
 * idStudent, which load takes as a separate argument that the caller must supply again. The photo
 * exists only as a DEImage holding a media id, with mediaURL kept alongside as plain text.
 */
package com.zalrato.parents.models;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A student's medicine: name, dose, presentation, period, times of the day and photo. */
public class DEMedicineData {

    /**
     * Boxed Long, so a setter can store null; the default is 0.
     */
    private Long idStudent = 0L;
    private Long idMedicine = 0L;
    private String name = "";
    private String dose = "";
    /**
     * Not null after construction or load, since both create a fresh presentation.
     */
    private DEMedicinePresentation presentation = new DEMedicinePresentation();
    private DEDate startDate = new DEDate();
    private DEDate endDate = new DEDate();
    private final ArrayList<DETime> timeList = new ArrayList<>();
    private DEImage image;
    private String mediaURL = "";

    public void load(Long idStudent, JSONObject json) throws JSONException {
        this.idStudent = idStudent;
        idMedicine = json.optLong("idMedicine");
        name = json.optString("name");
        dose = json.optString("dose");
        // A fresh object replaces the old one; when "presentation" is missing or not an object, it
        // keeps id 0 and an empty name.
        presentation = new DEMedicinePresentation();
        if (json.optJSONObject("presentation") != null)
            presentation.load(json.getJSONObject("presentation"));
        startDate = new DEDate(json.optString("startDate"));
        endDate = new DEDate(json.optString("endDate"));
        // Cleared first so a reload replaces the times instead of adding to them.
        timeList.clear();
        JSONArray times = json.optJSONArray("times");
        // Entries keep the order of the JSON array.
        for (int i = 0; times != null && i < times.length(); i++)
            timeList.add(new DETime(times.getString(i)));
        mediaURL = json.optString("mediaURL");
        // the photo is stored under its media id; none when the id is 0
        image = null;
        // optLong gives 0 for a missing key, so a medicine without idMedia has no image.
        if (json.optLong("idMedia") > 0) {
            image = new DEImage();
            image.setIdMedia(json.optLong("idMedia"));
        }
    }

    public JSONObject save() throws JSONException {
        // Times are written with DETime.toString, in list order.
        JSONArray times = new JSONArray();
        for (DETime time : timeList)
            times.put(time.toString());
        // Writes idMedia 0 when there is no image, which load reads back as no image, so a save
        // then load keeps that state.
        return new JSONObject()
                .put("idMedicine", idMedicine)
                .put("name", name)
                .put("dose", dose)
                .put("presentation", presentation.save())
                .put("startDate", startDate.toString())
                .put("endDate", endDate.toString())
                .put("times", times)
                .put("idMedia", image != null ? image.getIdMedia() : 0L)
                .put("mediaURL", mediaURL);
    }

    public Long getIdStudent() {
        return idStudent;
    }

    public void setIdStudent(Long idStudent) {
        this.idStudent = idStudent;
    }

    public Long getIdMedicine() {
        return idMedicine;
    }

    public void setIdMedicine(Long idMedicine) {
        this.idMedicine = idMedicine;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDose() {
        return dose;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public DEMedicinePresentation getPresentation() {
        return presentation;
    }

    public void setPresentation(DEMedicinePresentation presentation) {
        this.presentation = presentation;
    }

    public DEDate getStartDate() {
        return startDate;
    }

    public void setStartDate(DEDate startDate) {
        this.startDate = startDate;
    }

    public DEDate getEndDate() {
        return endDate;
    }

    public void setEndDate(DEDate endDate) {
        this.endDate = endDate;
    }

    public void addTime(DETime time) {
        timeList.add(time);
    }

    public ArrayList<DETime> getTimeList() {
        // Returns the live list; addTime and changes made through this list both alter what save
        // writes.
        return timeList;
    }

    public DEImage getImage() {
        return image;
    }

    /**
     * Passing null removes the photo; save then writes idMedia 0.
     */
    public void setImage(DEImage image) {
        this.image = image;
    }

    public String getMediaURL() {
        return mediaURL;
    }
}
