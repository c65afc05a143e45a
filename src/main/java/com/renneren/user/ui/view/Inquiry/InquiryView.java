/*
 * Shows a post-service survey made of two stacked panels: a rating panel and an options panel with
 * five complaint check boxes and a comment field. The constructor wires every button to onClick.
 * After the first layout pass it pushes the options panel down by the view's height, so only the
 * rating panel is on screen. onClick slides the panels between each other and sends at once when
 * the rating is five. sendInquiry gathers every field into an Inquiry, locks the screen and passes
 * it to InquiryManager.send, whose delegate either returns to the request view or unlocks and
 * shows an error.
 */
package com.renneren.user.ui.view.Inquiry;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.renneren.client.entity.Client;
import com.renneren.entity.Inquiry;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.CalculatorView;
import com.renneren.ui.view.DRView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;

/*---------------------------------------------------------------------------
 * FileName: InquiryView
 * Description:
 * These classes allow to show inquiry functionality for the user to submit small form with details for
 * improving or rating his service experience.
 * -----------------------------------------------------------------------*/
public class InquiryView extends DRView implements View.OnClickListener {

    /**
     * The two panels live inside the same inflated layout; onClick switches between them by
     * animating their vertical offsets.
     */
    private View ratingView, optionsView;
    private Button calculatorButton;
    private RatingBar ratingBar;
    private CheckBox badConductCheckBox, badRateCheckBox, phoneCheckBox, badStateCheckBox, notCleanTaxiCheckBox;
    private EditText commentsEditText;
    /**
     * The service being rated: its type decides whether the calculator button shows, and its id
     * goes into the inquiry.
     */
    private Service service;

