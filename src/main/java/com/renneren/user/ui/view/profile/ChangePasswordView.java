/*
 * Lets a signed-in client change the account password from three masked fields. Typing in any
 * field reruns onTextChanged, which enables the submit button only while all three hold text. A
 * click compares the trimmed new and confirm entries and, when they match, changePassword locks
 * the screen and sends the change through SessionApiManager. The status completion or the
 * network-error path then unlocks the screen and shows the outcome, and both a success and the
 * back action return to viewToBack.
 */
package com.renneren.user.ui.view.profile;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.session.SessionApiManager;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRElevatedEditText;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

import org.json.simple.JSONObject;

/**
 * Acts as the click listener of the submit button and as the text listener of all three fields, so
 * both callbacks below receive every event from these controls.
 */
public class ChangePasswordView extends DRView implements View.OnClickListener, DRElevatedEditText.OnTextChangedListener {

    private final Client client;

    /**
     * View reopened by the back action and after a successful change; when it is null the back
     * action only hides the keyboard.
     */
    private DRView viewToBack;

    // UI
    private CardView changePasswordButtonContainer;
    /**
     * Enabled only while all three fields are non-empty, always switched together with the colour
     * of the container card above.
     */
    private Button changePasswordButton;
    private DRElevatedEditText oldPasswordDrElevatedEditText;
    private DRElevatedEditText newPasswordDrElevatedEditText;
    private DRElevatedEditText confirmNewPasswordDrElevatedEditText;

    /**
     * Instantiates the view that lets the client change the account password, inflating
     * its layout into the given parent view and taking the UI control references.
     *
     * @param drActivity {@link DRActivity} to which the parent view pertains.
     * @param parentView {@link ViewGroup} corresponding to FrameLayout of the activity.
     * @param client     client whose password is changed.
     * @param viewToBack {@link DRView} shown when going back.
     */
    public ChangePasswordView(DRActivity drActivity, ViewGroup parentView, Client client, DRView viewToBack) {
        // The super call inflates the layout, so init has to run after it to find the controls by
        // id.
        super(drActivity, parentView, R.layout.view_change_password);

        this.client = client;
        this.viewToBack = viewToBack;

        init();
    }

    private void init() {
        oldPasswordDrElevatedEditText = (DRElevatedEditText) findViewById(R.id.old_password_dr_elevated_edit_text);
        newPasswordDrElevatedEditText = (DRElevatedEditText) findViewById(R.id.new_password_dr_elevated_edit_text);
        confirmNewPasswordDrElevatedEditText = (DRElevatedEditText) findViewById(R.id.confirm_password_dr_elevated_edit_text);
        changePasswordButtonContainer = (CardView) findViewById(R.id.change_password_button_container);
        changePasswordButton = (Button) findViewById(R.id.change_password_button);

        changePasswordButton.setOnClickListener(this);

        // The text class combined with the password variation masks each entry as it is typed.
        oldPasswordDrElevatedEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPasswordDrElevatedEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmNewPasswordDrElevatedEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // The same listener is added to each field, so a change in any one of them rechecks all
        // three.
        oldPasswordDrElevatedEditText.addOnTextChangedListener(this);
        newPasswordDrElevatedEditText.addOnTextChangedListener(this);
        confirmNewPasswordDrElevatedEditText.addOnTextChangedListener(this);
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        // The toolbar is set up only when the action bar was installed; the arrow is then tinted
        // with background_4 and its tap goes through onBackPressed, so it acts like the system
        // back.
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar
                    .getNavigationIcon().setColorFilter(
                    drActivity.getResources().getColor(R.color.background_4), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        drActivity.setPortraitMode();
        // Adjust-nothing keeps the window from resizing or panning when the keyboard opens over
        // the fields.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public boolean onBackPressed() {
        // The keyboard is hidden before switching views so it does not stay open over the previous
        // view.
        drActivity.dismissKeyBoard();
        if (viewToBack != null) {
            drActivity.showView(viewToBack, false, true, null);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        drActivity.dismissKeyBoard();
        String oldPassword;
        String newPassword;
        String confirmNewPassword;
        switch (v.getId()) {
            case R.id.change_password_button:
                // Entries are trimmed before use, so "abc " and "abc" count as matching and the
                // old password is sent without surrounding spaces.
                oldPassword = oldPasswordDrElevatedEditText.getText().trim();
                newPassword = newPasswordDrElevatedEditText.getText().trim();
                confirmNewPassword = confirmNewPasswordDrElevatedEditText.getText().trim();
                // Only the match between new and confirm is checked locally; whether the current
                // password is right is decided by the server status handled in changePassword.
                if (newPassword.equals(confirmNewPassword)) {
                    changePassword(oldPassword, newPassword);
                } else {
                    drActivity.uiManager.showAlert("Error", "Las contraseñas no coinciden.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Locks the screen for the request; every status branch falls through to the unlockScreen call
     * after the switch, and the network-error path unlocks on its own before its alert.
     */
    private void changePassword(final String currentPassword, final String newPassword) {
        drActivity.uiManager.lockScreen(true);

        SessionApiManager.getInstance().changeClientPassword(
                client.getId(), currentPassword, newPassword,
                new ApiCompletion.ServiceManagerSimpleCompletion() {
                    @Override
                    public void completion(int status) {
                        switch (status) {
                            case SessionApiManager.CHANGE_PASSWORD_SUCCESS:
                                // On success the previous view is shown first and the confirmation
                                // alert is raised over it afterwards.
                                drActivity.showView(viewToBack, false, true, null);
                                drActivity.uiManager.showAlert("¡Listo!",
                                        "Tu contraseña ha sido cambiada satisfactoriamente.");
                                break;
                            case SessionApiManager.CHANGE_PASSWORD_FAILED_NOT_MATCHING:
                                drActivity.uiManager.showAlert("Error",
                                        "Tu contraseña actual es incorrecta.");
                                break;
                            // A generic failure offers a retry that calls this method again with
                            // the same captured passwords, taking a fresh lock.
                            case SessionApiManager.CHANGE_PASSWORD_FAILED:
                                drActivity.uiManager.showAlert("Error",
                                        "No ha sido posible procesar tu solicitud.", "Reintentar",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                changePassword(currentPassword, newPassword);
                                            }
                                        }, "Cancelar", null);
                                break;
                            default:
                                break;
                        }
                        drActivity.uiManager.unlockScreen();
                    }
                }, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
            @Override
            public boolean handle(JSONObject error) {
                return false;
            }

            @Override
            public void handleNetworkError() {
                drActivity.uiManager.unlockScreen();
                drActivity.uiManager.showAlert("Error",
                        "No ha sido posible procesar tu solicitud.\n\n" +
                                "Asegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
            }
        }));
    }

    @Override
    public void onTextChanged(String text) {
        // Checks the raw, untrimmed text of all three fields rather than the text argument.
        // Example: old and new filled but confirm empty gives the background_6 colour and a
        // disabled button.
        if (!oldPasswordDrElevatedEditText.getText().isEmpty() &&
                !newPasswordDrElevatedEditText.getText().isEmpty() &&
                !confirmNewPasswordDrElevatedEditText.getText().isEmpty()) {
            changePasswordButtonContainer.setCardBackgroundColor(
                    drActivity.getResources().getColor(R.color.button_background_2));
            changePasswordButton.setEnabled(true);
        } else {
            changePasswordButtonContainer.setCardBackgroundColor(
                    drActivity.getResources().getColor(R.color.background_6));
            changePasswordButton.setEnabled(false);
        }
    }
}
