/*
 * Shows a list of cancellation reasons as radio buttons, chooses which are shown and which starts
 * checked from the Type passed in, and hands the chosen Service.CancellationReason to a completion
 * callback. The constructor only stores the type, back view and callback. viewWillLoad then binds
 * the buttons, tags each with its reason and labels it with that reason's name. onClick reads the
 * checked button's tag back when Accept is tapped. The tag on each button is what links the
 * on-screen choice to the reason value, so a new reason needs a button, a tag and a visibility
 * rule.
 */
package com.renneren.ui.view;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renneren.R;
import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;

public class CancellationReasonChooserView extends DRView implements View.OnClickListener {

    private DRView backView;
    private Type type;
    private RadioGroup radioGroup;
    private RadioButton doNotNeedOneRadioButton;
    private RadioButton takesToLongRadioButton;
    private RadioButton takesToLongToArriveRadioButton;
    private RadioButton foundOneRadioButton;
    private RadioButton wrongDirectionRadioButton;
    private RadioButton driverAskedCancelRadioButton;
    private RadioButton otherRadioButton;
    private RadioButton mechanicalFailuresRadioButton;
    private RadioButton clientDoesNotRespondRadioButton;
    private RadioButton wrongAddressRadioButton;
    private RadioButton hardTrafficRadioButton;
    /**
     * Called with the chosen reason after Accept; it may be null, in which case Accept only closes
     * the view.
     */
    private CancellationReasonChooserCompletion completion;

    /**
     * Receives the reason stored as the tag of the radio button that was checked when Accept was
     * tapped.
     */
    public interface CancellationReasonChooserCompletion {
        public void completion(Service.CancellationReason reason);
    }

    /**
     * Selects which set of reasons viewWillLoad makes visible and which one starts checked;
     * DRIVER, and any other value including null, gets the driver set.
     */
    public enum Type {
        DRIVER, CLIENT_REQUEST, CLIENT_RESERVED
    }

    public CancellationReasonChooserView(DRActivity drActivity, ViewGroup parentView, DRView backView, final Type type, CancellationReasonChooserCompletion completion) {
        super(drActivity, parentView, R.layout.view_cancellation_reason_chooser);
        this.type = type;
        this.backView = backView;
        this.completion = completion;
    }


