/*
 * Holds one chat message read from the server's JSON and written back under the same keys for
 * storage. load fills every field, sets up the DEImage the message's medium is shown with, and
 * unpacks the quoted earlier message. save writes back the keys load reads. filePath, dataUri,
 * view and imageAnswered are set only through their setters and are never saved, so they last only
 * as long as this object.
 */
package com.zalrato.parents.models;

import android.net.Uri;
import android.view.View;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.util.DEDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of a conversation: text, or a medium (image, video, audio, file) at mediaURL with a
 * thumbnail at thumbnailURL; optionally the reply to an earlier message (the "Answered" fields).
 * Its date ("yyyy-MM-dd HH:mm:ss") gives both getDate and getTime.
 */
public class DENotificationMessage {

    /**
     * Boxed Long; the constructor's value stands until load overwrites it with the JSON's
     * idMessage, which is 0 when that key is missing.
     */
    private Long idMessage;
    private long fromID;
    private boolean isFromResponsible;
    private boolean isFromMe;
    private String message = "";
    /**
     * Defaults to plain text, the same value load uses when the JSON has no mimeType.
     */
    private String mimeType = "text/plain";
    private String mediaURL = "";
    private String thumbnailURL = "";
    private long idMedia;
    private String originalFileName = "";
    private String filePath = "";
    /**
     * The date exactly as received, kept so save writes it back unchanged instead of reformatting
     * the parsed date.
     */
    private String dateText = "";
    private DEDate date = new DEDate();
    private DEImage image = new DEImage();
    private Uri dataUri;
    private View view;

    /**
     * 0 means the message quotes nothing; load derives notificationMessageAnsweredActive from this
     * being above 0.
     */
    private Long idNotificationMessageAnswered = 0L;
    private String contentsAnswered = "";
    private String mimeTypeAnswered = "";
    private String mediaURLAnswered = "";
    private String thumbnailURLAnswered = "";
    private DEDate dateAnswered;
    private DEDate timeAnswered;
    /**
     * Not read by load; stays null until a caller sets it with setImageAnswered.
     */
    private DEImage imageAnswered;
    private long fromIDAnswered;
    private boolean notificationMessageAnsweredActive;

    /**
     * Wraps the id in a Long; DENotificationMessages passes 0 here and relies on load to replace
     * it.
     */
    public DENotificationMessage(long idMessage) {
        this.idMessage = idMessage;
    }

    public void load(JSONObject json) {
        idMessage = json.optLong("idMessage");
        fromID = json.optLong("fromID");
        isFromResponsible = json.optBoolean("isFromResponsible");
        isFromMe = json.optBoolean("isFromMe");
        message = json.optString("message");
        // The fallback applies only when the key is absent or null; a present empty string is kept
        // as it is.
        mimeType = json.optString("mimeType", "text/plain");
        mediaURL = json.optString("mediaURL");
        thumbnailURL = json.optString("thumbnailURL");
        idMedia = json.optLong("idMedia");
        originalFileName = json.optString("originalFileName");
        dateText = json.optString("date");
        date = new DEDate(dateText);
        // images and videos show their thumbnail, stored apart from the full image
        image = new DEImage();
        image.setPrefix("notificationMessage");
        image.setIdMedia(idMedia);
        // The thumbnail flag is on exactly when the server gave a thumbnailURL. The image is keyed
        // by idMedia, so two messages with the same medium share one key.
        image.setThumbnail(!thumbnailURL.isEmpty());
        idNotificationMessageAnswered = json.optLong("idNotificationMessageAnswered");
        // Example: idNotificationMessageAnswered 42 marks the reply active. A missing key reads as
        // 0 and leaves it off, and the Answered fields then hold empty strings.
        notificationMessageAnsweredActive = idNotificationMessageAnswered > 0;
        contentsAnswered = json.optString("contentsAnswered");
        mimeTypeAnswered = json.optString("mimeTypeAnswered");
        mediaURLAnswered = json.optString("mediaURLAnswered");
        thumbnailURLAnswered = json.optString("thumbnailURLAnswered");
        // One DEDate parsed from dateAnswered is put in both fields, so they are the same object;
        // a missing key passes an empty string to DEDate.
        dateAnswered = timeAnswered = new DEDate(json.optString("dateAnswered"));
        fromIDAnswered = json.optLong("fromIDAnswered");
    }

