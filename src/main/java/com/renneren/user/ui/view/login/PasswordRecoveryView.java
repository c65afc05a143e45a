/*
 * Shows a one-field form that asks LoginManager to send the password for an email address, with
 * this view as the delegate. recoverPassword locks the screen, and each of the three delegate
 * callbacks unlocks it before moving to the next screen or showing an alert. Success and the back
 * button both replace this view with a freshly built LoginView, and an unregistered address is
 * offered registration with the email prefilled.
 */
package com.renneren.user.ui.view.login;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.user.ui.view.registration.RegistrationView;
import com.renneren.util.Interfaces;

public class PasswordRecoveryView extends DRView implements View.OnClickListener, LoginManager.PasswordRecoveryDelegate {

    private EditText emailEditText;


    public PasswordRecoveryView(DRActivity drActivity, ViewGroup view) {
        super(drActivity, view, R.layout.view_password_recovery);

        drActivity.setPortraitMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        emailEditText = (EditText) this.view.findViewById(R.id.recovery_email_edit_text);
        this.view.findViewById(R.id.recovery_button).setOnClickListener(this);
        this.view.findViewById(R.id.back_button).setOnClickListener(this);

        drActivity.setAdjustMode(false);

        drActivity.uiManager.unlockScreen();
    }

    /**
     * Only emptiness is checked here, unlike the format check on the login screen; any non-empty
     * text goes to LoginManager after trimming.
     */
    private boolean validateInfo() {
        boolean r = true;

        if (emailEditText.getText().toString().equals("")) {
            drActivity.uiManager.showAlert("Información incompleta", "Debes ingresar un correo electrónico válido");
            r = false;
        }

        return r;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.recovery_button:
                recoverPassword();
                break;
        }
    }

    @Override
    public void recoverPassword() {

        if (validateInfo()) {

            drActivity.dismissKeyBoard();

            drActivity.uiManager.lockScreen(true);

            // The email is trimmed before sending; the answer arrives through one of the three
            // delegate callbacks below.
            LoginManager.recoverPassword(emailEditText.getText().toString().trim(), this);
        }
    }

    @Override
    public void onPasswordRecovered(final String email) {

        drActivity.uiManager.unlockScreen();


        // The confirmation alert is not shown here but wrapped in a task that is handed to
        // showView along with the new LoginView.
        drActivity.showView(new LoginView(drActivity, DRActivity.view), false, false, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.uiManager.showAlert("Contraseña recuperada", "Hemos enviado un correo electrónico a tu cuenta " + email + " con tu contraseña");
            }
        });
    }

    @Override
    public void onPasswordRecoveryEmailError(final String email) {
        drActivity.uiManager.unlockScreen();

        // Yes opens registration with no name and the unregistered email prefilled; No has an
        // empty handler.
        drActivity.uiManager.showAlert("Error", "La cuenta de correo " + email + " no se encuentra registrada.\n¿Deseas registrarte ahora?", "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                drActivity.showView(new RegistrationView(drActivity, DRActivity.view, null, email), true, false, null);
            }
        }, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void onPasswordRecoveryConnectionError() {
        drActivity.uiManager.unlockScreen();

        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente");
    }

    @Override
    public boolean onBackPressed() {
        // Back always builds a new LoginView instead of restoring an earlier one, then returns
        // false.
        drActivity.showView(new LoginView(drActivity, DRActivity.view), false, false, null);
        return false;
    }
}
