/*
 * Tests the sign-in paths of DELoginEmailView against the stub gateway loaded from "menu.json".
 * The paths are email and password, forgot password, Google sign-in followed by a register-code
 * prompt, a token sign-in through a callback reached by reflection, and the version check that
 * asks for an update. login fills both fields and taps the login button; nextScreen waits for the
 * next started intent and takes it. Many checks count the stub's calls to show that a failed or
 * invalid input never reached the gateway.
 */
package com.zalrato.parents.views;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class DELoginEmailViewTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("menu.json");

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final DELoginEmailView view = Robolectric.buildActivity(DELoginEmailView.class).setup().get();

    private void login(String email, String password) {
        ((EditText) view.findViewById(R.id.emailInput)).setText(email);
        ((EditText) view.findViewById(R.id.passwordInput)).setText(password);
        view.findViewById(R.id.de_login_email_button).performClick();
    }

    private Intent nextScreen() {
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        return shadowOf(view).getNextStartedActivity();
    }

    @Test
    public void emailLoginStoresTheSessionAndOpensTheMainMenu() {
        login("ana@exemplo.com", "certa");
        Intent next = nextScreen();
        assertEquals(DEMainMenu.class.getName(), next.getComponent().getClassName());
        assertEquals(view.getString(R.string.msg_user_connected), ShadowToast.getTextOfLatestToast());
        // The login sends registerCode "AAA0000" even though the test stores none, and afterwards
        // the stored code is "FAM1", which the test never set.
        assertEquals("AAA0000", gateway.stub.calls("loginEmailService", "loginEmail").get(0).parameters.get("registerCode"));
        assertEquals("FAM1", DEUserPreferences.getRegisterCode(view));
        assertTrue(view.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheMappedAlertAndEmptyFieldsSendNothing() {
        login("ana@exemplo.com", "errada");
        // An alert may already exist before its message is the mapped one, so the wait requires
        // both.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && view.getString(R.string.msg_err_login_invalid).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(view.getString(R.string.msg_err_login_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The login button is visible again after the failure, so the user can retry.
        assertEquals(View.VISIBLE, view.findViewById(R.id.de_login_email_button).getVisibility());

        login("", "certa");
        assertNotNull(((EditText) view.findViewById(R.id.emailInput)).getError());
        login("ana@exemplo.com", "");
        assertNotNull(((EditText) view.findViewById(R.id.passwordInput)).getError());
        // Only the first login reached the gateway; the two with an empty field stopped at the
        // field error.
        assertEquals(1, gateway.stub.calls("loginEmailService", "loginEmail").size());
    }

    @Test
    public void withoutNetworkAsksToRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) view.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login stops before sending anything: the alert is already
        // there without waiting, and the stub has no calls.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login("ana@exemplo.com", "certa");
        assertEquals(view.getString(R.string.msg_err_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(gateway.stub.calls().isEmpty());
    }

    @Test
    public void forgotPasswordNeedsTheEmail() {
        view.findViewById(R.id.de_login_email_forgot_password).performClick();
        // With the email field empty, forgot password only marks that field with an error.
        assertNotNull(((EditText) view.findViewById(R.id.emailInput)).getError());
        ((EditText) view.findViewById(R.id.emailInput)).setText("ana@exemplo.com");
        view.findViewById(R.id.de_login_email_forgot_password).performClick();
        waitUntil(() -> view.getString(R.string.msg_forgot_password_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ana@exemplo.com", gateway.stub.calls("loginEmailService", "forgotPassword").get(0).parameters.get("email"));
    }

    @Test
    public void onASmallPhoneTheFormScrollsToItsLastButton() {
        View ionica = view.findViewById(R.id.login_ionica);
        // Scrolling the button into view must leave it fully visible, its visible rect as tall as
        // the button itself.
        ionica.requestRectangleOnScreen(new Rect(0, 0, ionica.getWidth(), ionica.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(ionica.getGlobalVisibleRect(shown));
        assertEquals(ionica.getHeight(), shown.height());
    }

    @Test
    public void registerWithTokenOpensTheRegisterScreen() {
        view.findViewById(R.id.de_login_email_validte_token).performClick();
        assertEquals(DELoginEmailRegisterView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    private void googleSignIn(boolean signedIn) throws Exception {
        view.findViewById(R.id.google_login_button2).performClick();
        // The intent the Google button started is used as the request for the faked result below.
        Intent signIn = shadowOf(view).getNextStartedActivity();
        Intent result = new Intent();
        // Only a successful result carries an account; a cancelled one comes with an empty intent.
        if (signedIn)
            result.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"1\",\"tokenId\":\"google-token\",\"email\":\"ana@gmail.com\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}"));
        shadowOf(view).receiveResult(signIn, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    private void typeRegisterCode(String code) {
        // The wait is for a dialog whose custom view is an EditText, the register-code prompt,
        // rather than any other alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(prompt).getView();
        input.setText(code);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void googleLoginAsksForTheRegisterCodeAndMovesOn() throws Exception {
        googleSignIn(true);
        // The code is typed in lower case, and the gateway receives "FAM1", so it is upper-cased
        // before sending.
        typeRegisterCode("fam1");
        Intent next = nextScreen();
        assertEquals(DEStudentView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("TAG_STUDENT_CONFIRM_ID", false));
        // The second loginGoogle call is the one carrying both the Google token and the typed
        // code.
        assertEquals("google-token", gateway.stub.calls("loginEmailService", "loginGoogle").get(1).parameters.get("googleToken"));
        assertEquals("FAM1", gateway.stub.calls("loginEmailService", "loginGoogle").get(1).parameters.get("registerCode"));
    }

    @Test
    public void googleLoginFailureOrInvalidCode() throws Exception {
        googleSignIn(false);
        // After a cancelled sign-in the button is visible again and nothing is sent.
        assertEquals(View.VISIBLE, view.findViewById(R.id.google_login_button2).getVisibility());
        assertTrue(gateway.stub.calls().isEmpty());

        googleSignIn(true);
        typeRegisterCode("XYZ");
        // An invalid code brings up an alert whose title is msg_register_code_invalid.
        waitUntil(() -> view.getString(R.string.msg_register_code_invalid).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cancelledGoogleSignInThenEmailLoginOpensOneScreen() throws Exception {
        googleSignIn(false);
        login("ana@exemplo.com", "certa");
        assertEquals(DEMainMenu.class.getName(), nextScreen().getComponent().getClassName());
        // Only one screen was started, so the cancelled Google flow left nothing behind that
        // launches later.
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    private void ionicaSignIn(String tokenClaims) throws Exception {
        // getAuthInteractiveCallback is private, so reflection fetches the callback the token
        // sign-in uses.
        Method callback = DELoginEmailView.class.getDeclaredMethod("getAuthInteractiveCallback");
        callback.setAccessible(true);
        // The claims are encoded as a JWT payload, URL-safe Base64 without padding or line wraps,
        // and placed between the placeholder header "h" and signature "s".
        String claims = Base64.encodeToString(tokenClaims.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        IAuthenticationResult result = (IAuthenticationResult) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IAuthenticationResult.class}, (proxy, m, args) -> m.getName().equals("getAccessToken") ? "h." + claims + ".s" : null);
        ((AuthenticationCallback) callback.invoke(view)).onSuccess(result);
    }

    @Test
    public void ionicaTokenLogsInWithItsCrmId() throws Exception {
        ionicaSignIn("{\"crmId\":\"CRM42\"}");
        assertEquals(DEMainMenu.class.getName(), nextScreen().getComponent().getClassName());
        // The token's crmId claim is sent to loginEmail as the crmId parameter.
        assertEquals("CRM42", gateway.stub.calls("loginEmailService", "loginEmail").get(0).parameters.get("crmId"));
    }

    @Test
    public void ionicaTokenWithoutCrmIdShowsAnError() throws Exception {
        ionicaSignIn("{\"sub\":\"42\"}");
        // Without a crmId claim an unknown-error alert shows, the button stays visible and no
        // request is made.
        assertEquals(view.getString(R.string.msg_err_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_ionica).getVisibility());
        assertTrue(gateway.stub.calls().isEmpty());
    }

    @Test
    public void requiredUpdateOpensTheStore() {
        // Neither (4314, 4320) nor (4320, 4314) raises a dialog, while (4320, 4315) does.
        view.compareVersions(4314, 4320);
        view.compareVersions(4320, 4314);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        view.compareVersions(4320, 4315);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work before the store intent is read.
        shadowOf(view.getMainLooper()).idle();
        // The store intent points at the app's own package id.
        assertEquals("market://details?id=com.zalrato.parents.geracao", shadowOf(view).getNextStartedActivity().getDataString());
    }
}
