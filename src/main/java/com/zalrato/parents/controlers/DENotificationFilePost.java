package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

/** Posts a video, audio or file message whose bytes were already uploaded to filePath. */
public class DENotificationFilePost extends DENotificationMediaPost {

    public DENotificationFilePost(Activity activity, DENotificationMessage message) {
        super(activity, "postFile");
        this.message = message;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return super.getInputServiceParameter()
                .put("filePath", message.getFilePath())
                .put("originalFileName", message.getOriginalFileName());
    }
}
