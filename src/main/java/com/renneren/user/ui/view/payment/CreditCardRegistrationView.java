/*
 * Shows a form for the card owner's details and the card itself, prefilled from a saved owner or
 * from the stored client. It validates the entries, packs them into encrypted JSON and hands that
 * to CreditCardRegistrationManager.register, acting as that call's delegate. The constructor finds
 * the widgets and attaches the formatters, and viewWillLoad then loads cardOwner and fills the
 * fields; register writes into cardOwner, so it depends on viewWillLoad having run first. The
 * screen is locked before sending and unlocked in each of the four result callbacks. After a
 * successful registration the owner is saved, so the next visit is prefilled.
 */
package com.renneren.user.ui.view.payment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.renneren.client.entity.Client;
import com.renneren.entity.CardInfo;
import com.renneren.entity.CardOwner;
import com.renneren.entity.PaymentItem;
import com.renneren.entity.User;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRSpinner;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;
import com.renneren.util.CreditCards;
import com.renneren.util.Encryption;
import com.renneren.util.JSONSerializer;
import com.renneren.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CreditCardRegistrationView extends DRView implements View.OnClickListener, CreditCardRegistrationManager.CardViewRegistrationDelegate {

    /**
     * Optional listener; every use checks it for null first.
     */
    private CreditCardRegistrationViewDelegate creditCardRegistrationViewDelegate;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private DRSpinner documentTypeSpinner;
    private EditText documentEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private EditText addressEditText;
    private EditText cityEditText;
    private EditText provinceEditText;
    private EditText numberEditText;
    private EditText dueDateEditText;
    private EditText codeEditText;
    private ImageView cardImageView;

    /**
     * Set in viewWillLoad. register copies the form values into it, but it is written to
     * Preferences only after a successful registration.
     */
    private CardOwner cardOwner;

    public CreditCardRegistrationView(DRActivity drActivity, ViewGroup parentView) {
        super(drActivity, parentView, R.layout.view_credit_card_registration);

        //DRActivity config
        drActivity.setPortraitMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        firstNameEditText = (EditText) view.findViewById(R.id.registration_card_first_name_edit_text);
        lastNameEditText = (EditText) view.findViewById(R.id.registration_card_last_name_edit_text);
        documentTypeSpinner = (DRSpinner) view.findViewById(R.id.registration_card_document_type_edit_text);
        documentEditText = (EditText) view.findViewById(R.id.registration_card_document_edit_text);
        emailEditText = (EditText) view.findViewById(R.id.registration_card_email_edit_text);
        phoneEditText = (EditText) view.findViewById(R.id.registration_card_phone_edit_text);
        addressEditText = (EditText) view.findViewById(R.id.registration_card_address_edit_text);
        cityEditText = (EditText) view.findViewById(R.id.registration_card_city_edit_text);
        provinceEditText = (EditText) view.findViewById(R.id.registration_card_province_edit_text);
        numberEditText = (EditText) view.findViewById(R.id.registration_card_number_edit_text);
        dueDateEditText = (EditText) view.findViewById(R.id.registration_card_due_date_edit_text);
        codeEditText = (EditText) view.findViewById(R.id.registration_card_code_edit_text);
        cardImageView = (ImageView) view.findViewById(R.id.card_image_view);

        view.findViewById(R.id.place_to_pay_logo_image_view).setOnClickListener(this);

        numberEditText.addTextChangedListener(numberTextWatcher);
        dueDateEditText.addTextChangedListener(dueDateTextWatcher);

        // Entry 0 is a prompt rather than a document type. The remaining entries are the enum
        // values' toString forms, which validateInfo later feeds to valueOf.
        List<String> types = new ArrayList<>();
        types.add("Tipo de documento");
        types.add(User.DocumentType.CC.toString());
        types.add(User.DocumentType.CE.toString());
        types.add(User.DocumentType.NIT.toString());

        documentTypeSpinner.spinner.setAdapter(new ArrayAdapter(drActivity.getApplicationContext(), R.layout.form_spinner_item, types));
        ((ArrayAdapter)documentTypeSpinner.spinner.getAdapter()).setDropDownViewResource(R.layout.form_spinner_dropdown_item);

        view.findViewById(R.id.registration_card_register_button).setOnClickListener(this);

        //DRActivity config
        drActivity.setAdjustMode(true);
        // Clears any screen lock left from the previous view once this form is built.
        drActivity.uiManager.unlockScreen();
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar.getNavigationIcon().setColorFilter(drActivity.getResources().getColor(R.color.background_4), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // An owner saved after an earlier successful registration takes priority. Only when none
        // exists is a fresh one seeded with the client's id, phone and email; its other fields
        // stay null, and setFields shows them as empty text.
        cardOwner = Preferences.getObject(drActivity, CardOwner.class, "cardOwner");
        if (cardOwner == null) {
            cardOwner = new CardOwner();
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                cardOwner.setClientId(client.getId());
                cardOwner.setPhone(client.getPhone());
                cardOwner.setEmailAddress(client.getEmail());
            }
        }
        setFields();
    }

    private void setFields() {
        firstNameEditText.setText(cardOwner.getFirstName() != null ? cardOwner.getFirstName() : "");
        lastNameEditText.setText(cardOwner.getLastName() != null ? cardOwner.getLastName() : "");
        try {
            // Looks up the stored type string among the adapter entries. If this throws, the
            // selection falls back to the entry matching the CC constant's name.
            documentTypeSpinner.spinner.setSelection(((ArrayAdapter)documentTypeSpinner.spinner.getAdapter()).getPosition(cardOwner.getDocumentType()));
        } catch (Exception e) {
            documentTypeSpinner.spinner.setSelection(((ArrayAdapter)documentTypeSpinner.spinner.getAdapter()).getPosition(User.DocumentType.CC.name()));
            e.printStackTrace();
        }
        documentEditText.setText(cardOwner.getDocument() != null ? cardOwner.getDocument() : "");
        emailEditText.setText(cardOwner.getEmailAddress() != null ? cardOwner.getEmailAddress() : "");
        phoneEditText.setText(cardOwner.getPhone() != null ? cardOwner.getPhone() : "");
        addressEditText.setText(cardOwner.getAddress() != null ? cardOwner.getAddress() : "");
        cityEditText.setText(cardOwner.getCity() != null ? cardOwner.getCity() : "");
        provinceEditText.setText(cardOwner.getProvince() != null ? cardOwner.getProvince() : "");
    }

    private boolean validateInfo() {
        // Every text field must be non-empty and the spinner's own check must pass, or the
        // "incomplete" alert is shown. The text is not trimmed here, so a field holding only
        // spaces passes this step.
        if (!firstNameEditText.getText().toString().equals("") && !lastNameEditText.getText().toString().equals("") && !documentEditText.getText().toString().equals("") &&
                !emailEditText.getText().toString().equals("") && !phoneEditText.getText().toString().equals("") && !addressEditText.getText().toString().equals("") &&
                !cityEditText.getText().toString().equals("") && !provinceEditText.getText().toString().equals("") && !numberEditText.getText().toString().equals("") &&
                !dueDateEditText.getText().toString().equals("") && !codeEditText.getText().toString().equals("") && documentTypeSpinner.validateInfo()) {
            if (!Strings.isValidEmail(emailEditText.getText().toString())) {
                drActivity.uiManager.showAlert("Información incorrecta", "El email '" + emailEditText.getText().toString() + "' no es válido, verifica que no contenga carácteres especiales.");
            } else {
                // CC is the default. If the selected text is not an enum constant (for example the
                // prompt entry), valueOf throws, the exception is logged, and the CC rule is
                // applied.
                User.DocumentType type = User.DocumentType.CC;
                try {
                    type = User.DocumentType.valueOf(documentTypeSpinner.spinner.getSelectedItem().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // CC requires 5 to 10 digits with no leading zero, so "12345" passes and "01234"
                // fails. CE allows leading letters and then 4 to 8 digits starting non-zero, so
                // "E1234" passes. NIT requires 7 to 9 digits with no leading zero, then an
                // optional hyphen and one optional digit, so "900123456-7" passes.
                if (type.equals(User.DocumentType.CC) && !Pattern.compile("^[1-9]\\d{4,9}$").matcher(documentEditText.getText().toString()).matches()) {
                    drActivity.uiManager.showAlert("Información incorrecta", "El documento '" + documentEditText.getText().toString() + "' no es una cédula de ciudadanía válida.");
                } else if (type.equals(User.DocumentType.CE) && !Pattern.compile("^[a-zA-Z]*[1-9]\\d{3,7}$").matcher(documentEditText.getText().toString()).matches()) {
                    drActivity.uiManager.showAlert("Información incorrecta", "El documento '" + documentEditText.getText().toString() + "' no es una cédula de extranjería válida.");
                } else if (type.equals(User.DocumentType.NIT) && !Pattern.compile("^[1-9]\\d{6,8}-?\\d?$").matcher(documentEditText.getText().toString()).matches()) {
                    drActivity.uiManager.showAlert("Información incorrecta", "El documento '" + documentEditText.getText().toString() + "' no es un NIT válido.");
                } else return true;
            }
        } else {
            drActivity.uiManager.showAlert("Información incompleta", "Debes ingresar todos los datos solicitados");
        }
        // The only path to true is the final else above; every alert path falls through to here.
        return false;
    }

    private final TextWatcher dueDateTextWatcher = new TextWatcher() {
        // setText inside afterTextChanged notifies this watcher again before returning. The flag
        // makes that nested call only reset itself, so formatting runs once per user edit instead
        // of recursing.
        private boolean fixing;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (!fixing) {
                fixing = true;
                // The whole field is rewritten with the formatted text, and the cursor is then
                // moved to its end. A failure while placing the cursor is only logged.
                String result = CreditCards.formatDate(s.toString());
                dueDateEditText.setText(result);
                try {
                    dueDateEditText.setSelection(result.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else fixing = false;
        }
    };

    private final TextWatcher numberTextWatcher = new TextWatcher() {
        // Same re-entry guard as the due-date watcher, used here for the card number field.
        private boolean fixing;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (!fixing) {
                fixing = true;
                // The image view is passed along with the typed text. The formatted result
                // replaces the field and the cursor goes to the end.
                String result = CreditCards.formatNumber(cardImageView, s.toString());
                numberEditText.setText(result);
                try {
                    numberEditText.setSelection(result.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else fixing = false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registration_card_register_button:
                register();
                break;
            case R.id.place_to_pay_logo_image_view:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.placetopay.com"));
                drActivity.startActivity(i);
                break;
        }
    }

    public void register() {
        if (validateInfo()) {
            // The screen stays locked until one of the four result callbacks unlocks it; the catch
            // below routes local failures through onRegistrationError so the lock is still
            // released.
            drActivity.uiManager.lockScreen(true);
            cardOwner.setFirstName(firstNameEditText.getText().toString().trim());
            cardOwner.setLastName(lastNameEditText.getText().toString().trim());
            cardOwner.setDocument(documentEditText.getText().toString().trim());
            cardOwner.setDocumentType(documentTypeSpinner.spinner.getSelectedItem().toString());
            cardOwner.setEmailAddress(emailEditText.getText().toString().trim());
            cardOwner.setPhone(phoneEditText.getText().toString().trim());
            // The single phone field fills both the phone and the mobile entries.
            cardOwner.setMobile(phoneEditText.getText().toString().trim());
            cardOwner.setAddress(addressEditText.getText().toString().trim());
            cardOwner.setCity(cityEditText.getText().toString().trim());
            cardOwner.setProvince(provinceEditText.getText().toString().trim());
            // The country is always the fixed code "CO"; the form has no field for it.
            cardOwner.setCountry("CO");

            CardInfo cardInfo = new CardInfo();
            // Removes the spaces the number formatter inserts and the slash from the due date, so
            // "12/25" is sent as "1225".
            cardInfo.setNumber(numberEditText.getText().toString().trim().replace(" ", ""));
            cardInfo.setExpiration(dueDateEditText.getText().toString().trim().replace("/", ""));
            try {
                // A security code that is not a number fails here and is reported like the rest.
                cardInfo.setSecureCode(Integer.parseInt(codeEditText.getText().toString().trim()));
                cardInfo.setType("C");

                // cardOwner.toString() must produce JSON text, because it is parsed back into a
                // JSONObject. The request body is {"cardOwner":…,"cardInfo":…}, encrypted to bytes
                // before it is posted.
                JSONObject cardOwnerJSON = (JSONObject)(new JSONParser().parse(cardOwner.toString()));
                JSONObject cardInfoJSON = JSONSerializer.toJSONObject(cardInfo);
                JSONObject infoJSON = new JSONObject();
                infoJSON.put("cardOwner", cardOwnerJSON);
                infoJSON.put("cardInfo", cardInfoJSON);
                CreditCardRegistrationManager.register(Encryption.encrypt(infoJSON.toJSONString()), this);
            } catch (Exception e) {
                e.printStackTrace();
                // Any local failure (parsing, serializing or encrypting) shows the same generic
                // error alert as a "0" reply from the server.
                onRegistrationError();
            }
        }
    }

    @Override
    public void onRegistrationSuccess(PaymentItem paymentItem) {
        // The owner is saved before the delegate is told about the new item. Pressing the alert's
        // button leaves the form through onBackPressed.
        Preferences.saveObject(drActivity, "cardOwner", cardOwner);
        if (creditCardRegistrationViewDelegate != null) creditCardRegistrationViewDelegate.onPaymentItemAdded(paymentItem);
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Registro exitoso", "Ahora puedes usar tu nuevo método de pago.", "Entendido",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
    }

    @Override
    public void onRegistrationError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "Lo sentimos, en este momento no ha sido posible realizar el registro." + "\n\n" +
                "Verifica que toda la información ingresada es correcta e intenta nuevamente.");
    }

    @Override
    public void onRegistrationConnectionError() {
        drActivity.uiManager.unlockScreen();
        drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente.");
    }

    @Override
    public void onRegistrationFault(String fault) {
        drActivity.uiManager.unlockScreen();
        // The alert body is the raw server reply that could not be read as a PaymentItem.
        drActivity.uiManager.showAlert("Información inválida", fault);
    }

    @Override
    public boolean onBackPressed() {
        drActivity.dismissKeyBoard();
        if (creditCardRegistrationViewDelegate != null) creditCardRegistrationViewDelegate.onBackPressed();
        return false;
    }

    public CreditCardRegistrationViewDelegate getCreditCardRegistrationViewDelegate() {
        return creditCardRegistrationViewDelegate;
    }

    public void setCreditCardRegistrationViewDelegate(CreditCardRegistrationViewDelegate creditCardRegistrationViewDelegate) {
        this.creditCardRegistrationViewDelegate = creditCardRegistrationViewDelegate;
    }

    public interface CreditCardRegistrationViewDelegate {
        void onPaymentItemAdded(PaymentItem paymentItem);
        void onBackPressed();
    }

}
