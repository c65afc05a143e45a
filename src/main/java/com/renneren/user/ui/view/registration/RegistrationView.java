/*
 * Drives the registration screen. The constructor binds the form fields, optionally prefills the
 * name and email, and wires the register, login and legal controls. Tapping register validates the
 * form locally, locks the screen and passes a trimmed Client to RegistrationManager.register, with
 * this view as the delegate. Each delegate callback unlocks the screen and shows an alert; on
 * success the client is also saved to preferences under "client" and the main request view is
 * opened. The back button and the login button both replace this screen with LoginView.
 */
package com.renneren.user.ui.view.registration;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.login.LegalView;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.util.Strings;

/**
 * RegistrationView class
 *
 * RegistrationView manages all interactions between the Registration screen and the user
 */
public class RegistrationView extends DRView implements View.OnClickListener, RegistrationManager.RegistrationDelegate {

    private EditText
            nameEditText,           // Reference to the Name EditText
            emailEditText,          // Reference to the Email EditText
            phoneEditText,          // Reference to the Phone EditText
            passwordEditText,       // Reference to the Password EditText
            confirmPasswordEditText;// Reference to the Confirm password EditText
    private TextView
            legalTextView;          // Reference to the Legal TextView
    private CheckBox
            legalCheckBox;          // Reference to the Legal CheckBox

    //-------------------------------------------------------------------------------------------
    // Life cycle
    //-------------------------------------------------------------------------------------------

    /**
     * Constructor
     * @param drActivity The DRActivity
     * @param parentView The DRActivity parent view
     */
    public RegistrationView(final DRActivity drActivity, ViewGroup parentView, String name, String email) {
        // The superclass call must come first, because every findViewById below goes through the
        // inherited view field.
        super(drActivity,  parentView, R.layout.view_registration);

        // Set portrait mode
        drActivity.setPortraitMode();
        // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, so the lower form
        // fields and buttons can still be reached.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Set references to views
        nameEditText                    = (EditText) view.findViewById(R.id.registration_name_edit_text);
        emailEditText                   = (EditText) view.findViewById(R.id.registration_email_edit_text);
        phoneEditText                   = (EditText) view.findViewById(R.id.registration_phone_edit_text);
        passwordEditText                = (EditText) view.findViewById(R.id.registration_password_edit_text);
        confirmPasswordEditText         = (EditText) view.findViewById(R.id.registration_confirm_password_edit_text);
        legalTextView                   = (TextView) view.findViewById(R.id.legal_text_view);
        legalCheckBox                   = (CheckBox) view.findViewById(R.id.legal_check_box);

        // Set logo
        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.logo_image_view);
        // MainActivity.appLogo holds a drawable resource id that is shared across screens.
        appLogoImageView.setImageResource(MainActivity.appLogo);

        // Set click listeners
        view.findViewById(R.id.registration_register_button).setOnClickListener(this);
        view.findViewById(R.id.registration_login_button).setOnClickListener(this);
        // The legal text acts as a button; its taps reach onClick and open LegalView.
        legalTextView.setOnClickListener(this);

        // Prefill the name if one was given
        if(name != null)
            nameEditText.setText(name);

        // Prefill the email if one was given
        if(email != null)
            emailEditText.setText(email);

        // Set this view in adjustMode
        drActivity.setAdjustMode(true);

