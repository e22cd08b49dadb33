/*
 * Robolectric tests for the medicine form, run against gateway answers from medicines.json. open
 * builds the same intent the list screen sends, carrying the student's JSON read straight from
 * that file; loaded waits until the form is bound, and menu fires toolbar actions. sent waits for
 * the screen to close and returns the parameters of the single call made to a medicineService
 * method. The tests cover adding, editing and removing, input checks, an unknown medicine, a
 * server refusal, read-only mode and keeping state across recreate.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.util.DEDate;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEMedicinePresentationLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class DEMedicineDetailViewTest {

    /**
     * Each test reads the recorded medicineService calls through gateway.stub to check what the
     * form sent.
     */
    @Rule
    public GatewayRule gateway = new GatewayRule("medicines.json");

    /**
     * Kept so that tests can recreate the same activity and then read the new instance through
     * controller.get().
     */
    private ActivityController<DEMedicineDetailView> controller;
    private DEMedicineDetailView view;

    /** Opens the screen with the Intent DEMedicineListView builds for that student. */
    private DEMedicineDetailView open(long idStudent, long idMedicine, boolean maintain) throws Exception {
        // The file is read from a path relative to the working directory, which must be the module
        // root.
        JSONArray students = new JSONObject(new String(Files.readAllBytes(new File("src/test/resources/data/medicines.json").toPath())))
                .getJSONObject("medicineService.getMedicines").getJSONObject("data").getJSONArray("students");
        // Student 5 is the first entry in the file and any other id maps to the second, so the
        // tests use only 5 and 6.
        JSONObject student = students.getJSONObject(idStudent == 5 ? 0 : 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEMedicineDetailView.class)
                .putExtra(DEMedicineDetailView.STUDENT_ID_TAG, idStudent)
                .putExtra(DEMedicineDetailView.MEDICINE_ID_TAG, idMedicine)
                .putExtra(DEMedicineDetailView.MEDICINES_TAG, student.toString())
                .putExtra("enable.maintain", maintain);
        controller = Robolectric.buildActivity(DEMedicineDetailView.class, intent).create().start().visible().resume();
        view = controller.get();
        return view;
    }

    /** Waits until the form is bound: both dates are set once presentations (and data) arrived. */
    private void loaded() {
        waitUntil(() -> view.findViewById(R.id.buttonFrom).getTag() != null);
    }

    private EditText edit(int id) {
        return view.findViewById(id);
    }

    private void menu(int id) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The assertion fails here if the item is missing or not handled, before any server call
        // is checked.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    /** What the server got once the screen has closed on its answer. */
    private Map<String, Object> sent(String method) {
        // Waiting for finish first ensures the request has been answered; exactly one call is
        // expected, so a double submit fails.
        waitUntil(view::isFinishing);
        List<GatewayStub.Call> calls = gateway.stub.calls("medicineService", method);
        assertEquals(1, calls.size());
        return calls.get(0).parameters;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> medicine(Map<String, Object> parameters) {
        return (Map<String, Object>) parameters.get("medicine");
    }

    @Test
    public void addAMedicine() throws Exception {
        open(5, 0, true);
        loaded();
        String today = new DEDate().getDateFormatLocale(view);
        assertEquals(today, ((Button) view.findViewById(R.id.buttonFrom)).getText().toString());
        assertEquals(today, ((Button) view.findViewById(R.id.buttonTo)).getText().toString());
        // The three presentations come from getMedicinePresentations in medicines.json.
        assertEquals(3, ((Spinner) view.findViewById(R.id.spinnerPresentation)).getCount());

        edit(R.id.editTextName).setText("Dipirona");
        edit(R.id.editTextDose).setText("10 gotas");
        ((Spinner) view.findViewById(R.id.spinnerPresentation)).setSelection(1);
        view.findViewById(R.id.buttonFrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (2025, 3, 1) is 1 April 2025 and is sent as
        // "2025-04-01".
        picker.updateDate(2025, 3, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(view.getMainLooper()).idle();
        // the school limits the times: the add button offers its times
        DETimeListComponent times = view.findViewById(R.id.listInputDataTime);
        // Child 1 of the time list is the add button; item 1 of its choice list is "12:00", which
        // is what the server receives.
        times.getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // a photo from the gallery
        view.findViewById(R.id.imageMedicine).performClick();
        // A RESULT_OK result with a file URI stands for a gallery pick; the image parameter must
        // then be non-empty.
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/files/aluno.jpg").getAbsoluteFile())));

        menu(R.id.menu_accept);
        Map<String, Object> parameters = sent("addMedicine");
        assertEquals(5L, parameters.get("idStudent"));
        assertEquals("Dipirona", medicine(parameters).get("name"));
        assertEquals("10 gotas", medicine(parameters).get("dose"));
        assertEquals(2L, ((Map<?, ?>) medicine(parameters).get("presentation")).get("idPresentation"));
        assertEquals("2025-04-01", medicine(parameters).get("startDate"));
        // Only the start date changed, so the end date stays at today.
        assertEquals(new DEDate().toString(), medicine(parameters).get("endDate"));
        assertEquals(List.of("12:00"), medicine(parameters).get("times"));
        assertFalse(((String) parameters.get("image")).isEmpty());
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void editAMedicine() throws Exception {
        open(6, 41, true);
        loaded();
        assertEquals("Vitamina D", edit(R.id.editTextName).getText().toString());
        assertEquals("Gotas", ((Spinner) view.findViewById(R.id.spinnerPresentation)).getSelectedItem().toString());
        assertEquals(1, ((DETimeListComponent) view.findViewById(R.id.listInputDataTime)).getValues().size());
        // The medicines are loaded again from the server for student 6, even though the intent
        // already carries that student's JSON.
        assertEquals(6L, gateway.stub.calls("medicineService", "getMedicines").get(0).parameters.get("idStudent"));
        // its photo is downloaded
        waitUntil(() -> gateway.stub.calls().stream().anyMatch(c -> c.path.endsWith("foto1.jpg")));

        edit(R.id.editTextDose).setText("3 gotas");
        menu(R.id.menu_accept);
        Map<String, Object> parameters = sent("updateMedicine");
        assertEquals(41L, medicine(parameters).get("idMedicine"));
        assertEquals("3 gotas", medicine(parameters).get("dose"));
        // The end date is kept from the stored medicine, and image is null because no new photo
        // was picked.
        assertEquals("2025-06-30", medicine(parameters).get("endDate"));
        assertNull(parameters.get("image"));
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void removeAMedicine() throws Exception {
        open(5, 31, true);
        loaded();
        menu(R.id.menu_discard);
        // Discard first asks for confirmation; only the positive button sends removeMedicine.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, Object> parameters = sent("removeMedicine");
        assertEquals(5L, parameters.get("idStudent"));
        assertEquals(31L, parameters.get("idMedicine"));
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void emptyNameOrDoseIsRefused() throws Exception {
        open(5, 0, true);
        loaded();
        menu(R.id.menu_accept);
        // The name is checked before the dose, so the dose error shows only once a name is given.
        assertEquals(view.getString(R.string.msg_err_name_empty), edit(R.id.editTextName).getError().toString());
        edit(R.id.editTextName).setText("Dipirona");
        menu(R.id.menu_accept);
        assertNull(edit(R.id.editTextName).getError());
        assertEquals("Informe a dose.", edit(R.id.editTextDose).getError().toString());
        // Idling lets any posted work run, so the empty call list shows that no request was made
        // at all.
        shadowOf(view.getMainLooper()).idle();
        assertTrue(gateway.stub.calls("medicineService", "addMedicine").isEmpty());
        assertFalse(view.isFinishing());
    }

    @Test
    public void unknownMedicineIsNotFound() throws Exception {
        open(5, 99, true);
        // Medicine 99 is not in the student's list; the form reports it and, once dismissed,
        // closes with RESULT_CANCELED.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Medicamento não encontrado.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Medicamento não encontrado.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(view.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
    }

    @Test
    public void serverRefusalKeepsTheFormOpen() throws Exception {
        open(6, 0, true);
        loaded();
        edit(R.id.editTextName).setText("Dipirona");
        edit(R.id.editTextDose).setText("10 gotas");
        menu(R.id.menu_accept);
        // Student 6's add is refused with "Período inválido."; the single request is made and the
        // form stays open for another try.
        waitUntil(() -> "Período inválido.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(1, gateway.stub.calls("medicineService", "addMedicine").size());
        assertFalse(view.isFinishing());
    }

    @Test
    public void withoutMaintainTheMedicineIsReadOnly() throws Exception {
        // Without enable.maintain the fields are disabled and both toolbar actions are hidden.
        open(5, 31, false);
        loaded();
        assertFalse(edit(R.id.editTextName).isEnabled());
        assertFalse(view.findViewById(R.id.buttonFrom).isEnabled());
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_accept).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_discard).isVisible());
    }

    @Test
    public void aRestartKeepsTheLoadedMedicine() throws Exception {
        open(5, 31, true);
        loaded();
        // No loaded() follows the recreate: the times and presentation must be there at once, and
        // getMedicines must not be called again.
        controller.recreate();
        view = controller.get();
        DETimeListComponent times = view.findViewById(R.id.listInputDataTime);
        assertEquals("[08:00, 18:00]", times.getValues().toString());
        assertEquals("Xarope", ((Spinner) view.findViewById(R.id.spinnerPresentation)).getSelectedItem().toString());
        assertEquals(1, gateway.stub.calls("medicineService", "getMedicines").size());
    }

    @Test
    public void twoRestartsKeepTheEditedDose() throws Exception {
        open(5, 31, true);
        loaded();
        edit(R.id.editTextDose).setText("7 ml");
        // Two recreates in a row check that state saved by an already restored instance still
        // holds the edited dose.
        controller.recreate();
        controller.recreate();
        view = controller.get();
        loaded();
        assertEquals("7 ml", edit(R.id.editTextDose).getText().toString());
        assertEquals(1, gateway.stub.calls("medicineService", "getMedicines").size());
    }

    @Test
    public void aRestartKeepsTheNewMedicinesDateAndPhoto() throws Exception {
        open(5, 0, true);
        loaded();
        edit(R.id.editTextName).setText("Dipirona");
        edit(R.id.editTextDose).setText("10 gotas");
        view.findViewById(R.id.buttonFrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 3, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(view.getMainLooper()).idle();
        view.findViewById(R.id.imageMedicine).performClick();
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/files/aluno.jpg").getAbsoluteFile())));
        // The picked start date and photo must survive recreate and still be sent with the add
        // request.
        controller.recreate();
        view = controller.get();
        loaded();
        menu(R.id.menu_accept);
        Map<String, Object> parameters = sent("addMedicine");
        assertEquals("2025-04-01", medicine(parameters).get("startDate"));
        assertFalse(((String) parameters.get("image")).isEmpty());
    }

    @Test
    public void retryAfterThePresentationsTimedOutLoadsThemAgain() throws Exception {
        open(5, 0, true);
        loaded();
        // Calling onServiceCancel with a presentation loader acts as that load timing out; the
        // positive button retries, which makes a second getMedicinePresentations call.
        view.onServiceCancel(new DEMedicinePresentationLoader(view));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> gateway.stub.calls("medicineService", "getMedicinePresentations").size() == 2);
    }
}
