package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicineData;

import org.json.JSONObject;

/** Sends a student's medicine to the server; a newly picked photo goes along as a base64 JPEG ("image"). */
abstract class DEMedicinePost extends DEServiceCaller {

    private DEMedicineData medicineData;

    DEMedicinePost(Activity activity, String serviceMethodName) {
        super(activity, "medicineService", serviceMethodName);
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/medicineService.php";
    }

    public void setMedicineData(DEMedicineData medicineData) {
        this.medicineData = medicineData;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject parameters = new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idStudent", medicineData.getIdStudent())
                .put("medicine", medicineData.save());
        DEImage image = medicineData.getImage();
        // a photo picked on the screen has the media id Integer.MAX_VALUE until the server gives it one
        if (image != null && image.getIdMedia() == Integer.MAX_VALUE && image.hasBitmap()) {
            parameters.put("image", image.getBase64Jpeg());
        }
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
