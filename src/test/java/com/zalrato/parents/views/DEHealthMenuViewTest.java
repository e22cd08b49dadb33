/*
 * Tests DEHealthMenuView, a menu of health options driven by boolean intent extras, and
 * DEHealthCheckin, against the stub gateway loaded from "medicines.json". open builds the menu
 * with one flag applied to check-in, medicine maintenance and guidelines, plus the guidelines'
 * title, remote URL and local file name. The tests check whether each option is shown and what it
 * opens, the title of a forced check-in, and that the guidelines are downloaded once under the
 * given name and later reopened from storage.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DEHealthMenuViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("medicines.json");

    /** The Intent the main menu's health shortcut builds. */
    private DEHealthMenuView open(boolean enabled) {
        // One flag sets all three enable extras, so open(false) hides every optional entry at
        // once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEHealthMenuView.class)
                .putExtra("enable.checkin", enabled)
                .putExtra("enable.maintain", enabled)
                .putExtra("guidelines.enable", enabled)
                .putExtra("guidelines.title", "Orientações de saúde")
                .putExtra("guidelines.mediaUrl", gateway.stub.baseAddress() + "files/calendario.pdf")
                .putExtra("guidelines.fileName", "orientacoes.pdf");
        return Robolectric.buildActivity(DEHealthMenuView.class, intent).setup().get();
    }

    @Test
    public void eachEnabledOptionShowsAndOpensItsScreen() {
        DEHealthMenuView menu = open(true);
        assertEquals("Saúde", menu.getSupportActionBar().getTitle().toString());
        // The guidelines button takes its text from the "guidelines.title" extra.
        assertEquals("Orientações de saúde", ((Button) menu.findViewById(R.id.health_guidelines)).getText().toString());

        menu.findViewById(R.id.health_checkin).performClick();
        Intent checkin = shadowOf(menu).getNextStartedActivity();
        assertEquals(DEHealthCheckin.class.getName(), checkin.getComponent().getClassName());

        menu.findViewById(R.id.health_medicines).performClick();
        Intent medicines = shadowOf(menu).getNextStartedActivity();
        assertEquals(DEMedicineListView.class.getName(), medicines.getComponent().getClassName());
        // The medicines screen receives the menu's "enable.maintain" and "guidelines.enable" flags
        // as extras.
        assertTrue(medicines.getBooleanExtra("enable.maintain", false));
        assertTrue(medicines.getBooleanExtra("guidelines.enable", false));

        DEHealthMenuView plain = open(false);
        assertEquals(View.GONE, plain.findViewById(R.id.health_checkin).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.health_guidelines).getVisibility());
        // Medicines stays visible even with every flag off, while check-in and guidelines are
        // GONE.
        assertEquals(View.VISIBLE, plain.findViewById(R.id.health_medicines).getVisibility());
    }

    @Test
    public void forcedCheckinOpensWithItsTitle() {
        // The "force.checkin" extra alone, without any menu extras, is enough to open check-in
        // under its own title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEHealthCheckin.class).putExtra("force.checkin", true);
        DEHealthCheckin checkin = Robolectric.buildActivity(DEHealthCheckin.class, intent).setup().get();
        assertEquals("Check-in de saúde", checkin.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void guidelinesAreDownloadedOnceAndOpened() {
        DEHealthMenuView menu = open(true);
        menu.findViewById(R.id.health_guidelines).performClick();
        waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(new File(menu.getFilesDir(), "downloads/orientacoes.pdf").exists());

        menu.findViewById(R.id.health_guidelines).performClick();
        // The second click needs no wait because the stored file opens directly; it gives the same
        // URI, and the stub served calendario.pdf only once.
        assertEquals(pdf.getData(), shadowOf(menu).getNextStartedActivity().getData());
        assertEquals(1, gateway.stub.calls().stream().filter(c -> c.path.endsWith("calendario.pdf")).count());
    }
}
