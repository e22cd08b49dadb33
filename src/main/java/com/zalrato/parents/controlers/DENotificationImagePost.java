package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.parents.models.DENotificationContact;
import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

/**
 * Sends a picture message (JPEG, base64) to a channel. On success the message takes the server's
 * id and media, and the picture is stored under them, so it opens without a download.
 */
public class DENotificationImagePost extends DEServiceCaller {

    private DENotificationContact destination;
    private DENotificationMessage message;

    public DENotificationImagePost(Activity activity) {
        super(activity, "notificationService", "postImage");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/notificationService.php";
    }

    public void setDestination(DENotificationContact destination) {
        this.destination = destination;
    }

    public void setMessage(DENotificationMessage message) {
        this.message = message;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idContact", destination.getIdContact())
                .put("isResponsible", destination.isResponsible())
                .put("mimeType", message.getMimeType())
                .put("image", message.getImage().getBase64Jpeg())
                .put("idNotificationMessageAnswered", message.getIdNotificationMessageAnswered());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        JSONObject data = json.getJSONObject("data");
        message.setIdMessage(data.getLong("idMessage"));
        message.setIdMedia(data.optLong("idMedia"));
        message.setMediaURL(data.optString("mediaURL"));
        DEImage image = message.getImage();
        image.setPrefix("notificationMessage");
        image.setIdMedia(message.getIdMedia());
        image.saveImage();
        image.setServiceStatus(DEServiceStatus.COMPLETED);
    }
}
