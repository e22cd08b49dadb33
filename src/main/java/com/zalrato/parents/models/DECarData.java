package com.zalrato.parents.models;

import org.json.JSONObject;

/** The car the family arrives in; a new one is empty, meaning no default car. */
public class DECarData {

    private final JSONObject data = new JSONObject();

    public String save() {
        return data.toString();
    }
}
