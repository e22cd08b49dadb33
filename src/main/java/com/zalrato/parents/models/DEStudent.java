/*
 * Turns a student's JSON record into fields, nested pickers, responsibles and allergies, and
 * writes the same shape back with save. load reads the kinship types before the pickers, since
 * each picker is handed that list, and builds each nested DEResponsible with its own load. A
 * missing array leaves its list as it was. A missing birthday is kept as null so hasBirthDay can
 * tell it apart from a real date.
 */
package com.zalrato.parents.models;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.util.DEDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A student of the family, with the registration data the family keeps. */
public class DEStudent {

    private long idStudent;
    private String name = "";
    private String mediaURL = "";
    private long idMedia;
    /**
     * Created with the object, so load only sets the prefix and idMedia on this same DEImage.
     */
    private DEImage image = new DEImage();
    private String gender = "";
    private String healthPlanName = "";
    private String healthPlanNumber = "";
    private String comment = "";
    /**
     * null means no birthday is known; callers that must tell today apart from none use
     * hasBirthDay.
     */
    private DEDate birthday;
    private boolean confirmed;
    private final ArrayList<DEAlergy> alergyList = new ArrayList<>();
    /**
     * Not final: setNewPickerList swaps the whole list, and save writes whichever list is set at
     * that time.
     */
    private ArrayList<DEPicker> newPickerList = new ArrayList<>();
    private final ArrayList<DEResponsible> responsibleList = new ArrayList<>();
    private ArrayList<DECustomFieldGroup> customFieldGroups = new ArrayList<>();
    /**
     * Read before the pickers so the list object handed to each picker through setKinshipTypes is
     * already filled.
     */
    private final ArrayList<String> kinshipTypes = new ArrayList<>();

    /**
     * getJSONObject throws JSONException when an array entry is not an object, and that stops load
     * part way through.
     */
    public void load(JSONObject json) throws JSONException {
        idStudent = json.optLong("idStudent");
        name = json.optString("name");
        mediaURL = json.optString("mediaURL");
        idMedia = json.optLong("idMedia");
        image.setPrefix("student");
        image.setIdMedia(idMedia);
        gender = json.optString("gender");
        healthPlanName = json.optString("healthPlanName");
        healthPlanNumber = json.optString("healthPlanNumber");
        comment = json.optString("comment");
        // "" or no birthday: none given yet
        birthday = json.optString("birthday").isEmpty() ? null : new DEDate(json.optString("birthday"));
        confirmed = json.optBoolean("isConfirmed");
        JSONArray types = json.optJSONArray("kinshipTypes");
        // The null check inside each loop condition lets an absent array read as empty instead of
        // throwing.
        for (int i = 0; types != null && i < types.length(); i++)
            kinshipTypes.add(types.getString(i));
        JSONArray alergies = json.optJSONArray("alergies");
        for (int i = 0; alergies != null && i < alergies.length(); i++)
            alergyList.add(new DEAlergy(alergies.getJSONObject(i).optString("name")));
        JSONArray pickers = json.optJSONArray("pickers");
        for (int i = 0; pickers != null && i < pickers.length(); i++) {
            DEPicker picker = new DEPicker();
            picker.load(pickers.getJSONObject(i));
            picker.setKinshipTypes(kinshipTypes);
            newPickerList.add(picker);
        }
        JSONArray responsibles = json.optJSONArray("responsibles");
        for (int i = 0; responsibles != null && i < responsibles.length(); i++) {
            DEResponsible responsible = new DEResponsible();
            responsible.load(responsibles.getJSONObject(i));
            responsibleList.add(responsible);
        }
        customFieldGroups = DECustomFieldGroup.loadList(json.optJSONArray("customFieldGroups"));
    }

    /** The student as load reads it (the photo itself goes with the post). */
    public JSONObject save() throws JSONException {
        // Each allergy is written as an object holding only its name, matching how load reads it
        // back.
        JSONArray alergies = new JSONArray();
        for (DEAlergy alergy : alergyList)
            alergies.put(new JSONObject().put("name", alergy.getName()));
        JSONArray pickers = new JSONArray();
        for (DEPicker picker : newPickerList)
            pickers.put(picker.save());
        JSONArray responsibles = new JSONArray();
        for (DEResponsible responsible : responsibleList)
            responsibles.put(responsible.save());
        // A null birthday is written as an empty string, which load turns back into null;
        // kinshipTypes goes out as a plain array of strings.
        return new JSONObject()
                .put("idStudent", idStudent)
                .put("name", name)
                .put("mediaURL", mediaURL)
                .put("idMedia", idMedia)
                .put("gender", gender)
                .put("healthPlanName", healthPlanName)
                .put("healthPlanNumber", healthPlanNumber)
                .put("comment", comment)
                .put("birthday", birthday == null ? "" : birthday.toString())
                .put("isConfirmed", confirmed)
                .put("kinshipTypes", new JSONArray(kinshipTypes))
                .put("alergies", alergies)
                .put("pickers", pickers)
                .put("responsibles", responsibles)
                .put("customFieldGroups", DECustomFieldGroup.saveList(customFieldGroups));
    }

    public long getIdStudent() {
        return idStudent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    /**
     * gender holds "M", "F" or the server's text; any other value makes both isMale and isFemale
     * false.
     */
    public void setGenderMale() {
        gender = "M";
    }

    public void setGenderFemale() {
        gender = "F";
    }

    public boolean isMale() {
        return gender.equals("M");
    }

    public boolean isFemale() {
        return gender.equals("F");
    }

    public String getHealthPlanName() {
        return healthPlanName;
    }

    public void setHealthPlanName(String healthPlanName) {
        this.healthPlanName = healthPlanName;
    }

    public String getHealthPlanNumber() {
        return healthPlanNumber;
    }

    public void setHealthPlanNumber(String healthPlanNumber) {
        this.healthPlanNumber = healthPlanNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean hasBirthDay() {
        return birthday != null;
    }

    /** Today when no birthday was given. */
    public DEDate getBirthday() {
        return birthday != null ? birthday : new DEDate();
    }

    public void setBirthday(DEDate birthday) {
        this.birthday = birthday;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Returns the live list, so edits made through it are what save writes.
     */
    public ArrayList<DEAlergy> getAlergyList() {
        return alergyList;
    }

    public ArrayList<DEPicker> getNewPickerList() {
        return newPickerList;
    }

    public void setNewPickerList(ArrayList<DEPicker> newPickerList) {
        this.newPickerList = newPickerList;
    }

    public ArrayList<DEResponsible> getResponsibleList() {
        return responsibleList;
    }

    public ArrayList<DECustomFieldGroup> getCustomFieldGroups() {
        return customFieldGroups;
    }

    public ArrayList<String> getKinshipTypes() {
        return kinshipTypes;
    }
}
