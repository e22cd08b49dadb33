package com.zalrato.parents.models;

import org.json.JSONObject;

/** The school gate the family arrives at; a new one is empty, meaning no default gate. */
public class DEGateData {

    private final JSONObject data = new JSONObject();

    public String save() {
        return data.toString();
    }
}
