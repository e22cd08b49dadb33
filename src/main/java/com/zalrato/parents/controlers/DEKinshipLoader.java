/*
 * Fetches the kinship names from the responsible service and keeps them in a KinshipList that
 * callers read after the call. A failed answer leaves the previous names in place.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Loads the kinship names a responsible may choose. */
public class DEKinshipLoader extends DEServiceCaller {

    /** The loaded names. */
    public static class KinshipList {
        private final ArrayList<String> list = new ArrayList<>();

        public ArrayList<String> getList() {
            return list;
        }
    }

    private final KinshipList kinshipList = new KinshipList();

    public DEKinshipLoader(Activity activity) {
        super(activity, "responsible", "getKinships");
    }

    /**
     * Returns the live holder, so its list changes when a later answer arrives.
     */
    public KinshipList getKinshipList() {
        return kinshipList;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        if (!response.isResponseOk())
            return;
        JSONArray kinships = json.getJSONObject("data").getJSONArray("kinships");
        // The array is read before the clear, so a missing kinships key throws while the old names
        // are still kept. A repeated call replaces the names rather than appending to them.
        kinshipList.getList().clear();
        for (int i = 0; i < kinships.length(); i++)
            kinshipList.getList().add(kinships.getString(i));
    }
}
