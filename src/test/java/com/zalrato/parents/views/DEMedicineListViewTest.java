/*
 * Robolectric tests for the medicine list screen, run with a GatewayRule built from
 * "medicines.json". The first test opens the screen with maintenance on and guidelines off. It
 * checks that student headings and medicine rows share one LinearLayout, then taps a medicine row
 * and a heading's add button and reads the Intent each one starts. Returning RESULT_OK for the add
 * request must cause a second getMedicines call. The second test opens the screen with no extras
 * and checks that the add button stays hidden.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DEMedicineListViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("medicines.json");

    /**
     * Casts whatever view carries the id to TextView, so a row without that id fails with a
     * NullPointerException rather than an assertion message.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachStudentsMedicinesAndOpensThem() throws Exception {
        // the Intent the UI5 bridge builds for "medicines"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEMedicineListView.class)
                .putExtra("enable.maintain", true).putExtra("guidelines.enable", false);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // list is attached before the test looks it up.
        DEMedicineListView view = Robolectric.buildActivity(DEMedicineListView.class, intent).setup().get();
        LinearLayout list = view.findViewById(R.id.medicine_list);
        // Four children: index 0 is the first student's heading, 1 that student's medicine, 2 the
        // second student's heading and 3 the second student's medicine, so an index mixes both
        // kinds of row.
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals("Ana Souza", text(list.getChildAt(0), R.id.medicine_student_name));
        assertEquals("Amoxicilina", text(list.getChildAt(1), R.id.medicine_name));
        // The prefix covers dose, form, date range and times joined by " · ", and the text may
        // continue past it.
        assertTrue(text(list.getChildAt(1), R.id.medicine_detail).startsWith("5 ml, Xarope · de 10/03/2025 a 17/03/2025 · 08:00, 18:00"));
        assertEquals("Pedro Souza", text(list.getChildAt(2), R.id.medicine_student_name));
        assertEquals("Vitamina D", text(list.getChildAt(3), R.id.medicine_name));
        // "guidelines.enable" is false in this Intent, which hides the guidelines view.
        assertEquals(View.GONE, view.findViewById(R.id.medicine_guidelines).getVisibility());

        list.getChildAt(1).performClick();
        // getNextStartedActivity removes the Intent it returns, so the later call after the add
        // tap sees only the add Intent.
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(DEMedicineDetailView.class.getName(), edit.getComponent().getClassName());
        // The -1 default tells a missing extra apart from a real id.
        assertEquals(5L, edit.getLongExtra(DEMedicineDetailView.STUDENT_ID_TAG, -1));
        assertEquals(31L, edit.getLongExtra(DEMedicineDetailView.MEDICINE_ID_TAG, -1));
        assertTrue(edit.getBooleanExtra("enable.maintain", false));
        // MEDICINES_TAG carries the loaded data as a JSON string, and its "availableTimes" array
        // has three entries.
        JSONObject medicines = new JSONObject(edit.getStringExtra(DEMedicineDetailView.MEDICINES_TAG));
        assertEquals(3, medicines.getJSONArray("availableTimes").length());

        // The add button lives in the heading row at index 2, for student 6, and medicine id 0 on
        // the add Intent marks a new entry.
        list.getChildAt(2).findViewById(R.id.medicine_add).performClick();
        Intent add = shadowOf(view).getNextStartedActivity();
        assertEquals(6L, add.getLongExtra(DEMedicineDetailView.STUDENT_ID_TAG, -1));
        assertEquals(0L, add.getLongExtra(DEMedicineDetailView.MEDICINE_ID_TAG, -1));

        // a saved medicine reloads the list
        shadowOf(view).receiveResult(add, Activity.RESULT_OK, null);
        // The count of 2 includes the first load, and a child count still at 4 shows that the
        // reload rebuilt the rows instead of appending them.
        waitUntil(() -> gateway.stub.calls("medicineService", "getMedicines").size() == 2 && list.getChildCount() == 4);
    }

    @Test
    public void withoutMaintainNoMedicineCanBeAdded() {
        // With no extras, "enable.maintain" is absent from the Intent.
        DEMedicineListView view = Robolectric.buildActivity(DEMedicineListView.class,
                new Intent(RuntimeEnvironment.getApplication(), DEMedicineListView.class)).setup().get();
        LinearLayout list = view.findViewById(R.id.medicine_list);
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.medicine_add).getVisibility());
    }
}
