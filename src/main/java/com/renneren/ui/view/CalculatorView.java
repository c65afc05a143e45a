/*
 * Estimates a fare on a calculator screen: the user enters a unit count and ticks surcharge boxes,
 * and the view shows each charge and the rounded total. The constructor derives every fixed charge
 * from the per-unit cost, takes the tip from the Service when one is given, draws the first totals
 * and fades out the loading overlay. After that, the checkbox listener, the units up/down buttons
 * and the text watcher all update shared fields and end in updateValues, which rewrites every
 * label. Going back returns to one of two views, chosen by whether a Service was given.
 */
package com.renneren.ui.view;

import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;

public class CalculatorView extends DRView
        implements
        View.OnClickListener,
        TextWatcher,
        CheckBox.OnCheckedChangeListener {

    /**
     * Cost per unit; the constructor derives every surcharge and the minimum from it.
     */
    private int COST_U = 82;
    private int COST_DOOR_TO_DOOR = 0;
    private int COST_NOCTURNAL = 0;
    private int COST_HOLYDAY = 0;
    private int COST_AIRPORT = 0;
    private int COST_TEMINAL = 0;
    private int COST_MIN = 0;
    private int FLAG = 25;

    /**
     * Tip added to the total as is; zero unless the constructor got a Service.
     */
    private int tip = 0;

    /**
     * Surcharge switches mirrored from the checkboxes by onCheckedChanged; door to door starts
     * true, so its charge is in the first total before any checkbox changes.
     */
    private boolean nocturnalValue = false;
    private boolean doorToDoorValue = true;
    private boolean airportValue = false;
    private boolean terminalValue = false;


    /**
     * Set by afterTextChanged right before it rewrites the field itself, so the nested callback
     * that setText triggers is skipped and only clears the flag.
     */
    private boolean fixing;

    private Service service;

    private DRView backViewWithService,backViewWithoutService;

    //widgets:
    private CheckBox nocturnalRadioButton;
    private CheckBox doorToDoorRadioButton;
    private CheckBox airportRadioButton;
    private CheckBox terminalRadioButton;
    private DREditText unitsTextField;
    private TextView serviceTextView;
    private TextView doorToDoorTextView;
    private TextView nocturnalTextView;
    private TextView airportTextView;
    private TextView terminalTextView;
    private TextView tipTextView;
    private TextView totalTextView;

    private Button continueButton;


    public CalculatorView(DRActivity drActivity, ViewGroup container, Service service, DRView backViewWithService, DRView backViewWithoutService) {
        super(drActivity,container, R.layout.view_calculator);

        this.service = service;
        this.backViewWithService = backViewWithService;
        this.backViewWithoutService = backViewWithoutService;

        //calculator_nocturnal_radio_button
        nocturnalRadioButton = (CheckBox)view.findViewById(R.id.calculator_nocturnal_radio_button);
        nocturnalRadioButton.setOnCheckedChangeListener(this);
        //calculator_door_to_door_radio_button
        doorToDoorRadioButton = (CheckBox)view.findViewById(R.id.calculator_door_to_door_radio_button);
        doorToDoorRadioButton.setOnCheckedChangeListener(this);
        //calculator_airport_radio_button
        airportRadioButton = (CheckBox)view.findViewById(R.id.calculator_airport_radio_button);
        airportRadioButton.setOnCheckedChangeListener(this);
        //calculator_terminal_radio_button
        terminalRadioButton = (CheckBox)view.findViewById(R.id.calculator_terminal_radio_button);
        terminalRadioButton.setOnCheckedChangeListener(this);
        //calculator_units_edit_text
        unitsTextField = (DREditText) view.findViewById(R.id.calculator_units_edit_text);
        unitsTextField.addTextChangedListener(this);
        //calculator_service_cost_text_view
        serviceTextView = (TextView) view.findViewById(R.id.calculator_service_cost_text_view);
        //calculator_door_to_door_charge_text_view
        doorToDoorTextView = (TextView) view.findViewById(R.id.calculator_door_to_door_charge_text_view);
        //calculator_nocturnal_charge_text_view
        nocturnalTextView = (TextView) view.findViewById(R.id.calculator_nocturnal_charge_text_view);
        //calculator_airport_charge_text_view
        airportTextView = (TextView) view.findViewById(R.id.calculator_airport_charge_text_view);
        //calculator_terminal_charge_text_view
        terminalTextView = (TextView) view.findViewById(R.id.calculator_terminal_charge_text_view);
        //calculator_tip_text_view
        tipTextView = (TextView) view.findViewById(R.id.calculator_tip_text_view);
        //calculator_total_text_view
        totalTextView = (TextView) view.findViewById(R.id.calculator_total_text_view);
        //calculator_root_view
        view.findViewById(R.id.calculator_root_view).setOnClickListener(this);
        //calculator_units_down_button
        view.findViewById(R.id.calculator_units_down_button).setOnClickListener(this);
        //calculator_units_up_button
        view.findViewById(R.id.calculator_units_up_button).setOnClickListener(this);
        //back_button
        continueButton = (Button) view.findViewById(R.id.back_button);
        continueButton.setOnClickListener(this);

        // Each charge is the unit cost times a multiplier, rounded to hundreds: door to door 82*9
        // = 738 becomes 700, nocturnal 82*24 = 1968 becomes 2000, terminal 82*7 = 574 becomes 600,
        // and airport and minimum 82*50 = 4100 stay 4100.
        COST_DOOR_TO_DOOR = roundNumber(COST_U * 9);
        COST_NOCTURNAL = roundNumber(COST_U * 24);
        COST_HOLYDAY = roundNumber(COST_U * 24);
        COST_AIRPORT = roundNumber(COST_U * 50);
        COST_TEMINAL = roundNumber(COST_U * 7);
        COST_MIN = roundNumber(COST_U * 50);

        if(service != null) {
            this.tip = service.getTip();
        }
        // Draws the initial labels from the default flags and tip before the user changes
        // anything.
        updateValues();
        // Fades out and hides the loading overlay through UIManager.
        drActivity.uiManager.unlockScreen();
    }

    /**
     * Installs this layout's toolbar as the action bar with an up arrow and an empty title; the
     * arrow leads to onBackPressed, the same path as the back button.
     */
    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Tapping the background dismisses the keyboard; the up and down buttons change the units by
     * one, and back_button, held as continueButton, navigates back.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.calculator_root_view:
                drActivity.dismissKeyBoard();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.calculator_units_down_button:
                modifyUnits(false);
                break;
            case R.id.calculator_units_up_button:
                modifyUnits(true);
                break;
        }
    }

    /**
     * Steps the unit count by one, never below zero: 0 stays 0 on down, and text that does not
     * parse counts as 0, so up gives 1. Setting the new text triggers afterTextChanged, which
     * recalculates.
     */
    private void modifyUnits(boolean up) {
        int units = 0;
        try {
            units = Integer.parseInt(unitsTextField.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            units = 0;
        }
        units = units + (up?1:(units>0?-1:0));
        unitsTextField.setText(""+units);
    }

    /**
     * Recomputes all labels from the field and the flags. The surcharges and tip are added to the
     * unrounded service sum, and only the service label and the total are rounded: 60 units with
     * just door to door is 4920 + 700 = 5620, shown as 5600.
     */
    private void updateValues() {
        int units = 0;
        try {
            units = Integer.parseInt(unitsTextField.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            units = 0;
        }
        int total = 0;

        // Up to 50 units the charge is the flat minimum 4100; above that it is units*82, so 51
        // units gives 4182, just over the minimum, and 60 units gives 4920, shown as 4900.
        total += units<=50?COST_MIN:(units * COST_U);

        serviceTextView.setText("$"+roundNumber(total));

        if(nocturnalValue) {
            total += COST_NOCTURNAL;
            nocturnalTextView.setText("$"+COST_NOCTURNAL);
        } else {
            nocturnalTextView.setText("$"+0);
        }
        if(doorToDoorValue) {
            total += COST_DOOR_TO_DOOR;
            doorToDoorTextView.setText("$"+COST_DOOR_TO_DOOR);
        } else {
            doorToDoorTextView.setText("$"+0);
        }
        if(airportValue) {
            total += COST_AIRPORT;
            airportTextView.setText("$"+COST_AIRPORT);
        } else {
            airportTextView.setText("$"+0);
        }
        if(terminalValue) {
            total += COST_TEMINAL;
            terminalTextView.setText("$"+COST_TEMINAL);
        } else {
            terminalTextView.setText("$"+0);
        }
        total += tip;
        tipTextView.setText("$"+tip);

        totalTextView.setText("$"+roundNumber(total));
    }

    /**
     * Rounds to hundreds, with remainders above 50 going up and 50 or less going down: 656 gives
     * 700, 1050 gives 1000, 4100 stays 4100.
     */
    private int roundNumber(int n) {
        return (n - (n % 100))  + (((n % 100)>50)?100:0);
    }

    /**
     * Keeps the units field at most five characters and free of leading zeros. A sixth character
     * is dropped; that setText re-enters this method with the shorter text, and the nested call
     * does the recalculation. Parsable text is rewritten in canonical form, so 007 becomes 7, with
     * fixing set so the nested call only clears the flag; the outer call then recalculates. Empty
     * or unparsable text is left as typed and counts as zero.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(!fixing) {
            String string = s.toString();
            if(string.length()>5) {
                string = string.substring(0, string.length()-1);
                unitsTextField.setText(string);
                try {
                    // Puts the cursor back at the end after the text is replaced.
                    unitsTextField.setSelection(string.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int value = 0;
                try {
                    value = Integer.parseInt(string);
                    fixing = true;
                    unitsTextField.setText(""+value);
                    try {
                        unitsTextField.setSelection(unitsTextField.getText().toString().length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    value = 0;
                }
                updateValues();
            }
        } else {
            fixing = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Copies the changed box's state into its flag, recalculates and hides the keyboard.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            case R.id.calculator_nocturnal_radio_button:
                nocturnalValue = buttonView.isChecked();
                break;
            case R.id.calculator_door_to_door_radio_button:
                doorToDoorValue = buttonView.isChecked();
                break;
            case R.id.calculator_airport_radio_button:
                airportValue = buttonView.isChecked();
                break;
            case R.id.calculator_terminal_radio_button:
                terminalValue = buttonView.isChecked();
                break;
        }
        updateValues();
        drActivity.dismissKeyBoard();
    }

    /**
     * Goes to backViewWithService when this view was opened with a service and to
     * backViewWithoutService otherwise; returns false in both cases.
     */
    @Override
    public boolean onBackPressed() {
        drActivity.dismissKeyBoard();
        if(service != null) {
            drActivity.showView(backViewWithService, false, true, null);
        } else {
            drActivity.showView(backViewWithoutService, false, true, null);
        }
        return false;
    }

    /**
     * Hides every menu item: indexes are visited from 0 until getItem throws for one past the
     * last, and the catch ends the loop.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu) {
        try {
            for(int i = 0;;i++) {
                menu.getItem(i).setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