    public InquiryView(DRActivity drActivity, ViewGroup parentView, Service service) {
        super(drActivity, parentView, R.layout.view_inquiry);

        printStackTrace(Thread.currentThread().getStackTrace());

        this.service = service;
        //Lock the screen to portrait orientation.
        drActivity.setPortraitMode();

        //Important to allow screen to auto-resize when keyboard is displayed.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        /*
        * The layout is splited to 2 screens that match different inquiry forms.
        * First layout is used to display only the rating and button to continue without collecting any data,
        * Second screen will collect whatever the customer wants to report and the rating will be added later to the inquiry object
        * */
        ratingView = view.findViewById(R.id.inquiry_rating_layout);
        optionsView = view.findViewById(R.id.inquiry_options_layout);

        //Collect all input components that will be submitted in one request
        ratingBar = (RatingBar) ratingView.findViewById(R.id.inquiry_rating_bar);
        // The five boxes are read twice: in onClick, to require at least one of them, and in
        // sendInquiry, as the complaint flags.
        badConductCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_bad_conduct);
        badRateCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_bad_rate);
        phoneCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_phone);
        badStateCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_bad_state);
        notCleanTaxiCheckBox = (CheckBox) optionsView.findViewById(R.id.inquiry_not_clean);
        commentsEditText = (EditText) optionsView.findViewById(R.id.inquiry_comments_text_edit);

        // Every listener is this view, so onClick tells the buttons apart only by their id.
        ratingView.findViewById(R.id.inquiry_continue_button).setOnClickListener(this);
        optionsView.findViewById(R.id.inquiry_back_button).setOnClickListener(this);
        optionsView.findViewById(R.id.inquiry_send_button).setOnClickListener(this);

        /*
        * The amount calculator is hidden for DELUXE services
        * */
        calculatorButton = (Button) ratingView.findViewById(R.id.inquiry_calculator_button);
        calculatorButton.setOnClickListener(this);
        // Putting the constant first keeps a null service type from throwing. INVISIBLE, unlike
        // GONE, keeps the button's space, so the rest of the rating panel does not shift.
        if (Service.Type.DELUXE.equals(service.getType())) {
            calculatorButton.setVisibility(View.INVISIBLE);
        }

        //The options layout is moved below the visible area, leaving the rating layout shown first
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first call, so the offset is applied once.
                // Otherwise a later layout pass, such as a keyboard resize, would push the panel
                // back down after the user moved it up.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The view height is only known after layout, which is why this waits for the
                // listener. The zero duration makes the move immediate.
                drActivity.uiManager.translate(optionsView, 0, 0, view.getHeight(), null);
            }
        });

        // The screen is unlocked once construction ends; sendInquiry locks it again while a
        // request is pending.
        drActivity.uiManager.unlockScreen();
    }

    /**
     * Writes each frame of the given stack to standard error, one line per frame, each prefixed
     * with a fixed tag.
     */
    private void printStackTrace(StackTraceElement[] parentStack) {
        String childTitle = "DRINQUIRYTEST";
        for (int i = 0; i < parentStack.length; i++) {
            System.err.println(childTitle + parentStack[i]);
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.inquiry_continue_button:
                // Below five stars the user must explain: the rating panel slides up out of view
                // and the options panel slides into its place. A five-star rating skips the
                // options and sends at once, with every box unchecked.
                if (ratingBar.getRating() < 5) {
                    drActivity.uiManager.translate(ratingView, 300, 0, -view.getHeight(), null);
                    drActivity.uiManager.translate(optionsView, 300, 0, 0, null);
                    break;
                }
                sendInquiry();
                break;
            case R.id.inquiry_calculator_button:
                drActivity.showView(new CalculatorView(drActivity, DRActivity.view, service, this, this), true, false, null);
                break;
            case R.id.inquiry_back_button:
                //Move back to the rating layout
                drActivity.uiManager.translate(ratingView, 300, 0, 0, null);
                // The options panel returns below the bottom edge, to the same offset set in the
                // constructor.
                drActivity.uiManager.translate(optionsView, 300, 0, view.getHeight(), null);
                break;
            case R.id.inquiry_send_button:
                // This button is only reachable on the options panel, which only appears for
                // ratings under five, so at least one reason is required before sending.
                if (!badConductCheckBox.isChecked()
                        && !badRateCheckBox.isChecked()
                        && !phoneCheckBox.isChecked()
                        && !badStateCheckBox.isChecked()
                        && !notCleanTaxiCheckBox.isChecked()) {
                    drActivity.uiManager.showAlert("Error", "En RenneRen buscamos la excelencia.\n\nDebes elegir por lo menos una opción que nos permita saber por qué tu servicio no ha sido excelente.");
                } else {
                    sendInquiry();
                }
                break;
        }
    }

    private void sendInquiry() {
        // The screen stays locked until the response arrives. Only the failure branch unlocks it,
        // because success replaces this view.
        drActivity.uiManager.lockScreen(true);

        Inquiry inquiry = new Inquiry();
        inquiry.setType(Inquiry.Type.DRIVER);
        inquiry.setServiceId(service.getId());
        inquiry.setComments(commentsEditText.getText().toString().trim());
        inquiry.setBadService(badConductCheckBox.isChecked());
        inquiry.setBadRate(badRateCheckBox.isChecked());
        inquiry.setPhone(phoneCheckBox.isChecked());
        inquiry.setBadState(badStateCheckBox.isChecked());
        inquiry.setNotCleanTaxi(notCleanTaxiCheckBox.isChecked());
        inquiry.setServiceRating(ratingBar.getRating());

        // A rating under five leaves the inquiry OPEN and five closes it. For example, 4.5 stars
        // gives OPEN and 5.0 gives CLOSE.
        inquiry.setStatus(inquiry.getServiceRating() < 5 ? Inquiry.Status.OPEN : Inquiry.Status.CLOSE);

        InquiryManager.send(inquiry, new InquiryManager.InquiryDelegate() {
            @Override
            public void inquiryWasSent(boolean success) {
                if (success) {
                    // On success, the saved service is cleared and a stored client is set back to
                    // LOGGED before the request view is shown. The client is rewritten only if one
                    // is stored.
                    Preferences.saveObject(drActivity, "service", null);

                    Client client = Preferences.getObject(drActivity, Client.class, "client");
                    if (client != null) {
                        client.setStatus(Client.Status.LOGGED);
                        Preferences.saveObject(drActivity, "client", client);
                    }
                    MainActivity.showBasicRequestView(drActivity);
                } else {
                    // On failure the form keeps its values, so after unlocking the user can send
                    // again.
                    drActivity.uiManager.unlockScreen();
                    drActivity.uiManager.showAlert("Error", "No se ha procesado la encuesta, asegurate de que tienes una conexión estable a internet y vuelve a intentarlo");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard each time this view resumes.
        drActivity.dismissKeyBoard();
    }


}
