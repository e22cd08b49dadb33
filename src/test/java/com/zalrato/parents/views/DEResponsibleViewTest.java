/*
 * Exercises the responsible edit activity under Robolectric against a gateway stub built from
 * registration.json. open stores register code FAM1, keeps the ActivityController so a test can
 * recreate the activity, and waits until the name field shows the loaded "Carla Souza". Tests then
 * edit views, press the accept menu item, and read what setResponsible received from the stub's
 * recorded calls. Intent extras decide which parts are editable, which are required, and whether
 * accepting continues a confirmation flow into the student screen. The line helper is shared with
 * the student tests to reach one input row of a list component.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEConfirmation;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DEResponsibleViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("registration.json");

    /** The extras of a screen where the data and the photo may be edited. */
    private static Intent maintain() {
        // Both maintain flags are true; callers chain further extras, such as a required phone or
        // the confirm tag, onto the returned intent.
        return new Intent(RuntimeEnvironment.getApplication(), DEResponsibleView.class)
                .putExtra("responsible.data.maintain", true)
                .putExtra("responsible.picture.maintain", true);
    }

    /**
     * Assigned by open so that aRestartKeepsEachCustomFieldsValue can recreate the same activity.
     */
    private ActivityController<DEResponsibleView> controller;

    /**
     * The name check is the sign that the responsible answer arrived and was bound to the views;
     * edits and assertions in the tests come only after it.
     */
    private DEResponsibleView open(Intent intent) {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), "FAM1");
        controller = Robolectric.buildActivity(DEResponsibleView.class, intent).create().start().visible().resume();
        DEResponsibleView view = controller.get();
        waitUntil(() -> ((EditText) view.findViewById(R.id.editTextName)).getText().toString().equals("Carla Souza"));
        return view;
    }

    /** Line i of a list component. */
    static EditText line(Activity view, int id, int i) {
        // The component's child at index 1 is taken as the container of input rows, and row i is
        // cast to EditText. For example, line(view, R.id.listInputDataPhone, 1) is the second
        // phone row.
        return (EditText) ((ViewGroup) ((ViewGroup) view.findViewById(id)).getChildAt(1)).getChildAt(i);
    }

    @Test
    public void showsTheResponsibleEditableAsTheExtrasAllow() {
        // Only the data flag is given, so name and email rows are enabled while the photo stays
        // disabled without the picture flag.
        DEResponsibleView view = open(new Intent().putExtra("responsible.data.maintain", true));
        assertEquals("Mãe", ((Spinner) view.findViewById(R.id.spinnerKinship)).getSelectedItem());
        assertEquals(Arrays.asList("(11) 98765-4321"), ((DEListInputDataComponent) view.findViewById(R.id.listInputDataPhone)).getValues());
        assertEquals(Arrays.asList("carla@exemplo.com.br"), ((DEListInputDataComponent) view.findViewById(R.id.listInputDataEmail)).getValues());
        assertTrue(view.findViewById(R.id.editTextName).isEnabled());
        assertTrue(line(view, R.id.listInputDataEmail, 0).isEnabled());
        assertFalse(view.findViewById(R.id.imageResponsible).isEnabled());
        // the group header, "Empresa" (editable) and "CPF" (read only); the hidden field is left out
        ViewGroup fields = view.findViewById(R.id.customFields);
        assertEquals(3, fields.getChildCount());
        assertEquals("Trabalho", ((TextView) fields.getChildAt(0)).getText().toString());
        assertEquals("Empresa", ((TextView) fields.getChildAt(1).findViewById(R.id.description)).getText().toString());
        assertTrue(fields.getChildAt(1).findViewById(R.id.editValue).isEnabled());
        assertFalse(fields.getChildAt(2).findViewById(R.id.editValue).isEnabled());
        // foto1.jpg is still fetched although the photo cannot be edited here.
        waitUntil(() -> gateway.stub.calls().stream().anyMatch(c -> c.path.endsWith("foto1.jpg")));
    }

    @Test
    public void savePostsTheEditedDataAndTheNewPhoto() {
        DEResponsibleView view = open(maintain());
        ((EditText) view.findViewById(R.id.editTextName)).setText("Carla Lima");
        ((ViewGroup) view.findViewById(R.id.listInputDataPhone)).getChildAt(2).performClick();
        // The click on child 2 of the phone component adds the second row filled here, which is
        // why two telephones are posted.
        line(view, R.id.listInputDataPhone, 1).setText("(11) 3333-4444");
        ((EditText) ((ViewGroup) view.findViewById(R.id.customFields)).getChildAt(1).findViewById(R.id.editValue)).setText("Mercado");
        // a new photo, picked as the picker hands it back
        view.findViewById(R.id.imageResponsible).performClick();
        // The photo click starts the picker. Its intent is answered with RESULT_OK and a file URI
        // for foto2.jpg.
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/files/foto2.jpg").getAbsoluteFile())));
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(view::isFinishing);

        // The first setResponsible call carries a responsible map with the edited name, kinship,
        // two telephones and the custom value Mercado. It also carries an image string that must
        // be non-empty, since a new photo was picked.
        Map<String, Object> parameters = gateway.stub.calls("responsible", "setResponsible").get(0).parameters;
        Map<?, ?> responsible = (Map<?, ?>) parameters.get("responsible");
        assertEquals("Carla Lima", responsible.get("name"));
        assertEquals("Mãe", responsible.get("kinshipName"));
        assertEquals(2, ((List<?>) responsible.get("telephones")).size());
        assertTrue(responsible.toString().contains("Mercado"));
        assertFalse(((String) parameters.get("image")).isEmpty());
        // Without the confirm tag, finishing after a save starts no other activity.
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void malformedEmailShowsTheErrorAndPostsNothing() {
        DEResponsibleView view = open(maintain());
        // "carla@" must fail validation: the row gets an error, nothing is posted, and the screen
        // stays open.
        line(view, R.id.listInputDataEmail, 0).setText("carla@");
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        // Idling the main looper runs the work posted by accept before the checks.
        shadowOf(view.getMainLooper()).idle();
        assertNotNull(line(view, R.id.listInputDataEmail, 0).getError());
        assertTrue(gateway.stub.calls("responsible", "setResponsible").isEmpty());
        assertFalse(view.isFinishing());
    }

    @Test
    public void missingRequiredPhoneShowsTheErrorAndPostsNothing() {
        // With responsible.require.phone and the only phone cleared, the refusal comes as a toast
        // message, not as a row error.
        DEResponsibleView view = open(maintain().putExtra("responsible.require.phone", true));
        line(view, R.id.listInputDataPhone, 0).setText("");
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        shadowOf(view.getMainLooper()).idle();
        assertEquals("Informe ao menos um telefone.", ShadowToast.getTextOfLatestToast());
        assertTrue(gateway.stub.calls("responsible", "setResponsible").isEmpty());
    }

    /** Confirms the responsible with the stored flag of the login and answers the screen opened next. */
    private Intent nextAfterConfirming(boolean studentsWaiting) throws Exception {
        DEResponsibleView view = open(maintain().putExtra(DEResponsibleView.RESPONSIBLE_CONFIRM_ID_TAG, true));
        new DEConfirmation(new JSONSafe(new JSONObject().put("isConfirmResponsible", true).put("isConfirmStudent", studentsWaiting))).doPost(view);
        shadowOf(view).clickMenuItem(R.id.menu_accept);
        waitUntil(view::isFinishing);
        return shadowOf(view).getNextStartedActivity();
    }

    @Test
    public void confirmingOpensTheStudentsWhenTheyWaitForConfirmation() throws Exception {
        Intent next = nextAfterConfirming(true);
        // When students wait, the next screen is DEStudentView with its confirm flag set, which
        // matches what the student tests build in confirmation().
        assertEquals(DEStudentView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DEStudentView.STUDENT_CONFIRM_ID_TAG, false));
    }

    @Test
    public void confirmingOpensTheMainMenuWhenNoStudentWaits() throws Exception {
        // When no student waits, the main menu is matched by class name.
        assertEquals("com.zalrato.parents.views.DEMainMenu", nextAfterConfirming(false).getComponent().getClassName());
    }

    @Test
    public void aRestartKeepsEachCustomFieldsValue() {
        open(maintain());
        // recreate rebuilds the activity, and no wait follows. The custom values Padaria and 123
        // must therefore be restored at once in children 1 and 2.
        controller.recreate();
        ViewGroup fields = controller.get().findViewById(R.id.customFields);
        assertEquals("Padaria", ((EditText) fields.getChildAt(1).findViewById(R.id.editValue)).getText().toString());
        assertEquals("123", ((EditText) fields.getChildAt(2).findViewById(R.id.editValue)).getText().toString());
    }

    @Test
    public void aFailedLoadClosesTheScreen() {
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), "FAM3");
        // FAM3 makes the load fail. setup runs create through resume, and the test waits for the
        // "Cadastro indisponível." alert. Pressing its positive button must finish the activity.
        DEResponsibleView view = Robolectric.buildActivity(DEResponsibleView.class, maintain()).setup().get();
        waitUntil(() -> "Cadastro indisponível.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(view.getMainLooper()).idle();
        assertTrue(view.isFinishing());
    }
}
