/*
 * Exercises the student edit activity under Robolectric against the registration.json gateway stub
 * shared with the responsible tests. open stores a register code, builds the activity from an
 * intent, and waits until the name field shows the expected student. maintain selects a student by
 * id with data and picker editing on; confirmation gives only the confirm flag and lets the screen
 * pick the student. addPickerWithDocument adds a picker row, names it and answers the file
 * chooser. The save tests then check the upload URL request, the uploaded bytes and the student
 * map posted to setStudent. Other tests cover validation, stepping through unconfirmed students,
 * restarts and a failed upload.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static com.zalrato.parents.views.DEResponsibleViewTest.line;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrato.common.models.DEPicker;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DEStudentViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("registration.json");

    /**
     * The PDF attached to new pickers; its bytes are compared with what the stub records at
     * upload/1.
     */
    private static final File DOCUMENT = new File("stubs/files/boletim.pdf").getAbsoluteFile();

    /** A student screen with data and pickers editable. */
    private static Intent maintain(long idStudent) {
        // With FAM1, maintain(5) opens Ana Souza and maintain(6) opens Rui Souza.
        return new Intent(RuntimeEnvironment.getApplication(), DEStudentView.class)
                .putExtra(DEStudentView.STUDENT_CURRENT_ID_TAG, idStudent)
                .putExtra("student.data.maintain", true)
                .putExtra("student.picker.maintain", true);
    }

    /** The intent DEResponsibleView builds when students wait for confirmation. */
    private static Intent confirmation() {
        // No student id is given, so the screen chooses the student. With FAM1 it shows Ana, id 5,
        // and with FAM2 it shows Rui.
        return new Intent(RuntimeEnvironment.getApplication(), DEStudentView.class).putExtra(DEStudentView.STUDENT_CONFIRM_ID_TAG, true);
    }

    /**
     * Set by open, or directly by the restart-while-loading test, so that recreate can be called
     * on it.
     */
    private ActivityController<DEStudentView> controller;

    private DEStudentView open(String registerCode, Intent intent, String name) {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), registerCode);
        controller = Robolectric.buildActivity(DEStudentView.class, intent).create().start().visible().resume();
        DEStudentView view = controller.get();
        // The name is the last thing waited for, so a test starts only once the student answer is
        // bound.
        waitUntil(() -> ((EditText) view.findViewById(R.id.editTextName)).getText().toString().equals(name));
        return view;
    }

    private static String text(View row, int id) {
        // Also used on EditText and Button views, which are TextView subclasses.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Adds a picker named Maria and attaches the file to it, as the file chooser answers. */
    private ListView addPickerWithDocument(DEStudentView view, File file) {
        ListView pickers = view.findViewById(R.id.pickers_list);
        view.findViewById(R.id.addPicker).performClick();
        // The new picker becomes the list's second row, index 1, after the one loaded for the
        // student.
        waitUntil(() -> pickers.getChildCount() == 2);
        ((EditText) pickers.getChildAt(1).findViewById(R.id.pickerName)).setText("Maria");
        pickers.getChildAt(1).findViewById(R.id.pickerAttach).performClick();
        // The chooser intent is peeked first so it can be passed back to receiveResult, then taken
        // to check its request code 3. Passing that same intent lets the result reach the attach
        // handler.
        Intent chooser = shadowOf(view).peekNextStartedActivityForResult().intent;
        assertEquals(3, shadowOf(view).getNextStartedActivityForResult().requestCode);
        // Answers with RESULT_OK and a file URI for the given file.
        shadowOf(view).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return pickers;
    }

    @Test
    public void showsTheStudentEditableAsTheExtrasAllow() {
        DEStudentView view = open("FAM1", maintain(5), "Ana Souza");
        // The expected text is 2015-03-20 formatted in the activity's locale, the same way the
        // button shows it.
        assertEquals(new DEDate("2015-03-20").getDateFormatLocale(view), ((Button) view.findViewById(R.id.buttonBirth)).getText().toString());
        assertEquals("Saúde+", ((EditText) view.findViewById(R.id.editTextHealthName)).getText().toString());
        assertTrue(view.findViewById(R.id.editTextName).isEnabled());
        // allergies shown but not editable without student.alergy.maintain
        assertEquals(Arrays.asList("Amendoim"), ((DEListInputDataComponent) view.findViewById(R.id.listInputDataAlergy)).getValues());
        assertFalse(line(view, R.id.listInputDataAlergy, 0).isEnabled());
        // Each responsible is listed as the name and kinship, joined by a comma.
        assertEquals(Arrays.asList("Carla Souza, Mãe"), ((DEListInputDataComponent) view.findViewById(R.id.listInputDataResponsible)).getValues());
        ListView pickers = view.findViewById(R.id.pickers_list);
        // The pickers list fills after the name, so its single loaded row is waited for.
        waitUntil(() -> pickers.getChildCount() == 1);
        assertEquals("José", text(pickers.getChildAt(0), R.id.pickerName));
        assertEquals("rg-jose.pdf", text(pickers.getChildAt(0), R.id.pickerFile));
        assertEquals("Tio", ((Spinner) pickers.getChildAt(0).findViewById(R.id.pickerKinship)).getSelectedItem());
        ViewGroup fields = view.findViewById(R.id.customFields);
        assertEquals("Tipo sanguíneo *", text(fields.getChildAt(1), R.id.description));
        assertEquals("O+", text(fields.getChildAt(1), R.id.editValue));
        // Without the picture flag the photo is disabled, yet aluno.jpg is still fetched.
        assertFalse(view.findViewById(R.id.imageStudent).isEnabled());
        waitUntil(() -> gateway.stub.calls().stream().anyMatch(c -> c.path.endsWith("aluno.jpg")));
    }

    @Test
    public void addingAPickerAndAttachingADocument() {
        DEStudentView view = open("FAM1", maintain(5), "Ana Souza");
        ListView pickers = addPickerWithDocument(view, DOCUMENT);
        // The file name shown in the row changes only once the chooser's result has been handled.
        waitUntil(() -> pickers.getChildCount() == 2 && text(pickers.getChildAt(1), R.id.pickerFile).equals("boletim.pdf"));
        // the new picker takes the student's kinship types
        assertEquals(2, ((Spinner) pickers.getChildAt(1).findViewById(R.id.pickerKinship)).getAdapter().getCount());
        // Adapter item 1 holds the typed name and an imageUpload object that has an uploadFile
        // key.
        DEPicker picker = (DEPicker) pickers.getAdapter().getItem(1);
        assertEquals("Maria", picker.getName());
        assertTrue(picker.getImageUpload().has("uploadFile"));
    }

    @Test
    public void saveUploadsThePickersFileThenPostsTheStudent() throws Exception {
        DEStudentView view = open("FAM1", maintain(5), "Ana Souza");
        addPickerWithDocument(view, DOCUMENT);
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(view::isFinishing);

        // Saving asks getUploadURLs for the PDF's MIME type, and the file's exact bytes are
        // recorded at upload/1. In the posted student, the loaded picker keeps pickers/rg-jose.pdf
        // and the new one gets uploads/1.
        assertEquals(Arrays.asList("application/pdf"), gateway.stub.calls("uploadService", "getUploadURLs").get(0).parameters.get("uploadMimeTypes"));
        assertArrayEquals(Files.readAllBytes(DOCUMENT.toPath()), gateway.stub.uploaded("upload/1"));
        List<?> pickers = (List<?>) ((Map<?, ?>) gateway.stub.calls("responsible", "setStudent").get(0).parameters.get("student")).get("pickers");
        assertEquals("pickers/rg-jose.pdf", ((Map<?, ?>) ((Map<?, ?>) pickers.get(0)).get("imageUpload")).get("filePath"));
        assertEquals("Maria", ((Map<?, ?>) pickers.get(1)).get("name"));
        assertEquals("uploads/1", ((Map<?, ?>) ((Map<?, ?>) pickers.get(1)).get("imageUpload")).get("filePath"));
    }

    @Test
    public void addingAPickerOnTheStudentTheLoginOpensThenSaving() {
        // DELoginValidate's intent: confirmation with pickers editable, and no student id
        DEStudentView view = open("FAM1", confirmation().putExtra("student.picker.maintain", true), "Ana Souza");
        // Adding a picker must work here too, even though the intent carries no student id.
        ListView pickers = addPickerWithDocument(view, DOCUMENT);
        waitUntil(() -> text(pickers.getChildAt(1), R.id.pickerFile).equals("boletim.pdf"));
        assertEquals(2, ((Spinner) pickers.getChildAt(1).findViewById(R.id.pickerKinship)).getAdapter().getCount());
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(view::isFinishing);
        Map<?, ?> student = (Map<?, ?>) gateway.stub.calls("responsible", "setStudent").get(0).parameters.get("student");
        // idStudent 5 comes from the student the screen loaded itself, since the intent gave none.
        assertEquals(5L, student.get("idStudent"));
        assertEquals("uploads/1", ((Map<?, ?>) ((Map<?, ?>) ((List<?>) student.get("pickers")).get(1)).get("imageUpload")).get("filePath"));
    }

    @Test
    public void missingNameBirthDateOrMandatoryFieldShowsTheErrorsAndPostsNothing() {
        // For Rui, clearing only the name is enough to get errors on the name, the birth date and
        // the first custom field. His birth date and that mandatory field are empty in the loaded
        // data.
        DEStudentView view = open("FAM1", maintain(6), "Rui Souza");
        ((EditText) view.findViewById(R.id.editTextName)).setText("");
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        shadowOf(view.getMainLooper()).idle();
        assertNotNull(((Button) view.findViewById(R.id.buttonBirth)).getError());
        assertNotNull(((EditText) view.findViewById(R.id.editTextName)).getError());
        assertNotNull(((EditText) ((ViewGroup) view.findViewById(R.id.customFields)).getChildAt(1).findViewById(R.id.editValue)).getError());
        assertTrue(gateway.stub.calls("responsible", "setStudent").isEmpty());
        assertFalse(view.isFinishing());
    }

    @Test
    public void confirmingAStudentOpensTheNextUnconfirmedOne() {
        // reached from the responsible's confirmation: no flag but the confirmation itself
        DEStudentView view = open("FAM1", confirmation(), "Ana Souza");
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(view::isFinishing);
        // Ana (5) is posted, and the next intent opens student 6 with the confirm flag, which
        // continues the chain.
        assertEquals(5L, ((Map<?, ?>) gateway.stub.calls("responsible", "setStudent").get(0).parameters.get("student")).get("idStudent"));
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(DEStudentView.class.getName(), next.getComponent().getClassName());
        assertEquals(6L, next.getLongExtra(DEStudentView.STUDENT_CURRENT_ID_TAG, 0));
        assertTrue(next.getBooleanExtra(DEStudentView.STUDENT_CONFIRM_ID_TAG, false));
    }

    @Test
    public void confirmingTheLastStudentOpensTheMainMenu() {
        // Ana is confirmed already: Rui is shown, and he is the last one
        DEStudentView view = open("FAM2", confirmation(), "Rui Souza");
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(view::isFinishing);
        // Only Rui is posted, and with no unconfirmed student left the main menu opens.
        assertEquals(1, gateway.stub.calls("responsible", "setStudent").size());
        assertEquals("com.zalrato.parents.views.DEMainMenu", shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRestartKeepsEachCustomFieldsValue() {
        open("FAM1", maintain(5), "Ana Souza");
        // As in the responsible test, the values O+ and Escola Azul must be back at once in
        // children 1 and 2 after recreate.
        controller.recreate();
        ViewGroup fields = controller.get().findViewById(R.id.customFields);
        assertEquals("O+", text(fields.getChildAt(1), R.id.editValue));
        assertEquals("Escola Azul", text(fields.getChildAt(2), R.id.editValue));
    }

    @Test
    public void aRestartWhileTheStudentsLoadShowsNoError() {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), "FAM1");
        // The activity is built only up to visible; resume and recreate follow while the stub's
        // monitor is held.
        controller = Robolectric.buildActivity(DEStudentView.class, maintain(5)).create().start().visible();
        synchronized (gateway.stub) { // the stand-in answers once the screen has restarted
            // Holding gateway.stub's lock across resume and recreate means the first instance's
            // load is answered only after the new instance exists.
            controller.resume().recreate();
        }
        // The test passes when the recreated instance shows Ana and no dialog with msg_err_unknown
        // was ever shown.
        waitUntil(() -> text(controller.get().findViewById(android.R.id.content), R.id.editTextName).equals("Ana Souza"));
        String error = RuntimeEnvironment.getApplication().getString(R.string.msg_err_unknown);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog
                && error.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void aFailedUploadShowsTheErrorAndPostsNoStudent() {
        DEStudentView view = open("FAM1", maintain(5), "Ana Souza");
        // With aluno.jpg attached the stub's upload fails. The alert message ends with closed/1,
        // no setStudent call is made, and the screen stays open.
        addPickerWithDocument(view, new File("stubs/files/aluno.jpg").getAbsoluteFile());
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("closed/1"));
        assertTrue(gateway.stub.calls("responsible", "setStudent").isEmpty());
        assertFalse(view.isFinishing());
    }
}
