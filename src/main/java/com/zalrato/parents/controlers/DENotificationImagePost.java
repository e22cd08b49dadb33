package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

/**
 * Sends a picture message (JPEG, base64) to a channel. On success the picture is stored under the
 * server's media id, so it opens without a download.
 */
public class DENotificationImagePost extends DENotificationMediaPost {

    public DENotificationImagePost(Activity activity) {
        super(activity, "postImage");
    }

    public void setMessage(DENotificationMessage message) {
        this.message = message;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return super.getInputServiceParameter()
                .put("image", message.getImage().getBase64Jpeg());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        super.onServiceFinished(response, json);
        if (!response.isResponseOk())
            return;
        DEImage image = message.getImage();
        image.setPrefix("notificationMessage");
        image.setIdMedia(message.getIdMedia());
        image.saveImage();
        image.setServiceStatus(DEServiceStatus.COMPLETED);
    }
}
