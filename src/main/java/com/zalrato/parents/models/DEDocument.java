/*
 * Holds one school document read from JSON. load fills every field. Afterwards only the link and
 * URL setters change it, so a caller can swap either address without reloading.
 */
package com.zalrato.parents.models;

import org.json.JSONObject;

/** A document of the school: text, link or file. */
public class DEDocument {

    private long idDocument;
    /**
     * Unlike the other strings, this can be null: the server may send no title or a JSON null.
     */
    private String title;
    private String mimeType = "";
    private String documentText = "";
    private String documentLink = "";
    private String fileName = "";
    private String documentURL = "";
    private boolean read;

    public void load(JSONObject json) {
        idDocument = json.optLong("idDocument");
        // isNull is true both for an absent key and for an explicit null, so either case stores
        // null instead of a string.
        title = json.isNull("title") ? null : json.optString("title");
        mimeType = json.optString("mimeType");
        documentText = json.optString("documentText");
        documentLink = json.optString("documentLink");
        fileName = json.optString("fileName");
        documentURL = json.optString("documentURL");
        // Read from the "isRead" key; when it is absent the document counts as unread.
        read = json.optBoolean("isRead");
    }

    public long getIdDocument() {
        return idDocument;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRead() {
        return read;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDocumentText() {
        return documentText;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDocumentLink() {
        return documentLink;
    }

    public void setDocumentLink(String documentLink) {
        this.documentLink = documentLink;
    }

    public String getDocumentURL() {
        return documentURL;
    }

    public void setDocumentURL(String documentURL) {
        this.documentURL = documentURL;
    }
}
