/*
 * Shows the card for a service in progress: driver name and rating, plate and vehicle rating,
 * origin and destination, cost, duration and distance. Each of its two buttons builds a plain-text
 * message naming the client, plate and driver, with a route link built from the service id, and
 * hands it to an ACTION_SEND intent. The emergency button also notifies the registered listener
 * first.
 */
package com.renneren.user.ui.view.map;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.location.Route;
import com.renneren.settings.AppDefines;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

public class OnServiceCardView extends DRView implements View.OnClickListener {

    /**
     * Implemented by the host to react to the emergency button; the emergency message is sent only
     * when a listener is set.
     */
    public interface OnServiceCardViewListener {
        void onEmergencyButtonClick();
    }

    private Driver driver;
    private Taxi taxi;
    private Service service;

    private OnServiceCardViewListener onServiceCardViewListener;

    /**
     * init reads service, driver and taxi, so it must run after they are assigned, and each must
     * be non-null.
     */
    public OnServiceCardView(DRActivity drActivity, ViewGroup parentView, Service service, Driver driver, Taxi taxi) {
        super(drActivity, parentView, R.layout.view_map_on_service_card);
        this.service = service;
        this.driver = driver;
        this.taxi = taxi;
        init();
    }

    /**
     * Fills the card once, so later changes to the entities are not shown. A null destination
     * shows a placeholder text, a cost of 0 leaves the cost field empty, and the distance is shown
     * as its raw value followed by " Km".
     */
    private void init() {
        ((TextView) view.findViewById(R.id.driver_name_text_view)).setText(driver.getName());
        ((TextView) view.findViewById(R.id.plate_text_view)).setText(taxi.getPlate());
        ((TextView) view.findViewById(R.id.origin_address_text_view)).setText(service.getOriginAddress());
        ((TextView) view.findViewById(R.id.destination_address_text_view)).setText(service.getDestinationAddress() != null ? service.getDestinationAddress() : "No definido");
        ((RatingBar) view.findViewById(R.id.driver_rating_bar)).setRating(driver.getRating());
        ((RatingBar) view.findViewById(R.id.vehicle_rating_bar)).setRating(taxi.getRating());
        ((TextView) view.findViewById(R.id.cost_text_view)).setText(service.getCost() == 0 ? "" : "$" + service.getCost());
        ((TextView) view.findViewById(R.id.time_text_view)).setText(Route.getDurationString(service.getDuration()));
        ((TextView) view.findViewById(R.id.distance_text_view)).setText(service.getDistance() + " Km");

        view.findViewById(R.id.emergency_button).setOnClickListener(this);
        view.findViewById(R.id.share_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emergency_button:
                // With no listener set, the emergency button does nothing at all: neither the
                // callback nor the share intent runs.
                if (onServiceCardViewListener != null) {
                    onServiceCardViewListener.onEmergencyButtonClick();

                    String shareText = "El usuario " + service.getClientName() + " se encuentra en EMERGENCIA a bordo de un taxi de placa " + taxi.getPlate() + ", " +
                            "conductor " + driver.getName() + ".\nEste es un mensaje de seguridad de " + AppDefines.company.getCompanyName() +
                            ".\n\nMira su recorrido en " + AppDefines.SERVICE_ROUTE_URL + service.getId() + "\n\nDescarga " + AppDefines.company.getUserAppName() + " en " + AppDefines.getUserAppUrl();
                    // ACTION_SEND with text/plain goes to any app that accepts shared text;
                    // startActivity is called directly, without a chooser.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    shareIntent.setType("text/plain");
                    drActivity.startActivity(shareIntent);
                }
                break;

            case R.id.share_button:
                // Like the emergency text but without the emergency wording and the company line,
                // and it is sent whether or not a listener is set.
                String shareText = "El usuario " + service.getClientName() + " se encuentra a bordo de un veh\u00edculo de placa " + taxi.getPlate() + ", conductor " + driver.getName() +
                        ".\n\nMira su recorrido en " + AppDefines.SERVICE_ROUTE_URL + service.getId() + "\n\nDescarga " + AppDefines.company.getUserAppName() + " en " + AppDefines.getUserAppUrl();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                drActivity.startActivity(shareIntent);
                break;
            default:
                break;
        }
    }

    public Service getService() {
        return service;
    }

    public OnServiceCardViewListener getOnServiceCardViewListener() {
        return onServiceCardViewListener;
    }

    /**
     * Can be set or replaced at any time, since onClick reads it only when a click arrives.
     */
    public void setOnServiceCardViewListener(OnServiceCardViewListener onServiceCardViewListener) {
        this.onServiceCardViewListener = onServiceCardViewListener;
    }
}
