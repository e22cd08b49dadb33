/*
 * Asks the medicine service to remove one medicine, named by the student and medicine ids from the
 * DEMedicineData set beforehand. Nothing from the answer is kept here.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicineData;

import org.json.JSONObject;

/** Removes a student's medicine. */
public class DEMedicineRemove extends DEServiceCaller {

    private DEMedicineData medicineData;

    public DEMedicineRemove(Activity activity) {
        super(activity, "medicineService", "removeMedicine");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/medicineService.php";
    }

    /**
     * Must be called before the request is built: getInputServiceParameter reads both ids from
     * this object and throws NullPointerException when it was never set.
     */
    public void setMedicineData(DEMedicineData medicineData) {
        this.medicineData = medicineData;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // Only the two ids go to the server, not the rest of the medicine data.
        return new JSONObject()
                .put("registerCode", getRegisterCode())
                .put("idStudent", medicineData.getIdStudent())
                .put("idMedicine", medicineData.getIdMedicine());
    }

    /**
     * Empty, so no local list or object changes on a success or a failure.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
    }
}