    public JSONObject save() throws JSONException {
        // dateAnswered is null before load or after setDateAnswered(null), and is then written as
        // an empty string. When set, it goes out through toString rather than as the received
        // text.
        return new JSONObject()
                .put("idMessage", idMessage)
                .put("fromID", fromID)
                .put("isFromResponsible", isFromResponsible)
                .put("isFromMe", isFromMe)
                .put("message", message)
                .put("mimeType", mimeType)
                .put("mediaURL", mediaURL)
                .put("thumbnailURL", thumbnailURL)
                .put("idMedia", idMedia)
                .put("originalFileName", originalFileName)
                .put("date", dateText)
                .put("idNotificationMessageAnswered", idNotificationMessageAnswered)
                .put("contentsAnswered", contentsAnswered)
                .put("mimeTypeAnswered", mimeTypeAnswered)
                .put("mediaURLAnswered", mediaURLAnswered)
                .put("thumbnailURLAnswered", thumbnailURLAnswered)
                .put("dateAnswered", dateAnswered != null ? dateAnswered.toString() : "")
                .put("fromIDAnswered", fromIDAnswered);
    }

    public Long getIdMessage() { return idMessage; }
    public void setIdMessage(Long idMessage) { this.idMessage = idMessage; }
    public long getIdMedia() { return idMedia; }
    public void setIdMedia(long idMedia) { this.idMedia = idMedia; }
    public long getFromID() { return fromID; }
    public void setFromID(long fromID) { this.fromID = fromID; }
    public boolean isFromResponsible() { return isFromResponsible; }
    public void setIsFromResponsible(boolean isFromResponsible) { this.isFromResponsible = isFromResponsible; }
    public boolean isFromMe() { return isFromMe; }
    public void setIsFromMe(boolean isFromMe) { this.isFromMe = isFromMe; }
    public String getMessage() { return message; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getMediaURL() { return mediaURL; }
    public void setMediaURL(String mediaURL) { this.mediaURL = mediaURL; }
    public String getThumbnailURL() { return thumbnailURL; }
    public String getOriginalFileName() { return originalFileName; }
    /**
     * A null name is stored as an empty string, so getOriginalFileName never returns null.
     */
    public void setOriginalFileName(String originalFileName) { this.originalFileName = originalFileName != null ? originalFileName : ""; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public DEDate getDate() { return date; }
    public DEDate getTime() { return date; }
    public DEImage getImage() { return image; }
    public void setImage(DEImage image) { this.image = image; }
    public Uri getDataUri() { return dataUri; }
    public void setDataUri(Uri dataUri) { this.dataUri = dataUri; }
    /** The row that shows this message now, bound by the adapter; null when none. */
    public View getView() { return view; }
    public void setView(View view) { this.view = view; }

    public Long getIdNotificationMessageAnswered() { return idNotificationMessageAnswered; }
    public void setIdNotificationMessageAnswered(Long id) { this.idNotificationMessageAnswered = id; }
    public String getContentsAnswered() { return contentsAnswered; }
    public void setContentsAnswered(String contentsAnswered) { this.contentsAnswered = contentsAnswered; }
    public String getMimeTypeAnswered() { return mimeTypeAnswered; }
    public void setMimeTypeAnswered(String mimeTypeAnswered) { this.mimeTypeAnswered = mimeTypeAnswered; }
    public void setMediaURLAnswered(String mediaURLAnswered) { this.mediaURLAnswered = mediaURLAnswered; }
    public void setThumbnailURLAnswered(String thumbnailURLAnswered) { this.thumbnailURLAnswered = thumbnailURLAnswered; }
    public DEDate getDateAnswered() { return dateAnswered; }
    public void setDateAnswered(DEDate dateAnswered) { this.dateAnswered = dateAnswered; }
    public void setTimeAnswered(DEDate timeAnswered) { this.timeAnswered = timeAnswered; }
    public DEImage getImageAnswered() { return imageAnswered; }
    public void setImageAnswered(DEImage imageAnswered) { this.imageAnswered = imageAnswered; }
    public long getFromIDAnswered() { return fromIDAnswered; }
    public void setFromIDAnswered(long fromIDAnswered) { this.fromIDAnswered = fromIDAnswered; }
    public boolean isNotificationMessageAnsweredActive() { return notificationMessageAnsweredActive; }
    /**
     * Callers can switch the quote on or off without changing idNotificationMessageAnswered; load
     * recomputes the flag from the id.
     */
    public void setNotificationMessageAnsweredActive(boolean active) { this.notificationMessageAnsweredActive = active; }
}
