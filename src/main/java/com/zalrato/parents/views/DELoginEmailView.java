/*
 * Runs a login screen that offers email and password login, Google sign-in, and an MSAL
 * interactive sign-in whose access token supplies a crmId. Every path puts its credentials on one
 * DELoginValidate and starts a request. The activity receives the outcome in onServiceFinish, and
 * the isGoogleLogin flag decides how errors and success are handled there. showLoginProgress swaps
 * the form for a progress indicator while a request runs and brings it back on failure. On each
 * resume the screen also compares the store's update with a checkpoint version code and shows an
 * update dialog when the installed build is older.
 */
package com.zalrato.parents.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.util.DEJWT;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DECheckpointAppVersionLoader;
import com.zalrato.parents.controlers.DELoginValidate;
import com.zalrato.parents.controlers.DELogout;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The activity is both the password field's editor-action listener and the service callback.
 * Because of this, loginValidate must exist before any control can start a request.
 */
public class DELoginEmailView extends AppCompatActivity implements TextView.OnEditorActionListener, DEServiceCaller.ServiceCallback{

    /**
     * Sent with the Google sign-in intent. onActivityResult passes a result on to
     * handleSignInResult only when the request code matches this value.
     */
    private final static int RC_SIGN_IN = 134;

    private EditText editTextEmail;
    private EditText editTextPassword;

    /**
     * One validator is shared by every login path. doInitFragments creates it, and onServiceFinish
     * replaces it with the caller instance that reports back, so later attempts use that object.
     */
    private DELoginValidate loginValidate;
    private GoogleSignInClient mGoogleSignInClient;
    private boolean isGoogleLogin = false;

