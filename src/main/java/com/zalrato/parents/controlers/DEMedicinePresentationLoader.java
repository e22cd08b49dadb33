/*
 * Fetches the medicine presentations; here data is itself an array, and each element is parsed
 * into a DEMedicinePresentation held in a MedicinePresentationList. The list's save writes the
 * same objects back into a JSON array that load reads again. A screen can therefore keep the
 * parsed list in its own state and rebuild it without another request.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.models.DEMedicinePresentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Loads the presentations a medicine may have. */
public class DEMedicinePresentationLoader extends DEServiceCaller {

    /** The presentations, kept as the server sent them so they survive a restart of the screen. */
    public static class MedicinePresentationList {

        private final ArrayList<DEMedicinePresentation> list = new ArrayList<>();

        public void load(JSONArray json) throws JSONException {
            // Clears first, so loading twice replaces the list rather than appending to it. A bad
            // element throws partway through and leaves only the elements parsed before it.
            list.clear();
            for (int i = 0; i < json.length(); i++) {
                DEMedicinePresentation presentation = new DEMedicinePresentation();
                presentation.load(json.getJSONObject(i));
                list.add(presentation);
            }
        }

        public JSONArray save() throws JSONException {
            // Writes the presentations in list order, in the form load reads back.
            JSONArray json = new JSONArray();
            for (DEMedicinePresentation presentation : list)
                json.put(presentation.save());
            return json;
        }

        public ArrayList<DEMedicinePresentation> getList() {
            return list;
        }
    }

    private final MedicinePresentationList medicinePresentationList = new MedicinePresentationList();

    public DEMedicinePresentationLoader(Activity activity) {
        super(activity, "medicineService", "getMedicinePresentations");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/medicineService.php";
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // data must be an array, not an object, or getJSONArray throws. A failed answer keeps the
        // previous list.
        if (response.isResponseOk())
            medicinePresentationList.load(json.getJSONArray("data"));
    }

    /**
     * Returns the live holder, which is filled only after a successful answer.
     */
    public MedicinePresentationList getMedicinePresentationList() {
        return medicinePresentationList;
    }
}