        // Unlock screen
        drActivity.uiManager.unlockScreen();
    }

    /**
     * setParams method
     * @param params The Object[] params
     *               0: Email
     */
    @Override
    public void setParams(Object[] params) {
        // An empty array, a non-String first element or a null array throws here; the exception is
        // printed and the email field is left unchanged. A null email is also ignored.
        try {
            String email = (String)params[0];

            // Prefill the email if one was given
            if(email != null)
                emailEditText.setText(email);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-------------------------------------------------------------------------------------------
    // I/O
    //-------------------------------------------------------------------------------------------

    /**
     * validateInfo method
     * @return boolean validation result
     *
     */
    private boolean validateInfo() {

        // Empty values
        if(nameEditText.getText().toString().equals("") ||
                emailEditText.getText().toString().equals("") ||
                phoneEditText.getText().toString().equals("") ||
                passwordEditText.getText().toString().equals("") ||
                confirmPasswordEditText.getText().toString().equals("")) {

            // The checks run in order and stop at the first failure, so at most one alert appears.
            // The test compares the raw text, so a field that contains only spaces counts as
            // filled, even though register trims it later.
            drActivity.uiManager.showAlert("Información incompleta", "Debes ingresar todos los datos solicitados");

        // Invalid email
        } else if(!Strings.isValidEmail(emailEditText.getText().toString())) {
            // The address is shown in quotes, so the user can see exactly what was typed,
            // including any stray spaces.
            drActivity.uiManager.showAlert("Error", "\"" + emailEditText.getText().toString() + "\" no es una cuenta de correo válida");

        // Passwords don't match
        } else if(!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
            // The two passwords are compared untrimmed, so "abc " and "abc" do not match. A
            // matching pair with trailing spaces is still trimmed by register before it is sent.
            drActivity.uiManager.showAlert("Contraseña errónea", "Las contraseñas no coinciden, verifica que la información ingresada sea correcta");

        } else if(!legalCheckBox.isChecked()) {
            // Acceptance of the terms is checked only after all field checks have passed.
            drActivity.uiManager.showAlert("Términos y condiciones", "Debes aceptar los términos y condiciones");

        } else
            return true;

        // This line is reached only after one of the alert branches has run.
        return false;
    }

    //-------------------------------------------------------------------------------------------
    // User interaction
    //-------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        // The cases are the three controls that registered this view as their listener in the
        // constructor.
        switch (v.getId()) {

            // Legal
            case R.id.legal_text_view:
                drActivity.dismissKeyBoard();
                // The keyboard is dismissed before LegalView is shown, and this view is passed to
                // LegalView's constructor.
                drActivity.showView(new LegalView(drActivity, DRActivity.view, this),true, false, null);
                break;

            // Register button
            case R.id.registration_register_button:
                // The button uses the same register() entry point that the delegate interface
                // declares.
                register();
                break;

            // Login button
            case R.id.registration_login_button:
                // Opening LoginView here leaves any text typed into the form behind.
                drActivity.showView(new LoginView(drActivity, DRActivity.view),false, true, null);
                break;

            default:
                break;
        }
    }

    //-------------------------------------------------------------------------------------------
    // RegistrationDelegate
    //-------------------------------------------------------------------------------------------

    @Override
    public void register() {

        // When validation fails, validateInfo has already shown the reason, so nothing else
        // happens.
        if(validateInfo()) {

            // Lock screen
            drActivity.uiManager.lockScreen(true);

            // Register client
            Client client = new Client();
            client.setName(nameEditText.getText().toString().trim());
            client.setEmail(emailEditText.getText().toString().trim());
            client.setPhone(phoneEditText.getText().toString().trim());
            client.setPassword(passwordEditText.getText().toString().trim());

            // The screen locked above stays locked until one of the three delegate callbacks below
            // unlocks it.
            RegistrationManager.register(drActivity, client, this);
        }
    }

    @Override
    public void onRegistrationSuccess(Client registered) {

        // A status that is still null is set to LOGGED before the client is saved, so the stored
        // client always has a status.
        if(registered.getStatus() == null)
            registered.setStatus(Client.Status.LOGGED);

        // Save current client and status
        Preferences.saveObject(drActivity, "client", registered);

        // Unlock screen
        drActivity.uiManager.unlockScreen();

        // Show message
        drActivity.uiManager.showAlert("Registro exitoso", "Bienvenido " + registered.getName() + ", ahora haces parte de la familia.");

        // Go to Main
        MainActivity.showBasicRequestView(drActivity);
    }

    /**
     * The email in the message is the trimmed value that was sent, not the raw field text.
     */
    @Override
    public void onRegistrationEmailError(String email) {

        // Unlock screen
        drActivity.uiManager.unlockScreen();

        // Show message
        drActivity.uiManager.showAlert("Error", "La cuenta de correo  " + email + " ya se encuentra registrada, verifica que la información ingresada sea correcta.");
    }

    /**
     * Reached when the reply is null, when it is "0", or when it cannot be parsed as an id.
     */
    @Override
    public void onRegistrationConnectionError() {

        // Unlock screen
        drActivity.uiManager.unlockScreen();

        // Show message
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
    }

    //-------------------------------------------------------------------------------------------
    // Lifecycle
    //-------------------------------------------------------------------------------------------

    @Override
    public boolean onBackPressed() {
        // Back always leads to LoginView, the same screen the login button opens.
        drActivity.showView(new LoginView(drActivity, DRActivity.view),false, true, null);

        return false;
    }
}
