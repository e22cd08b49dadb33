/*
 * Checks where DEInitialView sends the user at start-up, based on the stored register code, with
 * the stub gateway loaded from "menu.json". start stores a code, launches the activity, waits for
 * the first intent it starts and returns that intent's target class name.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.GatewayRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DEInitialViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("menu.json");

    private String start(String registerCode) {
        // An empty code stands for no session, and the screen goes straight to the login.
        DEUserPreferences.setRegisterCode(RuntimeEnvironment.getApplication(), registerCode);
        DEInitialView view = Robolectric.buildActivity(DEInitialView.class).setup().get();
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        return shadowOf(view).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutASessionOpensTheLogin() {
        assertEquals(DELoginEmailView.class.getName(), start(""));
    }

    @Test
    public void aValidSessionOpensTheMainMenu() {
        assertEquals(DEMainMenu.class.getName(), start("FAM1"));
        // The stored code is sent with getMenuUpdates, so the session is checked against the
        // gateway before the menu opens.
        assertEquals("FAM1", gateway.stub.calls("menuService", "getMenuUpdates").get(0).registerCode);
    }

    @Test
    public void anExpiredSessionOpensTheLoginAndForgetsTheCode() {
        // "EXPIRED" is a code the fixture is expected to reject, and the screen then resets the
        // stored code to empty.
        assertEquals(DELoginEmailView.class.getName(), start("EXPIRED"));
        assertEquals("", DEUserPreferences.getRegisterCode(RuntimeEnvironment.getApplication()));
    }
}
