/*
 * Builds a filter card for a taxi request from an inflated layout holding two rating bars, a car
 * checkbox, a van checkbox and a spinner of model years. The constructor wires the listeners,
 * ticks both boxes, and preloads the widgets from a Service when one is given. Rating changes and
 * spinner selections notify the delegate through filterChanged. Checkbox clicks do not notify it;
 * they only keep at least one box ticked. Callers read the current choices back through the
 * getters.
 */
package com.renneren.user.ui.view.map.servicecard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;

public class TaxiFilterView extends ServiceCardItemView implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, AdapterView.OnItemSelectedListener {
    private RatingBar driverRatingBar;
    private RatingBar vehicleRatingBar;
    private CheckBox vehicleCheckBox;
    private CheckBox vanCheckBox;
    private Spinner modelSpinner;
    /**
     * The spinner shows these strings in this order; getVehicleModel parses the selected one and
     * getVehicleModelDifference counts from the first entry.
     */
    private String[] models = new String[]{"2009", "2010", "2011", "2012", "2013", "2014", "2015", "2016", "2017"};
    private TaxiFilterViewDelegate taxiFilterViewDelegate;

    public interface TaxiFilterViewDelegate {
        void filterChanged();

        void setTitle(String title);
    }

    public TaxiFilterView(DRActivity drActivity, ViewGroup parentView, Service service, TaxiFilterViewDelegate taxiFilterViewDelegate, View cancelEventView) {
        super(drActivity, parentView, R.layout.view_map_service_card_taxi_filter, cancelEventView);
        this.taxiFilterViewDelegate = taxiFilterViewDelegate;

        modelSpinner = (Spinner) view.findViewById(R.id.model_spinner);
        modelSpinner.setAdapter(new ArrayAdapter(drActivity.getApplicationContext(), R.layout.model_spinner, models));
        modelSpinner.setOnItemSelectedListener(this);
        driverRatingBar = (RatingBar) view.findViewById(R.id.driver_rating_bar);
        vehicleRatingBar = (RatingBar) view.findViewById(R.id.vehicle_rating_bar);
        vehicleCheckBox = (CheckBox) view.findViewById(R.id.vehicle_check_box);
        vanCheckBox = (CheckBox) view.findViewById(R.id.van_check_box);

        driverRatingBar.setOnRatingBarChangeListener(this);
        vehicleRatingBar.setOnRatingBarChangeListener(this);

        // Both boxes start ticked so the at-least-one rule enforced in onClick already holds when
        // no Service is supplied.
        vehicleCheckBox.setChecked(true);
        vanCheckBox.setChecked(true);

        vehicleCheckBox.setOnClickListener(this);
        vanCheckBox.setOnClickListener(this);

        if (service != null) {
            try {
                int index = 0;
                // Matches by string, so model 2012 becomes "2012" and selects index 3; a model
                // absent from the list keeps index 0.
                for (int i = 0; i < models.length; i++) {
                    if (models[i].equals("" + service.getVehicleModel())) {
                        index = i;
                        break;
                    }
                }
                modelSpinner.setSelection(index);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These Service flags are applied directly, without the onClick check, so the boxes
            // show exactly what the Service holds.
            vehicleCheckBox.setChecked(service.isCar());
            vanCheckBox.setChecked(service.isVan());
            vehicleRatingBar.setRating(service.getVehicleRating());
            driverRatingBar.setRating(service.getDriverRating());
        }
    }

    @Override
    public void didAppear(int lastIndex) {
        super.didAppear(lastIndex);

        if (taxiFilterViewDelegate != null) {
            // Runs on every appearance, so the delegate's title is reset each time this card is
            // shown.
            taxiFilterViewDelegate.setTitle("Elige tipo de vehículo");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vehicle_check_box:
                // A CheckBox toggles before its click listener runs, so an unticked state here
                // means the user just cleared it; ticking the other box keeps one vehicle type
                // selected.
                if (!vehicleCheckBox.isChecked() && !vanCheckBox.isChecked()) {
                    vanCheckBox.setChecked(true);
                }
                break;
            case R.id.van_check_box:
                if (!vanCheckBox.isChecked() && !vehicleCheckBox.isChecked()) {
                    vehicleCheckBox.setChecked(true);
                }
                break;
        }
    }

    public boolean getCar() {
        return vehicleCheckBox.isChecked();
    }

    public boolean getVan() {
        return vanCheckBox.isChecked();
    }

    public void setTaxiFilterViewDelegate(TaxiFilterViewDelegate taxiFilterViewDelegate) {
        this.taxiFilterViewDelegate = taxiFilterViewDelegate;
    }

    public float getDriverRating() {
        return driverRatingBar.getRating();
    }

    public float getVehicleRating() {
        return vehicleRatingBar.getRating();
    }

    public int getVehicleModel() {
        int model = 0;
        try {
            // For example, position 3 parses to 2012; with no selection the position is -1, the
            // array access throws, and the first year is returned instead.
            model = Integer.parseInt(models[modelSpinner.getSelectedItemPosition()]);
        } catch (Exception e) {
            model = Integer.parseInt(models[0]);
        }

        return model;
    }

    public int getVehicleModelDifference() {
        int diff = 0;

        try {
            // With the selected year 2012 this gives 2012 - 2009 = 3, which matches the spinner
            // position of that year.
            diff = getVehicleModel() - Integer.parseInt(models[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return diff;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (taxiFilterViewDelegate != null) {
            taxiFilterViewDelegate.filterChanged();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (taxiFilterViewDelegate != null) {
            taxiFilterViewDelegate.filterChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