    /**
     * Hides the items of the options menu while this view is shown. The loop has no bound: it
     * walks indexes upward until getItem fails past the last item, and the catch ends it, so a
     * stack trace is printed each time this runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu) {
        try {
            for (int i = 0; ; i++) {
                menu.getItem(i).setVisible(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the buttons after the base class has loaded the layout, so findViewById returns the
     * inflated views; the back and accept buttons share this view's onClick.
     */
    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.accept_button).setOnClickListener(this);

        radioGroup = (RadioGroup)findViewById(R.id.radio_group);
        doNotNeedOneRadioButton = (RadioButton)findViewById(R.id.do_not_need_one_radio_button);
        takesToLongRadioButton = (RadioButton)findViewById(R.id.takes_too_long_radio_button);
        takesToLongToArriveRadioButton = (RadioButton)findViewById(R.id.takes_too_long_to_arrive_radio_button);
        foundOneRadioButton = (RadioButton)findViewById(R.id.found_one_radio_button);
        wrongDirectionRadioButton = (RadioButton)findViewById(R.id.wrong_direction_radio_button);
        driverAskedCancelRadioButton = (RadioButton)findViewById(R.id.driver_asked_cancel_radio_button);
        otherRadioButton = (RadioButton)findViewById(R.id.other_radio_button);
        mechanicalFailuresRadioButton = (RadioButton)findViewById(R.id.mechanical_failures_radio_button);
        clientDoesNotRespondRadioButton = (RadioButton)findViewById(R.id.client_does_not_respond_radio_button);
        wrongAddressRadioButton = (RadioButton)findViewById(R.id.wrong_address_radio_button);
        hardTrafficRadioButton = (RadioButton)findViewById(R.id.hard_traffic_radio_button);

        // The tag is the only place each button's reason is stored; onClick casts it back to
        // Service.CancellationReason, so every button in the group needs one.
        doNotNeedOneRadioButton.setTag(Service.CancellationReason.DONT_NEED_ONE);
        takesToLongRadioButton.setTag(Service.CancellationReason.TAKES_TOO_LONG);
        takesToLongToArriveRadioButton.setTag(Service.CancellationReason.TAKES_TOO_LONG_TO_ARRIVE);
        foundOneRadioButton.setTag(Service.CancellationReason.FOUND_ONE);
        wrongDirectionRadioButton.setTag(Service.CancellationReason.WRONG_DIRECTION_DRIVING);
        driverAskedCancelRadioButton.setTag(Service.CancellationReason.DRIVER_ASKED_CANCEL);
        otherRadioButton.setTag(Service.CancellationReason.OTHER);
        mechanicalFailuresRadioButton.setTag(Service.CancellationReason.MECHANICAL_FAILURES);
        clientDoesNotRespondRadioButton.setTag(Service.CancellationReason.CLIENT_DOES_NOT_RESPOND);
        wrongAddressRadioButton.setTag(Service.CancellationReason.WRONG_ADDRESS);
        hardTrafficRadioButton.setTag(Service.CancellationReason.HARD_TRAFFIC);

        // Labels come from each reason's getName, keeping the shown text and the returned value in
        // step.
        doNotNeedOneRadioButton.setText(Service.CancellationReason.DONT_NEED_ONE.getName());
        takesToLongRadioButton.setText(Service.CancellationReason.TAKES_TOO_LONG.getName());
        takesToLongToArriveRadioButton.setText(Service.CancellationReason.TAKES_TOO_LONG_TO_ARRIVE.getName());
        foundOneRadioButton.setText(Service.CancellationReason.FOUND_ONE.getName());
        wrongDirectionRadioButton.setText(Service.CancellationReason.WRONG_DIRECTION_DRIVING.getName());
        driverAskedCancelRadioButton.setText(Service.CancellationReason.DRIVER_ASKED_CANCEL.getName());
        otherRadioButton.setText(Service.CancellationReason.OTHER.getName());
        mechanicalFailuresRadioButton.setText(Service.CancellationReason.MECHANICAL_FAILURES.getName());
        clientDoesNotRespondRadioButton.setText(Service.CancellationReason.CLIENT_DOES_NOT_RESPOND.getName());
        wrongAddressRadioButton.setText(Service.CancellationReason.WRONG_ADDRESS.getName());
        hardTrafficRadioButton.setText(Service.CancellationReason.HARD_TRAFFIC.getName());

        // Each branch checks one visible button first, so the group starts with a selection and
        // Accept has a checked id to look up. Example: CLIENT_REQUEST shows four reasons,
        // CLIENT_RESERVED six and the driver set five, each with its first reason checked; OTHER
        // appears in all three.
        if (Type.CLIENT_REQUEST.equals(type)) {
            doNotNeedOneRadioButton.setChecked(true);
            doNotNeedOneRadioButton.setVisibility(View.VISIBLE);

            takesToLongRadioButton.setVisibility(View.VISIBLE);
            foundOneRadioButton.setVisibility(View.VISIBLE);
            otherRadioButton.setVisibility(View.VISIBLE);
        } else if (Type.CLIENT_RESERVED.equals(type)) {
            doNotNeedOneRadioButton.setChecked(true);
            doNotNeedOneRadioButton.setVisibility(View.VISIBLE);

            takesToLongToArriveRadioButton.setVisibility(View.VISIBLE);
            foundOneRadioButton.setVisibility(View.VISIBLE);
            wrongDirectionRadioButton.setVisibility(View.VISIBLE);
            driverAskedCancelRadioButton.setVisibility(View.VISIBLE);
            otherRadioButton.setVisibility(View.VISIBLE);
        } else {
            mechanicalFailuresRadioButton.setChecked(true);
            mechanicalFailuresRadioButton.setVisibility(View.VISIBLE);

            clientDoesNotRespondRadioButton.setVisibility(View.VISIBLE);
            wrongAddressRadioButton.setVisibility(View.VISIBLE);
            hardTrafficRadioButton.setVisibility(View.VISIBLE);
            otherRadioButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back closes without calling the callback. Accept issues quit first and then, if a callback
     * is set, maps the group's checked id to its button and passes that button's tag on.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.back_button) {
            quit(false, null);
        } else if (id == R.id.accept_button) {
            quit(false, null);
            if (completion != null) {
                RadioButton radioButton = (RadioButton)findViewById(radioGroup.getCheckedRadioButtonId());
                completion.completion((Service.CancellationReason)radioButton.getTag());
            }
        }
    }
}
