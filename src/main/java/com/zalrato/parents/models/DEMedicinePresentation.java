/*
 * Reads and writes a medicine presentation under "idPresentation" and "name". Identity is the id
 * alone, so equals and hashCode agree, and two objects with id 3 are equal whatever their names.
 */
package com.zalrato.parents.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A form a medicine comes in (drops, tablet, syrup…); id 0 is none. */
public class DEMedicinePresentation {

    private Integer id = 0;
    private String name = "";

    public void load(JSONObject json) {
        // optInt gives 0 when the key is missing, which is the "none" id.
        id = json.optInt("idPresentation");
        name = json.optString("name");
    }

    public JSONObject save() throws JSONException {
        return new JSONObject().put("idPresentation", id).put("name", name);
    }

    public Integer getId() {
        return id;
    }

    /** The spinner's label. */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DEMedicinePresentation && id.equals(((DEMedicinePresentation) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
