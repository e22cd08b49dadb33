/*
 * Turns one JSON record of the contact list into fields and back. loadForList reads every key with
 * the opt defaults (0, false or an empty string) and then looks up the picture. save writes the
 * same keys without the picture. The list screen reads getListMainTitle and getListSubTitle, and
 * the search term can be replaced after loading.
 */
package com.zalrato.parents.models;

import android.content.Context;

import com.zalrato.common.file.DEImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message channel, or a person writing in one. Staff and responsibles have ids of their own,
 * so a contact is known by its id with isResponsible. The picture comes from the cache that
 * saveImageCache filled when it was downloaded.
 */
public class DENotificationContact {

    /**
     * Needed by loadForList to read the picture from the device cache.
     */
    private final Context context;
    private long idContact;
    private boolean isResponsible;
    private boolean isMe;
    private String name = "";
    private String description = "";
    private String studentName = "";
    private String mediaURL = "";
    private int unreadCount;
    private String searchTerm = "";
    private DEImage image = new DEImage();

    public DENotificationContact(Context context) {
        this.context = context;
    }

    public void loadForList(JSONObject json) {
        idContact = json.optLong("idContact");
        isResponsible = json.optBoolean("isResponsible");
        isMe = json.optBoolean("isMe");
        name = json.optString("name");
        description = json.optString("description");
        studentName = json.optString("studentName");
        mediaURL = json.optString("mediaURL");
        unreadCount = json.optInt("unreadCount");
        searchTerm = json.optString("searchTerm");
        // A fresh image on each load, so a picture from a previous load never stays. The prefix
        // keeps a responsible and a staff contact with the same id apart: id 7 is looked up under
        // notificationResponsible or under notificationContact.
        image = new DEImage();
        image.setPrefix(isResponsible ? "notificationResponsible" : "notificationContact");
        image.setIdMedia(idContact);
        image.loadFromCache(context);
    }

    /**
     * Only the text fields are written; the picture is rebuilt from the cache when loadForList
     * reads this record back.
     */
    public JSONObject save() throws JSONException {
        return new JSONObject()
                .put("idContact", idContact)
                .put("isResponsible", isResponsible)
                .put("isMe", isMe)
                .put("name", name)
                .put("description", description)
                .put("studentName", studentName)
                .put("mediaURL", mediaURL)
                .put("unreadCount", unreadCount)
                .put("searchTerm", searchTerm);
    }

    public CharSequence getListMainTitle() {
        return name;
    }

    /** A responsible sees the student the channel is about; otherwise the channel's description. */
    public CharSequence getListSubTitle(boolean isStudentLogin) {
        // In a student login the description is always shown; a responsible gets the description
        // only when studentName is empty.
        if (!isStudentLogin && !studentName.isEmpty())
            return studentName;
        return description;
    }

    public long getIdContact() {
        return idContact;
    }

    public boolean isResponsible() {
        return isResponsible;
    }

    public boolean isMe() {
        return isMe;
    }

    public String getName() {
        return name;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public DEImage getImage() {
        return image;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
