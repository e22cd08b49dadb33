/*
 * Reads and writes named groups of DECustomField objects in one JSON shape, {"name", "fields":
 * [...]}, so a group written by save can be read back by load. loadList and saveList do the same
 * for a whole array of groups.
 */
package com.zalrato.parents.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A titled group of custom fields. */
public class DECustomFieldGroup {

    private String name = "";
    private final ArrayList<DECustomField> fields = new ArrayList<>();

    public void load(JSONObject json) {
        name = json.optString("name");
        // A missing or non-array "fields" value gives a group with no fields instead of an error.
        JSONArray list = json.optJSONArray("fields");
        // Fields are appended, so load expects a fresh group.
        for (int i = 0; list != null && i < list.length(); i++) {
            DECustomField field = new DECustomField();
            field.load(list.optJSONObject(i));
            fields.add(field);
        }
    }

    public JSONObject save() throws JSONException {
        JSONArray list = new JSONArray();
        for (DECustomField field : fields)
            list.put(field.save());
        return new JSONObject().put("name", name).put("fields", list);
    }

    /** The groups of a "customFieldGroups" array. */
    static ArrayList<DECustomFieldGroup> loadList(JSONArray array) {
        ArrayList<DECustomFieldGroup> groups = new ArrayList<>();
        // A null array gives an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            DECustomFieldGroup group = new DECustomFieldGroup();
            group.load(array.optJSONObject(i));
            groups.add(group);
        }
        return groups;
    }

    /**
     * Inverse of loadList: one saved object per group, in the same order.
     */
    static JSONArray saveList(ArrayList<DECustomFieldGroup> groups) throws JSONException {
        JSONArray array = new JSONArray();
        for (DECustomFieldGroup group : groups)
            array.put(group.save());
        return array;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DECustomField> getFields() {
        return fields;
    }
}
