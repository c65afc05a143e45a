/*
 * Shows the driver and vehicle for a service, together with the arrival time in minutes and the
 * verification code. The call button dials the driver's phone directly once CALL_PHONE is granted,
 * and the chat button is forwarded to the registered listener.
 */
package com.renneren.user.ui.view.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.R;

public class ServiceInfoCardView extends DRView implements View.OnClickListener {

    /**
     * Implemented by the host to open the chat; without a listener the chat button does nothing.
     */
    public interface ServiceInfoCardViewListener {
        void onChatViewOpenButtonClick();
    }

    private Driver driver;
    private Taxi taxi;
    private Service service;

    private ServiceInfoCardViewListener serviceInfoCardViewListener;

    public ServiceInfoCardView(DRActivity drActivity, ViewGroup parentView, Service service, Driver driver, Taxi taxi) {
        super(drActivity, parentView, R.layout.view_map_service_info_card);
        this.service = service;
        this.driver = driver;
        this.taxi = taxi;
        init();
    }

    /**
     * Filled once from the entities passed to the constructor, which must be non-null. A null
     * brand shows a placeholder, and the verification code and model appear in their plain string
     * form, so a model of 0 is shown as "0".
     */
    private void init() {
        ((TextView) view.findViewById(R.id.driver_name_text_view)).setText(driver.getName());
        ((TextView) view.findViewById(R.id.plate_text_view)).setText(taxi.getPlate());
        ((TextView) view.findViewById(R.id.arrival_time_text_view)).setText(service.getArrivalTime() + " min.");
        ((TextView) view.findViewById(R.id.brand_text_view)).setText(taxi.getBrand() != null ? taxi.getBrand() : "No definido");
        ((TextView) view.findViewById(R.id.code_text_view)).setText(service.getVerificationCode() + "");
        ((TextView) view.findViewById(R.id.model_text_view)).setText(taxi.getModel() + "");
        ((RatingBar) view.findViewById(R.id.driver_rating_bar)).setRating(driver.getRating());
        ((RatingBar) view.findViewById(R.id.vehicle_rating_bar)).setRating(taxi.getRating());

        view.findViewById(R.id.call_driver_button).setOnClickListener(this);
        view.findViewById(R.id.chat_view_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_driver_button:
                try {
                    // ACTION_CALL places the call without a dialer step and needs the CALL_PHONE
                    // runtime permission. The permission is only checked here, never requested, so
                    // without a grant the user gets an alert.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driver.getPhone()));
                    if (ActivityCompat.checkSelfPermission(drActivity,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        drActivity.uiManager.showAlert("Error", "No se han otorgado los permisos suficientes para realizar esta llamada.");
                    } else {
                        drActivity.startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure while building or starting the call intent, such as no app being
                    // able to handle it, shows a generic error alert instead.
                    e.printStackTrace();
                    drActivity.uiManager.showAlert("Error", "Lo sentimos, ha ocurrido un error al llamar");
                }
                break;
            case R.id.chat_view_button:
                if (serviceInfoCardViewListener != null) {
                    serviceInfoCardViewListener.onChatViewOpenButtonClick();
                }
                break;
            default:
                break;
        }
    }

    public Service getService() {
        return service;
    }

    public ServiceInfoCardViewListener getServiceInfoCardViewListener() {
        return serviceInfoCardViewListener;
    }

    /**
     * Read only when a click arrives, so it can be set after construction.
     */
    public void setServiceInfoCardViewListener(ServiceInfoCardViewListener serviceInfoCardViewListener) {
        this.serviceInfoCardViewListener = serviceInfoCardViewListener;
    }
}
