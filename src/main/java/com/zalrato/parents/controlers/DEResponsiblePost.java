/*
 * Sends setResponsible with the responsible's saved JSON and, through putChangedImage, the photo.
 * setResponsible must be called before execution. putChangedImage is package-visible so other
 * calls in this package can attach a photo the same way.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEResponsible;

import org.json.JSONObject;

/** Saves the responsible's registration data, with the photo when the user changed it. */
public class DEResponsiblePost extends DEServiceCaller {

    private DEResponsible responsible;

    public DEResponsiblePost(Activity activity) {
        super(activity, "responsible", "setResponsible");
    }

    public void setResponsible(DEResponsible responsible) {
        this.responsible = responsible;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("responsible", responsible.save());
        putChangedImage(parameters, responsible.getImage());
        return parameters;
    }

    /** A changed photo goes as "image": JPEG in Base64. */
    static void putChangedImage(JSONObject parameters, DEImage image) throws Exception {
        // Three cases skip the photo: no image, an unchanged image, or no bitmap held; in each the
        // request has no "image" key.
        if (image == null || !image.isChanged() || !image.hasBitmap())
            return;
        parameters.put("image", image.getBase64Jpeg());
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
