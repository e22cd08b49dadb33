package com.zalrato.parents.controlers;

import android.app.Activity;

/** Saves the changes to a student's medicine. */
public class DEMedicinePostSet extends DEMedicinePost {

    public DEMedicinePostSet(Activity activity) {
        super(activity, "updateMedicine");
    }
}
