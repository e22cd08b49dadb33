/*
 * Converts one responsible's record between JSON and fields. load reads the person, the contact
 * lists and the custom field groups; save writes them back under the same keys; the setters let a
 * form edit the values in between. gender holds "M", "F" or whatever the server sent, so an empty
 * or other value answers false to both isMale and isFemale.
 */
package com.zalrato.parents.models;

import com.zalrato.common.file.DEImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A responsible of the family: the logged-in one, or one a student lists. */
public class DEResponsible {

    private long idResponsible;
    private String name = "";
    private String comments = "";
    private String gender = "";
    private String kinshipName = "";
    private long idMedia;
    private String mediaURL = "";
    /**
     * Stays null until load or setImage runs; load replaces it with a fresh DEImage each time.
     */
    private DEImage image;
    private final ArrayList<DETelephone> telephoneList = new ArrayList<>();
    private final ArrayList<DEEmail> emailList = new ArrayList<>();
    /**
     * Replaced as a whole by load, not cleared like the telephone and email lists. A list obtained
     * earlier from getCustomFieldGroups therefore no longer belongs to this record.
     */
    private ArrayList<DECustomFieldGroup> customFieldGroups = new ArrayList<>();

    public void load(JSONObject json) {
        idResponsible = json.optLong("idResponsible");
        name = json.optString("name");
        comments = json.optString("comments");
        gender = json.optString("gender");
        kinshipName = json.optString("kinshipName");
        // The photo is keyed by idMedia, not by idResponsible.
        idMedia = json.optLong("idMedia");
        mediaURL = json.optString("mediaURL");
        image = new DEImage();
        image.setPrefix("responsible");
        image.setIdMedia(idMedia);
        // Cleared before each refill so loading again gives only the new telephones; a missing
        // array leaves the list empty.
        telephoneList.clear();
        JSONArray telephones = json.optJSONArray("telephones");
        for (int i = 0; telephones != null && i < telephones.length(); i++)
            telephoneList.add(new DETelephone(telephones.optJSONObject(i).optString("telephoneNumber")));
        emailList.clear();
        JSONArray emails = json.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++)
            emailList.add(new DEEmail(emails.optJSONObject(i).optString("emailAddress")));
        customFieldGroups = DECustomFieldGroup.loadList(json.optJSONArray("customFieldGroups"));
    }

    /** The record as load reads it (the photo itself goes with the post). */
    public JSONObject save() throws JSONException {
        // Telephones and emails are written as objects with a single key each, the shape load
        // reads them from.
        JSONArray telephones = new JSONArray();
        for (DETelephone telephone : telephoneList)
            telephones.put(new JSONObject().put("telephoneNumber", telephone.getTelephoneNumber()));
        JSONArray emails = new JSONArray();
        for (DEEmail email : emailList)
            emails.put(new JSONObject().put("emailAddress", email.getEmailAddress()));
        return new JSONObject()
                .put("idResponsible", idResponsible)
                .put("name", name)
                .put("comments", comments)
                .put("gender", gender)
                .put("kinshipName", kinshipName)
                .put("idMedia", idMedia)
                .put("mediaURL", mediaURL)
                .put("telephones", telephones)
                .put("emails", emails)
                .put("customFieldGroups", DECustomFieldGroup.saveList(customFieldGroups));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * The setters write the same codes the checks below compare against.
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

    public String getKinshipName() {
        return kinshipName;
    }

    public void setKinshipName(String kinshipName) {
        this.kinshipName = kinshipName;
    }

    /**
     * Returns the live list, not a copy: adding to it changes what save writes.
     */
    public ArrayList<DETelephone> getTelephoneList() {
        return telephoneList;
    }

    public ArrayList<DEEmail> getEmailList() {
        return emailList;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public ArrayList<DECustomFieldGroup> getCustomFieldGroups() {
        return customFieldGroups;
    }
}
