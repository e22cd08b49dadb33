/*
 * Downloads one notification message's media into a target file through the file-get base class,
 * using the message's media URL. When the file is already on disk, setResponseToOK makes
 * getServiceResponse report an OK answer with empty data. Code that checks the response then
 * treats both cases alike.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DENotificationMessage;

import org.json.JSONObject;

import java.io.File;

/** Downloads a message's media into a file; setResponseToOK stands for a file already there. */
public class DENotificationAttachmentLoader extends DEServiceCallerFileGet {

    private final DENotificationMessage message;
    private DEServiceResponse responseOK;

    public DENotificationAttachmentLoader(Activity activity, DENotificationMessage message, File target) {
        // The URL string is taken once here, so a later change to the message's media URL does not
        // change the download.
        super(activity, message.getMediaURL(), target);
        this.message = message;
    }

    public DENotificationMessage getMessage() {
        return message;
    }

    public void setResponseToOK() {
        try {
            // JSONObject.put declares the checked JSONException, which is wrapped so the method
            // needs no throws clause.
            responseOK = new DEServiceResponse(new JSONObject().put("status", "OK").put("data", new JSONObject()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DEServiceResponse getServiceResponse() {
        // Once set, the built OK answer takes precedence over whatever response the base class
        // holds.
        return responseOK != null ? responseOK : super.getServiceResponse();
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return null;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
