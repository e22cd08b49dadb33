package com.zalrato.parents.controlers;

import android.app.Activity;

/** Adds a new medicine to the student. */
public class DEMedicinePostAdd extends DEMedicinePost {

    public DEMedicinePostAdd(Activity activity) {
        super(activity, "addMedicine");
    }
}
