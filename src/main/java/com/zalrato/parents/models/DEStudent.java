package com.zalrato.parents.models;

import com.zalrato.common.file.DEImage;

import org.json.JSONObject;

/** A student of the family. */
public class DEStudent {

    private long idStudent;
    private String name = "";
    private String mediaURL = "";
    private final DEImage image = new DEImage();

    public void load(JSONObject json) {
        idStudent = json.optLong("idStudent");
        name = json.optString("name");
        mediaURL = json.optString("mediaURL");
        image.setPrefix("student");
        image.setIdMedia(json.optLong("idMedia"));
    }

    public long getIdStudent() {
        return idStudent;
    }

    public String getName() {
        return name;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public DEImage getImage() {
        return image;
    }
}
