/*
 * Runs the sign-in screen, offering email and password, Google and Facebook login, and links to
 * password recovery and registration. Each path locks the screen and hands credentials to
 * LoginManager with this view as delegate, and the delegate callbacks unlock it and either save
 * the client or show an alert. Google results arrive through onActivityResult under RC_SIGN_IN or
 * from the silent sign-in started in viewDidLoad, and are acted on only while signIn has set the
 * signing flag. Facebook results reach facebookCallback through callbackManager, and a Graph
 * request then fetches the profile before LoginManager.facebookLogin is called. viewDidUnload
 * releases the Google client built in the constructor.
 */
package com.renneren.user.ui.view.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.renneren.client.entity.Client;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.registration.RegistrationView;
import com.renneren.util.Strings;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends DRView implements View.OnClickListener, LoginManager.LoginDelegate, GoogleApiClient.OnConnectionFailedListener {

    private EditText emailEditText, passwordEditText;

    /**
     * Request code that lets onActivityResult tell the Google sign-in result apart from results
     * sent on to the Facebook callback manager; any value works as long as no other request
     * started from this activity reuses it.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient googleApiClient;
    /**
     * Set by signIn and cleared by the first result handleSignInResult processes, so one tap
     * yields at most one LoginManager.googleLogin call.
     */
    private boolean signing;


    public LoginView(DRActivity drActivity, ViewGroup view) {
        super(drActivity, view, R.layout.view_login);

        drActivity.setPortraitMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        emailEditText = (EditText) this.view.findViewById(R.id.login_email_edit_text);
        passwordEditText = (EditText) this.view.findViewById(R.id.login_password_edit_text);
        ((ImageView) this.view.findViewById(R.id.logo_image_view)).setImageResource(MainActivity.appLogo);
        this.view.findViewById(R.id.login_button_in).setOnClickListener(this);
        this.view.findViewById(R.id.login_button_forget_password).setOnClickListener(this);
        this.view.findViewById(R.id.login_button_register).setOnClickListener(this);
        this.view.findViewById(R.id.google_login_button_in).setOnClickListener(this);
        this.view.findViewById(R.id.facebook_login_button_in).setOnClickListener(this);

        // Only the default sign-in scope plus email is requested; the resulting account is what
        // LoginManager.googleLogin receives.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties connect and disconnect to the activity lifecycle and sends
        // connection failures to onConnectionFailed; a new LoginView is built each time this
        // screen is shown, so viewDidUnload must stop auto-management or the next builder would
        // fail on the client id the activity already manages.
        googleApiClient = new GoogleApiClient.Builder(drActivity)
                .enableAutoManage(drActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) this.view.findViewById(R.id.facebook_login_button);
        loginButton.setReadPermissions("email");
        // Facebook results reach facebookCallback only when onActivityResult passes them to this
        // callbackManager.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        drActivity.setAdjustMode(false);

        drActivity.uiManager.unlockScreen();
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // Tries to reuse an earlier Google grant without any UI; if the answer is not ready, the
        // screen stays locked until the callback arrives.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        // handleSignInResult ignores this result unless signIn has already set signing, so in that
        // case only the unlock in the callback takes effect.
        if (opr.isDone()) {
            handleSignInResult(opr.get());
        } else {
            drActivity.uiManager.lockScreen(true);
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    drActivity.uiManager.unlockScreen();
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every request code other than RC_SIGN_IN is forwarded to the Facebook SDK, which picks
        // out its own login result.
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    // VIEW FACEBOOK
    CallbackManager callbackManager;
    private final LoginButton loginButton;

    /**
     * Facebook login outcome; facebookLogin locked the screen, so each branch ends by unlocking
     * it, either directly or through LoginManager's delegate callbacks.
     */
    FacebookCallback facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult loginResult) {
            Log.e("FacebookLogin", "onSuccess");

            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                            Log.v("LoginActivity", graphResponse.toString());

                            try {
                                // id and name are required: if either is missing, a JSONException
                                // is thrown and reported through onError as a connection error.
                                String id = user.getString("id");
                                String name = user.getString("name");
                                Log.e("FacebookLogin", "name: " + user.getString("name"));
                                Log.e("FacebookLogin", "id: " + user.getString("id"));
                                try {
                                    // email is read in its own try, so an account without an
                                    // email, such as one signed in by phone number, gets a
                                    // specific alert instead of the generic error.
                                    String email = user.getString("email");
                                    Log.e("FacebookLogin", "email: " + email);

                                    // user is the json object received from the server
                                    LoginManager.facebookLogin(drActivity, id, email, name, LoginView.this);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    drActivity.uiManager.unlockScreen();
                                    drActivity.uiManager.showAlert("Error", "No ha sido posible obtener tu correo electrónico con facebook. Recuerda que debes iniciar sesión con tu correo electrónico y no con tu número celular.");

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onError(new FacebookException());
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // The fields parameter shapes the /me response; onCompleted reads only id, name and
            // email from it.
            parameters.putString("fields", "id,name,email,gender,birthday");
            request.setParameters(parameters);
            // Runs asynchronously; onCompleted continues the flow later while the screen stays
            // locked.
            request.executeAsync();



        }

        @Override
        public void onCancel() {
            Log.e("FacebookLogin", "onCancel");

            drActivity.uiManager.unlockScreen();

            drActivity.uiManager.showAlert("Cancelado", "Se ha cancelado el ingreso con facebook");
        }

        @Override
        public void onError(FacebookException e) {
            Log.e("FacebookLogin", "onError");
            e.printStackTrace();

            drActivity.uiManager.unlockScreen();

            drActivity.uiManager.showAlert("Error de conexión", "No ha sido posible la conexión con facebook");
        }

    };

    /**
     * Both Google paths end here; the flag is cleared before branching, so a second result for the
     * same attempt, such as a late silent sign-in, is ignored.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        // Prevent double login calls
        if (signing) {
            signing = false;

            if (result.isSuccess()) {
                // The screen stays locked until LoginManager answers through onLoginSuccess or one
                // of the error callbacks.
                LoginManager.googleLogin(drActivity, result.getSignInAccount(), this);
            } else {
                drActivity.uiManager.unlockScreen();

                drActivity.uiManager.showAlert("Error de ingreso", "No se ha autorizado el ingreso con google");
            }
        }
    }


    /**
     * Locks the screen and launches the Google account picker; the result comes back in
     * onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {

        signing = true;

        drActivity.dismissKeyBoard();
        drActivity.uiManager.lockScreen(true);

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        drActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * Checks for empty fields before checking the format, so a blank field gets the
     * incomplete-data alert rather than the invalid-email one; each failure shows a single alert
     * and returns false.
     */
    private boolean validateInfo() {
        if (emailEditText.getText().toString().equals("") ||
                passwordEditText.getText().toString().equals("")) {
            drActivity.uiManager.showAlert("Información incompleta", "Debes ingresar todos los datos solicitados");
            return false;
        }

        if (!Strings.isValidEmail(emailEditText.getText().toString())) {
            drActivity.uiManager.showAlert("Error", "\"" + emailEditText.getText().toString() + "\" no es una cuenta de correo válida");
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.google_login_button_in:
                signIn();
                break;
            case R.id.facebook_login_button_in:
                facebookLogin();
                break;
            case R.id.login_button_in:
                login();
                break;
            case R.id.login_button_forget_password:
                drActivity.showView(new PasswordRecoveryView(drActivity, DRActivity.view), false, false, null);
                break;
            case R.id.login_button_register:
                drActivity.showView(new RegistrationView(drActivity, DRActivity.view, null, null), true, false, null);
                break;
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called when the auto-managed client fails to connect; unlocking here keeps a pending
        // sign-in from leaving the screen locked.
        drActivity.uiManager.unlockScreen();

        drActivity.uiManager.showAlert("Error de conexión", "No ha sido posible la conexión con google");
    }


    public void facebookLogin(){

        drActivity.dismissKeyBoard();
        drActivity.uiManager.lockScreen(true);

        // public_profile covers the id and name, and email covers the address, which the Graph
        // request in facebookCallback reads.
        List<String> permissionNeeds = new ArrayList<String>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");

        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(drActivity, permissionNeeds);
    }


    @Override
    public void login() {

        if (validateInfo()) {

            drActivity.uiManager.lockScreen(true);

            // Email and password are trimmed before sending, so surrounding spaces in either field
            // never reach LoginManager.
            Client client = new Client();
            client.setEmail(emailEditText.getText().toString().trim());
            client.setPassword(passwordEditText.getText().toString().trim());

            LoginManager.login(drActivity, client, this);
        }
    }

    @Override
    public void onLoginSuccess(Client client) {
        // A missing status is treated as logged in, so updateStatus always receives a non-null
        // value.
        if (client.getStatus() == null)
            client.setStatus(Client.Status.LOGGED);

        // The client is stored under the key "client" before the screen is unlocked and
        // updateStatus runs.
        Preferences.saveObject(drActivity, "client", client);

        drActivity.uiManager.unlockScreen();

        drActivity.updateStatus(client.getStatus());
    }

    @Override
    public void onLoginEmailError(final String name, final String email) {
        drActivity.uiManager.unlockScreen();

        // Yes opens registration prefilled with the name and email passed in; No has an empty
        // handler.
        drActivity.uiManager.showAlert("Error", "El correo electrónico " + email + " no se encuentra registrado.\n¿Deseas registrarte ahora?", "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                drActivity.showView(new RegistrationView(drActivity, DRActivity.view, name, email), true, false, null);
            }
        }, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void onLoginPasswordError() {
        drActivity.uiManager.unlockScreen();

        drActivity.uiManager.showAlert("Error", "Contraseña errónea, verifica que la información ingresada sea correcta e intenta nuevamente.");
    }

    @Override
    public void onLoginConnectionError() {
        drActivity.uiManager.unlockScreen();

        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
    }

    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();
        // stopAutoManage frees the activity's managed slot for the next LoginView, and disconnect
        // ends the current connection.
        googleApiClient.stopAutoManage(drActivity);
        googleApiClient.disconnect();
    }

    /**
     * For each signing certificate of the package, computes a SHA digest, encodes it in Base64 and
     * logs it; every failure is only logged.
     */
    private void getFacebookKeyHash(){
        try {
            PackageInfo packageInfo = drActivity.getPackageManager().getPackageInfo("com.renneren.user", PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT));
                Log.e("hash key", keyHash);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }
}
