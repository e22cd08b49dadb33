package com.zalrato.parents.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field the school added to the registration. accessParents says what the family may do with
 * it: "hide", "edit", "mandatory" (edit, must not be empty) or anything else (read only).
 */
public class DECustomField {

    private long idCustomField;
    private String description = "";
    private String accessParents = "";
    private String value = "";

    public void load(JSONObject json) {
        idCustomField = json.optLong("idCustomField");
        description = json.optString("description");
        accessParents = json.optString("accessParents");
        value = json.optString("value");
    }

    public JSONObject save() throws JSONException {
        return new JSONObject()
                .put("idCustomField", idCustomField)
                .put("description", description)
                .put("accessParents", accessParents)
                .put("value", value);
    }

    public String getDescription() {
        return description;
    }

    public String getAccessParents() {
        return accessParents;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
