/*
 * Builds a post either from server JSON through load or locally from typed text, and serves its
 * fields to the feed. load also builds the attachment list, and for type 6 a survey model kept in
 * loadedData. putImage draws the cover or an author photo, starting a download only once per
 * image. operation and serviceStatus are set by callers and only read back here; isBusy is true
 * while a request runs.
 */
package com.zalrato.parents.models;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A timeline post: its frame (timeline, author, date, read mark), its type and the content JSON
 * the feed renders, and the state of the last create or remove sent for it.
 */
public class DEPost {

    public enum Operation { OPERATION_CREATE, OPERATION_REMOVE }

    /**
     * Used both to stamp local posts and to parse postDate, so both stay in one format.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private long idPost;
    private long idTimeline;
    private String timelineName = "";
    private String timelineImageURL = "";
    private int postType;
    private String postDate = "";
    private String contentText = "";
    private JSONObject contentJSON = new JSONObject();
    private final DEPostAuthor author = new DEPostAuthor();
    private boolean read;
    private String readTimestamp = "";
    private boolean canEdit;
    private final ArrayList<DENewsAttachment> attachments = new ArrayList<>();
    /**
     * Holds the survey for type 6 after load; load sets nothing here for other types.
     */
    private Object loadedData;
    private final DEImage albumCover = new DEImage();
    private Operation operation = Operation.OPERATION_CREATE;
    private DEServiceStatus serviceStatus = DEServiceStatus.COMPLETED;

    public DEPost() {
    }

    /** A text post the user writes: shown at once, on top, until the server has it. */
    public DEPost(String text) {
        postType = 1;
        contentText = text;
        // Locale.US keeps the digits ASCII so the text matches DATE_PATTERN when parsed back. The
        // time is the device's local time, and idPost stays 0 here.
        postDate = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
        read = true;
        canEdit = true;
    }

    public void load(JSONObject json) throws Exception {
        JSONSafe safe = new JSONSafe(json);
        // Ids are read with optLong, giving 0 when absent, while the other fields go through
        // JSONSafe.
        idPost = json.optLong("idPost");
        idTimeline = json.optLong("idTimeline");
        timelineName = safe.getString("timelineName");
        timelineImageURL = safe.getString("timelineImageURL");
        postType = safe.getInt("postType");
        postDate = safe.getString("postDate");
        contentText = safe.getString("contentText");
        contentJSON = safe.getJSONObject("content");
        author.load(safe.getJSONObject("author"));
        read = safe.getBoolean("isRead");
        readTimestamp = safe.getString("readTimestamp");
        canEdit = safe.getBoolean("canEdit");
        albumCover.setPrefix("DEPostCover");
        albumCover.setIdMedia(idPost);

        // Cleared first so reloading a post does not stack attachments. Each attachment gets the
        // post id and its index in the array.
        attachments.clear();
        JSONArray list = new JSONSafe(contentJSON).getJSONArray("attachments");
        for (int i = 0; i < list.length(); i++) {
            DENewsAttachment attachment = new DENewsAttachment();
            attachment.load(list.getJSONObject(i), idPost, i);
            attachments.add(attachment);
        }
        // a survey is rendered from its model, not from the JSON
        if (postType == 6) {
            DESurveyDocument survey = new DESurveyDocument();
            survey.load(contentJSON);
            loadedData = survey;
        }
    }

    /**
     * Shows the image from memory, else from storage, else starts its download; the activity
     * saves it when it arrives and redraws the list.
     */
    static void putImage(DEImage image, ImageView imageView, String url) {
        // A bitmap already in memory or read from storage sets the state to COMPLETED before it is
        // drawn.
        if (image.hasBitmap() || image.loadFromSD(2000)) {
            image.setServiceStatus(DEServiceStatus.COMPLETED);
            imageView.setImageBitmap(image.getBitmapImage());
        } else if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && url != null && !url.isEmpty()) {
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            // The view's context must be an Activity, or this cast throws ClassCastException.
            new DEServiceCallerURLImageGet((Activity) imageView.getContext(), image, url).doExecute();
        }
    }

    public void putInImageView(ImageView imageView, String url) {
        putImage(albumCover, imageView, url);
    }

    public DEImage getAlbumCover() {
        return albumCover;
    }

    public long getIdPost() {
        return idPost;
    }

    public long getIdTimeline() {
        return idTimeline;
    }

    public String getTimelineName() {
        return timelineName;
    }

    public String getTimelineImageURL() {
        return timelineImageURL;
    }

    public int getPostType() {
        return postType;
    }

    /** "yyyy-MM-dd HH:mm:ss"; sorts as text. */
    public String getPostDate() {
        return postDate;
    }

    public DEDate getDay() {
        return new DEDate(postDate);
    }

    public String getFormatedTime(Context context) {
        try {
            // Example: a postDate ending in 14:05:00 shows as 14:05 under a 24-hour setting and as
            // 2:05 PM under a 12-hour one. Text that does not parse gives an empty string.
            return android.text.format.DateFormat.getTimeFormat(context).format(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(postDate));
        } catch (Exception e) {
            return "";
        }
    }

    public String getContentText() {
        return contentText;
    }

    public JSONObject getContentJSON() {
        return contentJSON;
    }

    public DEPostAuthor getAuthor() {
        return author;
    }

    public ArrayList<DENewsAttachment> getAttachments() {
        return attachments;
    }

    public Object getLoadedData() {
        return loadedData;
    }

    public boolean isRead() {
        return read;
    }

    /** When the reader last saw the post; null when never. */
    public Timestamp getReadTimestamp() {
        // Timestamp.valueOf throws IllegalArgumentException for non-empty text outside its
        // yyyy-mm-dd hh:mm:ss form.
        return readTimestamp.isEmpty() ? null : Timestamp.valueOf(readTimestamp);
    }

    public boolean canEdit() {
        return canEdit;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public boolean isBusy() {
        return serviceStatus == DEServiceStatus.EXCECUTING;
    }
}
