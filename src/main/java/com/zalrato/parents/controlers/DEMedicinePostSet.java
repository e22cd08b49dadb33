package com.zalrato.parents.controlers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicineData;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/** Saves the changes to a student's medicine; a newly picked photo goes along as a base64 JPEG ("image"). */
public class DEMedicinePostSet extends DEServiceCaller {

    private DEMedicineData medicineData;

    public DEMedicinePostSet(Activity activity) {
        super(activity, "medicineService", "updateMedicine");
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
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.getBitmapImage().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            parameters.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
