/*
 * Drives two login request shapes through one object. doExecuteLoginEmail and doExecute set the
 * isLoginEmail flag and the inherited serviceMethodName before running, and
 * getInputServiceParameter reads the flag to choose which fields to send. On success
 * onServiceFinished stores the returned register code, the JWT and the school's feature flags,
 * then posts the confirmation. On the e-mail path it also moves to the next screen. forgotPassword
 * runs a separate anonymous request against the same script address.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DELogin;
import com.zalrato.parents.views.DEMainMenu;
import com.zalrato.parents.views.DEResponsibleView;
import com.zalrato.parents.views.DEStudentView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in: with e-mail and password (or an Ionica crmId) through doExecuteLoginEmail, or with a
 * Google account through doExecute. A successful login stores the session; the e-mail and crmId
 * logins then go on to the next screen themselves.
 */
public class DELoginValidate extends DEServiceCaller {

    /** What the e-mail login sends. */
    public static class LoginEmail {
        /**
         * The fields start as empty strings, so each key is still sent when the caller sets only
         * some of them.
         */
        private String email = "";
        private String password = "";
        private String registerCode = "";
        private String crmId = "";

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setRegisterCode(String registerCode) {
            this.registerCode = registerCode;
        }

        public void setCrmId(String crmId) {
            this.crmId = crmId;
        }
    }

    private final DELogin login = new DELogin();
    private final LoginEmail loginEmail = new LoginEmail();
    /**
     * Set by both entry methods and read again in onServiceFinished, so it must not change while a
     * call is running.
     */
    private boolean isLoginEmail;
    private String emailForgotPassword = "";

    /**
     * Starts on loginGoogle, and each entry method sets the method name again before running.
     */
    public DELoginValidate(Activity activity) {
        super(activity, "loginEmailService", "loginGoogle");
    }

    @Override
    protected String getServiceAddress() {
        return DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
    }

    public DELogin getLogin() {
        return login;
    }

    public LoginEmail getLoginEmail() {
        return loginEmail;
    }

    public void doExecuteLoginEmail() {
        isLoginEmail = true;
        // Set before super.doExecute, because getInputServiceParameter reads the flag when the
        // request is built.
        serviceMethodName = "loginEmail";
        super.doExecute();
    }

    /** The Google login, with the token, e-mail and register code the login holds. */
    @Override
    public void doExecute() {
        // Resets both the flag and the method name, so a Google login on an object that already
        // ran an e-mail login does not send the e-mail fields.
        isLoginEmail = false;
        serviceMethodName = "loginGoogle";
        super.doExecute();
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        // The register code of the call itself is "public"; the one sent in the body comes from
        // loginEmail or login.
        setRegisterCode("public");
        JSONObject parameters = new JSONObject();
        if (isLoginEmail) {
            parameters.put("email", loginEmail.email);
            parameters.put("password", loginEmail.password);
            parameters.put("registerCode", loginEmail.registerCode);
            parameters.put("crmId", loginEmail.crmId);
            parameters.put("devMode", DEConnectionManager.enableDevMode);
        } else {
            parameters.put("googleToken", login.getGoogleToken());
            parameters.put("googleEmail", login.getGoogleEmail());
            parameters.put("registerCode", login.getRegisterCode());
        }
        return parameters;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // Stored before the status check, so a caller can read a failure from getLogin as well as
        // a success.
        login.setServiceResponse(response);
        if (!response.isResponseOk())
            return;
        // data must be present, or getJSONObject throws.
        JSONSafe data = new JSONSafe(json.getJSONObject("data"));
        login.setRegisterCode(data.getString("registerCode"));
        // The server's register code replaces the one sent, both on the login object and in the
        // user preferences.
        DEUserPreferences.setRegisterCode(activity, data.getString("registerCode"));
        DEConnectionManager.setJWT(activity, data.getString("jwt"));
        DELogin.setLayoutTheme(activity, data.getString("layoutTheme"));
        DELogin.setSplashTextEnabled(activity, data.getBoolean("isSplashTextEnabled"));
        DELogin.setTimelineEnabled(activity, data.getBoolean("isTimelineEnabled"));
        DELogin.setArrivingEnabled(activity, data.getBoolean("isArrivingAtSchoolEnabled"));
        DELogin.setFinancialMuralFeed(activity, data.getBoolean("financialMuralFeed"));
        DELogin.setIsMultipleLogin(activity, data.getBoolean("isMultipleLogin"));
        DELogin.setSchemaName(activity, data.getString("schemaName"));
        DELogin.setIdSchemaMapping(activity, data.getInt("idSchema"));
        // doCallNextScreen does not use this confirmation object; it builds a new DEConfirmation
        // from the activity.
        login.setConfirmation(new DEConfirmation(data));
        login.getConfirmation().doPost(activity);
        if (isLoginEmail)
            doCallNextScreen(activity);
    }

    /**
     * After a login: the confirmation of the responsible's or the students' data when the school
     * asks for it, else the main screen.
     */
    public void doCallNextScreen(Activity activity) {
        // The responsible confirmation is checked first, so when both confirmations apply the
        // student screen is not opened from here.
        DEConfirmation confirmation = new DEConfirmation(activity);
        Intent intent = new Intent();
        if (confirmation.isConfirmResponsible()) {
            intent.setClass(activity, DEResponsibleView.class);
            intent.putExtra(DEResponsibleView.RESPONSIBLE_CONFIRM_ID_TAG, true);
            intent.putExtra("responsible.data.maintain", true);
            intent.putExtra("responsible.picture.maintain", true);
        } else if (confirmation.isConfirmStudent()) {
            intent.setClass(activity, DEStudentView.class);
            intent.putExtra(DEStudentView.STUDENT_CONFIRM_ID_TAG, true);
            intent.putExtra("student.data.maintain", true);
            intent.putExtra("student.picture.maintain", true);
            intent.putExtra("student.alergy.maintain", true);
            intent.putExtra("student.picker.maintain", true);
        } else {
            // With neither confirmation, the main menu fills the intent.
            DEMainMenu.buildMainMenuIntent(activity, intent);
        }
        activity.startActivity(intent);
        // The current activity is finished after the next one starts, so Back does not return to
        // it.
        activity.finish();
    }

    /**
     * Must be set before forgotPassword, which reads the field when its parameters are filled.
     */
    public void setEmailForgotPassword(String email) {
        this.emailForgotPassword = email;
    }

    /** Asks the server to send the password reset to the e-mail given. */
    public void forgotPassword() {
        new DEServiceGenericParents(activity) {
            @Override
            public void fillServiceParameters() throws JSONException {
                // Uses the same script address as the login.
                serviceAddress = DELoginValidate.this.getServiceAddress();
                serviceClassName = "loginEmailService";
                serviceMethodName = "forgotPassword";
                serviceParameters.put("email", emailForgotPassword);
                // As for the login, the call runs under the "public" register code.
                setRegisterCode("public");
            }

            @Override
            public void onResponseOk(JSONObject json) {
                // Both outcomes are shown on the activity this object was built with.
                Toast.makeText(activity, R.string.msg_forgot_password_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponseError(DEServiceError error) {
                DEWindowHelper.showDialogAlert(activity, error.getMappedErrorMessage(activity), null);
            }
        }.doExecute();
    }
}