    /**
     * Compared with BuildConfig.FLAVOR here and again in showLoginProgress, so both places decide
     * dev-button visibility from it. It is a non-final public static, so any code can reassign it.
     */
    public static String FLAVOR_MONGABA = "mongaba";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_login_email);
            doInitFragments();
            doInitControls();
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(),"onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Throws back to onCreate on failure. For example, a view id missing from the layout makes
     * findViewById return null, and the next call on that view throws.
     */
    private void doInitControls() throws Exception {

        RelativeLayout buttonLogin = (RelativeLayout) findViewById(R.id.de_login_email_button);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The regular button always logs in with dev mode off. doLogin writes that choice
                // to DEConnectionManager before the request starts.
                doLogin(false);
            }
        });

        RelativeLayout buttonLoginDev = (RelativeLayout) findViewById(R.id.de_login_email_button_dev);
        // The dev login button only appears when FLAVOR_MONGABA holds the build flavor ("geracao").
        // Its default is "mongaba".
        if(BuildConfig.FLAVOR.equals(FLAVOR_MONGABA)) {
            buttonLoginDev.setVisibility(View.VISIBLE);
            buttonLoginDev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing true makes doLogin set DEConnectionManager.enableDevMode, a static
                    // setting that stays on for later requests until another doLogin call
                    // overwrites it.
                    doLogin(true);
                }
            });
        }
        else
        {
            buttonLoginDev.setVisibility(View.GONE);
        }

        RelativeLayout buttonRegisterValidateToken = (RelativeLayout)findViewById(R.id.de_login_email_validte_token);
        buttonRegisterValidateToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRegisterLoginEmail();
            }
        });

        RelativeLayout buttonForgotPassword = (RelativeLayout)findViewById(R.id.de_login_email_forgot_password);
        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForgotPassword();
            }
        });

        // The bottom color bar is made visible only for the default white label. In every other
        // case it keeps whatever visibility the layout gives it.
        if(DEWhiteLabelFactory.isDefault()){
            findViewById(R.id.color_bar_bottom_le).setVisibility(View.VISIBLE);
        }

        editTextEmail = (EditText) findViewById(R.id.emailInput);

        editTextPassword = (EditText)findViewById(R.id.passwordInput);
        // Enter or Done on the password field reaches onEditorAction, which submits the form
        // exactly as the login button does.
        editTextPassword.setOnEditorActionListener(this);
        // Configura o Google Login

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(this.getString(R.string.client_id)) // Use o Client ID do Google Cloud
                .requestEmail()
                .build();

        // The same client is used to start sign-in and later to sign out after a register code is
        // cancelled or rejected.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        RelativeLayout buttonGoogleLogin = (RelativeLayout)findViewById(R.id.google_login_button2);
        buttonGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set until an email or crmId login starts. onServiceFinish uses it to choose the
                // Google-only error and success paths.
                isGoogleLogin = true;
                // The progress indicator appears before the sign-in screen opens.
                // handleSignInResult hides it again if sign-in fails.
                showLoginProgress(true);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        //Inica a autenticação
        DELoginEmailView activity = this;

        // Declared final so the anonymous listener can capture it. The button gets no click
        // listener until the MSAL client reports onCreated, so taps made before that, or after
        // onError, do nothing.
        final RelativeLayout ionicaSignInButton = (RelativeLayout) findViewById(R.id.login_ionica);

        String [] scopes= new String[] {"https://tenant.example/YOUR_API_CLIENT_ID/api.access"};
        
        // Reads its configuration from the raw resource and reports back asynchronously, through
        // onCreated or onError.
        PublicClientApplication.createMultipleAccountPublicClientApplication(
            this,
            R.raw.b2c_ionica_prd,
            new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                @Override
                public void onCreated(IMultipleAccountPublicClientApplication b2cIonica) {
                    Log.i("msalIonica", "Iniciado com sucesso");

                    ionicaSignInButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The builder takes a list of map entries, so the extra query
                            // parameters are copied out of a HashMap. Their order in the list is
                            // therefore not fixed.
                            List<Map.Entry<String, String>> parameters = new ArrayList<>();
                            Map<String, String> extraQueryParams = new HashMap<>();
                            extraQueryParams.put("origin",  "LoginSocial");
                            extraQueryParams.put("is_app",  "1");
                            parameters.addAll(extraQueryParams.entrySet());
                            // Prompt.LOGIN asks for credentials on every attempt instead of
                            // reusing a cached account. The result is delivered to the callback
                            // from getAuthInteractiveCallback.
                            AcquireTokenParameters acquireTokenParameters = new AcquireTokenParameters.Builder()
                                    .startAuthorizationFromActivity(activity)
                                    .fromAuthority("https://tenant.b2clogin.example/tenant.example/b2c_1a_signuporsignin")
                                    .withScopes(Arrays.asList(scopes))
                                    .withPrompt(Prompt.LOGIN)
                                    .withCallback(getAuthInteractiveCallback())
                                    .withAuthorizationQueryStringParameters(parameters)
                                    .build();


                            b2cIonica.acquireToken(
                                    acquireTokenParameters
                            );
                        }
                    });
                }

                @Override
                public void onError(MsalException exception) {
                    // A creation failure is only logged. The button stays visible but has no
                    // listener.
                    Log.e("msalIonica", "Ocorreu um problema ao inicia o msalIonica", exception);
                }
            });


        // This call must come after both EditText fields are assigned, because showLoginProgress
        // changes their visibility. Here it makes sure the form starts visible.
        showLoginProgress(false);
        DETransparentNavigation.setTransparentNavigation(this);

        Toolbar mTopToolbar = (Toolbar)findViewById(R.id.toolbar);
        mTopToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_header_background));

        setSupportActionBar(mTopToolbar);

        // Pads the toolbar by the status-bar inset and sets its height to that inset plus 56dp, so
        // 56dp of bar remains below the status bar. For example, a 24px inset at density 2 gives
        // 24 + 112 = 136px. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(mTopToolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarInsets.top, 0, 0);
            float statusBarHeight = statusBarInsets.top;

            ViewGroup.LayoutParams params = v.getLayoutParams();

            params.height = (int) (statusBarHeight + TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics()));

            v.setLayoutParams(params);
            return insets;
        });

    }


    /**
     * Switches between the progress indicator and every input and button. Whenever the flavor does
     * not match, the dev button stays gone even when show is false. This depends on both EditText
     * fields already being assigned.
     */
    public void showLoginProgress(boolean show){
        findViewById(R.id.loginProgress).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.de_login_email_button).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.de_login_email_button_dev).setVisibility(show || ! BuildConfig.FLAVOR.equals(FLAVOR_MONGABA) ? View.GONE : View.VISIBLE);
        findViewById(R.id.de_login_email_validte_token).setVisibility(show ? View.GONE: View.VISIBLE);
        findViewById(R.id.de_login_email_forgot_password).setVisibility(show ? View.GONE: View.VISIBLE);
        editTextEmail.setVisibility(show ? View.GONE : View.VISIBLE);
        editTextPassword.setVisibility(show ? View.GONE: View.VISIBLE);
        findViewById(R.id.google_login_button2).setVisibility(show ? View.GONE: View.VISIBLE);
        findViewById(R.id.login_ionica).setVisibility(show ? View.GONE: View.VISIBLE);
    }

    /**
     * Opens the register screen on top of this one, so pressing back returns to this login form.
     */
    public void goRegisterLoginEmail()  {
        Intent intent = new Intent();
        intent.setClass(this, DELoginEmailRegisterView.class);
        startActivity(intent);

    }

    /**
     * Needs a non-empty email, otherwise it shows a field error and sends nothing. Stored login
     * parameters are cleared through DELogout before the validator receives the email and sends
     * the password-reset request.
     */
    public void goForgotPassword(){
        if(editTextEmail.getText().toString().isEmpty()){
            editTextEmail.setError(getString(R.string.login_email_msg_email_empty));
            return;
        }
        DELogout.clearLoginParameters(this);
        loginValidate.setEmailForgotPassword(editTextEmail.getText().toString());
        loginValidate.forgotPassword();
    }

    @Override
    protected void onResume() {
        // Either branch ends in checkVersionUpdates. While the checkpoint code is still 0, that
        // call waits for the loader's listener. An exception is reported and shown, and
        // super.onResume still runs afterwards.
        try{
            if (DECheckpointAppVersionLoader.checkpointAppVersionCode == 0) {
                DECheckpointAppVersionLoader checkpointAppVersionLoader = new DECheckpointAppVersionLoader(this);
                checkpointAppVersionLoader.setVersionCodeListener(new DECheckpointAppVersionLoader.VersionCodeListener() {
                    @Override
                    public void onVersionCodeLoaded(int versionCode, Context context) {
                        checkVersionUpdates(context);
                    }
                });
                checkpointAppVersionLoader.doExecute();
            } else {
                // Se já temos o checkpointAppVersionCode disponível, execute imediatamente
                checkVersionUpdates(this);
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onResume",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        super.onResume();
    }

    private void doInitFragments() throws Exception {
        // The null check creates the validator only once, even if this method is called again.
        if(loginValidate==null)
            loginValidate = new DELoginValidate(this);
    }


    /**
     * Empty fields stop the login before anything else happens. The dev-mode flag is written
     * before the network check, so it stays set even when the device is offline.
     */
    private void doLogin(final boolean enableDevMode) {
        if(editTextEmail.getText().toString().isEmpty()){
            editTextEmail.setError(getString(R.string.login_email_msg_email_empty));
            return;
        }
        if(editTextPassword.getText().toString().isEmpty()){
            editTextPassword.setError(getString(R.string.login_email_msg_password_empty));
            return;
        }
        DEConnectionManager.enableDevMode = enableDevMode;
        if(!isNetworkAvailable()){
            // When offline, one dialog button calls doLogin again with the same flag and the other
            // closes the activity. No request is sent in either case.
            DEWindowHelper.showDialogNoInternet(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doLogin(enableDevMode);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        showLoginProgress(true);

        editTextEmail.setError(null);

        // Cleared so that onServiceFinish treats the result as a non-Google login.
        isGoogleLogin = false;
        loginValidate.getLoginEmail().setEmail(editTextEmail.getText().toString());
        loginValidate.getLoginEmail().setPassword(editTextPassword.getText().toString());
        // Email login always sends this fixed register code with the request.
        loginValidate.getLoginEmail().setRegisterCode("AAA0000");
        loginValidate.doExecuteLoginEmail();

        // The request has already started, so a failure while hiding the keyboard is ignored.
        try{
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(),0);
        } catch (Exception e) {

        }
    }

    /**
     * getActiveNetworkInfo can return null when there is no default network, and that case counts
     * as offline.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * An empty crmId does nothing: no progress indicator and no request. Otherwise email, password
     * and register code are blanked, the crmId is set, and the email login request is reused.
     * Unlike doLogin, this path has no network check.
     */
    private void doLoginIonica(String crmId) {
        if (!crmId.isEmpty()) {
            showLoginProgress(true);

            editTextEmail.setError(null);

            isGoogleLogin = false;
            loginValidate.getLoginEmail().setEmail("");
            loginValidate.getLoginEmail().setPassword("");
            loginValidate.getLoginEmail().setCrmId(crmId);
            loginValidate.getLoginEmail().setRegisterCode("");
            loginValidate.doExecuteLoginEmail();

            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            // Masking with IME_MASK_ACTION keeps only the action bits, so DONE still matches when the IME
            // adds flags. The key event, when there is one, is read only when the action is not DONE.
            if (v.getId() == R.id.passwordInput && ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE
                    || event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                doLogin(false);
                return true;
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(),"onEditorAction",e).doReportBug();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are passed only to super and otherwise ignored here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, which only logs and
     * brings back the form. On success, the ID token and email go onto getLogin(), not
     * getLoginEmail(), and the request is sent through doExecute rather than doExecuteLoginEmail.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Envia o token e email para o backend
            String idToken = account.getIdToken();
            String email = account.getEmail();

            loginValidate.getLogin().setGoogleToken(idToken);
            loginValidate.getLogin().setGoogleEmail(email);
            loginValidate.doExecute();

        } catch (ApiException e) {
            Log.w("DE Google SignIn", "signInResult:failed code=" + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            showLoginProgress(false);
        }
    }

    /**
     * Opened by onServiceFinish when the server returns ER80. OK shows progress again and repeats
     * the doExecute request with the typed code added to the same login data. Cancel brings back
     * the form and signs the Google client out.
     */
    private void showRequestCodePopup() {

        // Criação do AlertDialog
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.google_enter_registerCode_title);
        builder.setMessage(R.string.google_enter_registerCode_text);

        // Campo de entrada de texto
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.register_code);
        InputFilter allCaps = new InputFilter.AllCaps();
        input.setFilters(new InputFilter[] { allCaps }); // Converte para maiúsculas
        // The dialog can also be dismissed with back or an outside tap. In that case neither
        // button runs, so the Google client is not signed out.
        builder.setView(input);

        // Botão OK
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginProgress(true);

                loginValidate.getLogin().setRegisterCode(input.getText().toString());
                loginValidate.doExecute();
            }
        });

        // Botão Cancelar
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginProgress(false);
                mGoogleSignInClient.signOut();

            }
        });

        // Exibe o AlertDialog
        builder.show();
    }


    /**
     * Used when a Google login fails with an unmapped error. The register code is reset to empty
     * and the client signed out before the dialog opens, so the rejected code is not sent on the
     * next Google attempt.
     */
    private void showInvalidRegisterCodeOnGoogleLogin() {

        showLoginProgress(false);
        loginValidate.getLogin().setRegisterCode("");
        mGoogleSignInClient.signOut();

        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread. The isFinishing check skips the dialog for an activity that is closing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DELoginEmailView.this);
                    // The dialog cannot be cancelled, so the user must press OK, which only closes
                    // it.
                    builder.setTitle(R.string.msg_register_code_invalid)
                            .setMessage(R.string.google_invalid_register_code)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // no command

                                }
                            })
                            .show();
                }
            }
        });
    }


    /**
     * The MSAL flow never shows the progress indicator before acquireToken. Because onError and
     * onCancel only log, the form stays usable after a failed or cancelled sign-in.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Token obtido: extrai o crmId e faz o login */
                try {
                    // DEJWT decodes the access token to JSON. If the crmId claim is missing,
                    // getString throws, and that is reported and shown as an unexpected error.
                    JSONObject jsonObject = DEJWT.decoded(authenticationResult.getAccessToken());
                    String crmId = jsonObject.getString("crmId");

                    doLoginIonica(crmId);

                } catch (Exception e) {
                    new DEBug(DELoginEmailView.this.getClass().getSimpleName(), "onSuccess", e).doReportBug();
                    DEWindowHelper.showDialogUnexpectedError(DELoginEmailView.this, e);
                }
            }

            @Override
            public void onError(MsalException exception) {
                Log.d("msalIonica", "Falha no login: " + exception.toString());
                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL */
                    Log.e("msalIonica", "Falha no login", exception);
                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS */
                    Log.e("msalIonica", "Falha no login", exception);
                }
            }

            @Override
            public void onCancel() {
                Log.d("msalIonica", "Usuario cancelou");
            }
        };
    }


    @Override
    public void onServiceStart(DEServiceCaller caller) {

    }

    /**
     * Only DELoginValidate callers are handled. On failure the checks run in a fixed order: ER80
     * opens the register-code popup for any login type, then a mapped error shows its message,
     * then a Google login shows the invalid-code dialog. An unmapped email or crmId error shows
     * nothing beyond bringing back the form.
     */
    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            if (caller instanceof DELoginValidate) {
                loginValidate = (DELoginValidate) caller;
                if (!loginValidate.getLogin().getServiceResponse().isResponseOk()) {

                    showLoginProgress(false);

                    // This reads the error from the validator's own response, while the
                    // surrounding checks read it from getLogin(). A null code would throw here,
                    // and the catch block reports it as an unexpected error.
                    if (loginValidate.getServiceResponse().getServiceError().getCode().equals("ER80")) {
                        this.showRequestCodePopup();
                        return;
                    } else if (loginValidate.getLogin().getServiceResponse().getServiceError().isErrorMapped()) {
                        DEWindowHelper.showDialogAlert(this, loginValidate.getLogin().getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // no command
                            }
                        });
                        return;
                    } else if (this.isGoogleLogin) {
                        this.showInvalidRegisterCodeOnGoogleLogin();
                        return;
                    }
                } else {
                    // The toast appears for every successful login, but only a Google login
                    // continues to the next screen from this method.
                    Toast.makeText(this, R.string.msg_user_connected, Toast.LENGTH_SHORT).show();
                    if (this.isGoogleLogin) {
                        loginValidate.doCallNextScreen(this);
                    }
                }
            }
        } catch (Exception e) {
            new DEBug(this.getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {

    }

    /**
     * The checkpoint code is read through a fresh loader, and the store query runs on a one-off
     * single-thread executor. A failure there is only printed and never reaches the UI.
     */
    public void checkVersionUpdates(final Context activity) {
        final int checkpointAppVersionCode = new DECheckpointAppVersionLoader(this).getCheckPointAppVersionCode();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                getPlayStoreVersion(checkpointAppVersionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Its thread ends once the query has started.
        executor.shutdown();
    }

    /**
     * A version is reported only when an update is available and the FLEXIBLE type is allowed. In
     * any other case compareVersions is never called, so no update dialog appears even if the
     * installed build is below the checkpoint. Failures are only logged.
     */
    private void getPlayStoreVersion(int checkpointAppVersionCode) {
        try {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                            int appStoreVersion = appUpdateInfo.availableVersionCode();
                            compareVersions(appStoreVersion, checkpointAppVersionCode);
                        }
                    })
                    .addOnFailureListener(exception -> {
                        Log.e("PlayStore version: ", exception.toString());
                    });

        } catch (Exception e) {
            Log.e("PlayStore version: ", e.toString());
        }
    }

    /**
     * The dialog appears only when the store offers at least the checkpoint and the installed
     * build is below it. With checkpoint 50: store 52 and installed 48 show it, store 49 does not,
     * and installed 50 does not.
     */
    public void compareVersions(int appStoreVersion, int checkpointAppVersionCode) {

        if (appStoreVersion >= checkpointAppVersionCode) {
            // Se a versão atual da loja for maior ou igual ao Checkpoint, verificar se a versão atual do app é menor que o Checkpoint
            if (BuildConfig.VERSION_CODE < checkpointAppVersionCode) {
                this.showAppVersionPopUp(this);
            }
        }
    }

    public void showAppVersionPopUp(final Context context) {
        // The title and subtitle are joined with a blank line between them into one dialog
        // message.
        String messageText = TextUtils.concat(
                getString(R.string.update_required_title), "\n\n",
                getString(R.string.update_required_title_subtitle)
        ).toString();
        DEWindowHelper.showDialogAlert(this, messageText, new DialogInterface.OnClickListener() {
            //Load the play store
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openPlayStore(context);
            }
        });
    }

    /**
     * Uses the running app's package name, so the store page opened always matches the installed
     * package. If the https fallback also has no handler, its ActivityNotFoundException is not
     * caught here.
     */
    private static void openPlayStore(Context context) {
        try {
            // Try to open the app in the Play Store
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (android.content.ActivityNotFoundException e) {
            // If Play Store is not installed, open it in the browser
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
