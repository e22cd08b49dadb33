package com.zalrato.common.models;

import android.net.Uri;

import com.zalrato.common.file.DEUploadFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A person the family allows to pick the student up, with the document file attached to it.
 * imageUpload describes that file; while it carries "uploadFile" the file still has to be sent.
 */
public class DEPicker {

    private long idPicker;
    private String name = "";
    private String kinshipName = "";
    private ArrayList<String> kinshipTypes = new ArrayList<>();
    private JSONObject imageUpload = new JSONObject();

    public void load(JSONObject json) throws JSONException {
        idPicker = json.optLong("idPicker");
        name = json.optString("name");
        kinshipName = json.optString("kinshipName");
        kinshipTypes = new ArrayList<>();
        JSONArray types = json.optJSONArray("kinshipTypes");
        for (int i = 0; types != null && i < types.length(); i++)
            kinshipTypes.add(types.getString(i));
        JSONObject upload = json.optJSONObject("imageUpload");
        imageUpload = upload != null ? upload : new JSONObject();
        // a file picked but not sent yet is picked up again from its Uri
        if (imageUpload.optString("filePath").isEmpty() && imageUpload.has("fileUri"))
            imageUpload.put("uploadFile", new DEUploadFile(Uri.parse(imageUpload.getString("fileUri")), imageUpload.optString("mimeType")));
    }

    /** The picker as load reads it; the pending file object itself is left out. */
    public JSONObject save() throws JSONException {
        JSONObject upload = new JSONObject(imageUpload.toString());
        upload.remove("uploadFile");
        return new JSONObject()
                .put("idPicker", idPicker)
                .put("name", name)
                .put("kinshipName", kinshipName)
                .put("kinshipTypes", new JSONArray(kinshipTypes))
                .put("imageUpload", upload);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKinshipName() {
        return kinshipName;
    }

    public void setKinshipName(String kinshipName) {
        this.kinshipName = kinshipName;
    }

    public ArrayList<String> getKinshipTypes() {
        return kinshipTypes;
    }

    public void setKinshipTypes(ArrayList<String> kinshipTypes) {
        this.kinshipTypes = kinshipTypes;
    }

    public JSONObject getImageUpload() {
        return imageUpload;
    }

    public void setImageUpload(JSONObject imageUpload) {
        this.imageUpload = imageUpload;
    }
}
