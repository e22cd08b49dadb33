/*
 * Collects a register code, an e-mail and a password, checks that none is empty, and sends them to
 * the login e-mail service's registerLoginEmail method. A success shows a toast and closes the
 * screen. A service error is shown in a dialog with its mapped message, and the screen stays open
 * for another try.
 */
package com.zalrato.parents.views;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEServiceGenericParents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a login e-mail and password with the register code the school gave the family
 * (extra "registerCode" fills it in).
 */
public class DELoginEmailRegisterView extends AppCompatActivity {

    private EditText registerCode;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.view_login_email_register);
            registerCode = findViewById(R.id.registerCodeInput);
            email = findViewById(R.id.emailInput);
            password = findViewById(R.id.passwordInput);
            // A missing extra leaves the field empty for the user to type.
            registerCode.setText(getIntent().getStringExtra("registerCode"));
            findViewById(R.id.register_button).setOnClickListener(v -> doRegister());
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void doRegister() {
        // Fields are checked in screen order and only the first empty one gets an error; the text
        // is not trimmed, so an entry of only spaces passes.
        if (registerCode.getText().toString().isEmpty()) {
            registerCode.setError(getString(R.string.msg_register_code_invalid));
            return;
        }
        if (email.getText().toString().isEmpty()) {
            email.setError(getString(R.string.login_email_msg_email_empty));
            return;
        }
        if (password.getText().toString().isEmpty()) {
            password.setError(getString(R.string.login_email_msg_password_empty));
            return;
        }
        // The anonymous service subclass reads the three fields inside fillServiceParameters, so
        // their text at that moment is what gets sent.
        new DEServiceGenericParents(this) {
            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/loginEmail/loginEmailService.php";
                serviceClassName = "loginEmailService";
                serviceMethodName = "registerLoginEmail";
                // The register code is uppercased before sending, so "ab12" goes out as "AB12";
                // the e-mail and password are sent exactly as typed.
                serviceParameters.put("registerCode", registerCode.getText().toString().toUpperCase());
                serviceParameters.put("email", email.getText().toString());
                serviceParameters.put("password", password.getText().toString());
                // The call goes out under the register code "public", while the typed code travels
                // only as a service parameter.
                setRegisterCode("public");
            }

            @Override
            public void onResponseOk(JSONObject json) {
                Toast.makeText(activity, R.string.msg_login_email_registered, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onResponseError(DEServiceError error) {
                // The error is shown with its mapped message, and the screen stays open with the
                // entered values so the user can try again.
                DEWindowHelper.showDialogAlert(activity, error.getMappedErrorMessage(activity), null);
            }
        }.doExecute();
    }
}
