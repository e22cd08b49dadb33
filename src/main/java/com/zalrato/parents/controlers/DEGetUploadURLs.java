/*
 * Asks the upload service for one upload slot per file. The request lists the files' MIME types in
 * list order, and the answer's uploadURLs are written back into the same DEUploadFile objects by
 * position. The list passed to the constructor is the one filled in, so after a successful answer
 * the caller's own files carry their upload address and filePath. The callback given is handed to
 * the base class.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Asks where to upload files: each file gets its upload address and the server's filePath. */
public class DEGetUploadURLs extends DEServiceCaller {

    private final ArrayList<DEUploadFile> fileUploads;

    public DEGetUploadURLs(Activity activity, ServiceCallback callback, ArrayList<DEUploadFile> fileUploads) {
        super(activity, "uploadService", "getUploadURLs");
        this.fileUploads = fileUploads;
        setServiceCallback(callback);
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/uploadService.php";
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONArray mimeTypes = new JSONArray();
        // The order of mimeTypes follows fileUploads, and the answer is matched back to the files
        // by that same index.
        for (DEUploadFile file : fileUploads)
            mimeTypes.put(file.getMimeType());
        return new JSONObject().put("uploadMimeTypes", mimeTypes);
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        // Throws JSONException when data or uploadURLs is missing.
        JSONArray urls = json.getJSONObject("data").getJSONArray("uploadURLs");
        // Stops at the shorter of the two lists: with 3 files and 2 URLs only the first 2 files
        // are filled, and the third keeps its previous values; extra URLs are ignored.
        for (int i = 0; i < urls.length() && i < fileUploads.size(); i++) {
            fileUploads.get(i).setUploadAddress(urls.getJSONObject(i).getString("uploadUrl"));
            fileUploads.get(i).setFilePath(urls.getJSONObject(i).getString("filePath"));
        }
    }

    /**
     * Returns the list passed in, not a copy.
     */
    public ArrayList<DEUploadFile> getFileUploads() {
        return fileUploads;
    }
}
