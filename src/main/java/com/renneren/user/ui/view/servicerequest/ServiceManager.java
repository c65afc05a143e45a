/*
 * Holds one ride request while it is being built on the map screen, and sends it to the server
 * through ServiceApiManager. Callers fill in routes and then a rate, which copies cost, distance,
 * duration and the end points into the shared Service. request or simpleRequest then posts it,
 * locks the screen while waiting, stores the returned id and calls back only on success.
 * Alongside, a repeating Task registered with MessagingService asks the MapMarkerManager to redraw
 * vehicle markers from the Service's current filters and origin, until it is paused, stopped or
 * destroy is called.
 */
package com.renneren.user.ui.view.servicerequest;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.timer.Task;
import com.renneren.ui.DRActivity;
import com.renneren.user.firebase.MessagingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServiceManager {

    private DRActivity drActivity;
    private MapMarkerManager mapMarkerManager;
    /**
     * Never null after construction; the request methods and the marker task all read and write
     * this same object.
     */
    private Service service;
    /**
     * Held as given, not copied; may be null until setRoutes or addRoute is called.
     */
    private List<Route> routes;
    private Rate rate;
    /**
     * Null whenever no marker task is registered; startTaxiMarkersTask and stopTaxiMarkersTask
     * keep this field in step with MessagingService.
     */
    private Task taxiMarkersTask;

    public ServiceManager(DRActivity drActivity, Service service, List<Route> routes, MapMarkerManager mapMarkerManager) {
        this.drActivity = drActivity;
        this.service = service != null ? service : new Service();
        this.routes = routes;
        // A service passed in also has its verification code replaced, so each new manager gets a
        // fresh code.
        this.service.setVerificationCode(generateVerificationCode());
        this.mapMarkerManager = mapMarkerManager;
        // Marker refreshes begin as soon as the manager exists, before any route or rate is set.
        startTaxiMarkersTask();
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    public void addRoute(Route route) {
        if (this.routes == null) {
            this.routes = new ArrayList<>();
        }
        this.routes.add(route);
    }

    /**
     * Reads routes, so call setRoutes or addRoute first; otherwise the origin and destination on
     * the service keep their old values.
     */
    public void setRate(Rate rate) {
        // A null rate becomes an empty Rate, so the getters below don't throw. The origin comes
        // from the first route and the destination from the last, only when routes is non-empty.
        this.rate = rate != null ? rate : new Rate();
        this.service.setCost(this.rate.getCost());
        this.service.setDistance(this.rate.getDistance());
        this.service.setDuration(this.rate.getDuration());
        if (routes != null && !routes.isEmpty()) {
            this.service.setOriginLatitude(routes.get(0).getOriginLatitude());
            this.service.setOriginLongitude(routes.get(0).getOriginLongitude());
            this.service.setDestinationLatitude(routes.get(routes.size() - 1).getDestinationLatitude());
            this.service.setDestinationLongitude(routes.get(routes.size() - 1).getDestinationLongitude());
        }
    }

    public Rate getRate() {
        return rate;
    }

    // Four-digit code between 1000 and 9999
    private int generateVerificationCode() {
        double random = new SecureRandom().nextDouble();
        // nextDouble is in [0, 1), so the result is 9999 minus up to 8999. For example,
        // random = 0.5 gives floor(5499.5) = 5499, and random = 0 gives 9999.
        return (int) Math.floor(9999 - random * (9999 - 1000));
    }

    public Service getService() {
        return this.service;
    }

    /**
     * Posts the full service with its routes, rate and steps. On success the server's id and the
     * local time are stored on the service and completion gets 0. The two known failure statuses
     * show an alert instead, and any other status only unlocks the screen without calling back.
     */
    public void request(final ApiCompletion.ServiceManagerSimpleCompletion completion) {
        try {
            // Steps come from the last route. A per-hours request has no route and sends none;
            // otherwise an empty list throws here and the catch below only unlocks.
            JSONArray steps = service.getHours() > 0 ? null : routes.get(routes.size() - 1).getSteps();
            drActivity.uiManager.lockScreen(true);
            ServiceApiManager.getInstance().request(this.service, this.routes, this.rate, steps, new ApiCompletion.ServiceManagerRequestCompletion() {

                @Override
                public void completion(JSONObject json) {
                    // json-simple parses whole numbers as Long, hence the cast before intValue.
                    int status = ((Long) json.get("status")).intValue();
                    switch (status) {
                        case ServiceApiManager.SERVICE_REQUEST_SUCCESS: {
                            int id = ((Long) json.get("id")).intValue();
                            service.setId(id);
                            // The creation time is the device clock at the moment the reply
                            // arrives.
                            service.setCreationTime(new Date().getTime());
                            completion.completion(0);
                            break;
                        }
                        case ServiceApiManager.SERVICE_REQUEST_FAILED_NO_TAXIS: {
                            drActivity.uiManager.showAlert("Fuera de alcance", "Lo sentimos, no hay vehículos en el área que puedan atender tu solicitud, intentalo nuevamente.");
                            break;
                        }
                        case ServiceApiManager.SERVICE_REQUEST_FAILED_SERVER_ERROR: {
                            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                            break;
                        }

                    }
                    // Runs after the handled and unhandled statuses alike, releasing the lock
                    // taken before the call.
                    drActivity.uiManager.unlockScreen();
                }
            }, new ErrorHandler(drActivity,
                    new ErrorHandler.Handler() {
                        @Override
                        public boolean handle(JSONObject json) {
                            return false;
                        }

                        @Override
                        public void handleNetworkError() {
                            // A network failure unlocks before alerting, and the caller's
                            // completion is not invoked on this path.
                            drActivity.uiManager.unlockScreen();
                            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
            drActivity.uiManager.unlockScreen();
        }
    }

    /**
     * Builds the payload from the stored client, the current origin and the chosen payment id, if
     * any. Routes and rate are not sent, and the type and vehicle filters are fixed.
     */
    public void simpleRequest(final ApiCompletion.ServiceManagerSimpleCompletion completion) {
        try {
            drActivity.uiManager.lockScreen(true);
            // If this yields null, the client getters below throw, and the catch unlocks and shows
            // the generic error.
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            JSONObject requestObject = new JSONObject();
            JSONObject serviceObject = new JSONObject();
            serviceObject.put("companyId", 0);
            serviceObject.put("type", "BASIC");
            serviceObject.put("requestType", "APP");
            serviceObject.put("vehicleModel", 2009);
            serviceObject.put("car", true);
            serviceObject.put("van", true);
            serviceObject.put("normal", true);
            serviceObject.put("clientId", client.getId());
            serviceObject.put("clientName", client.getName());
            serviceObject.put("clientRating", client.getRating());
            serviceObject.put("originAddress", service.getOriginAddress());
            serviceObject.put("originLatitude", service.getOriginLatitude());
            serviceObject.put("originLongitude", service.getOriginLongitude());
            // Zero is treated as no payment chosen, so the key is left out entirely.
            if (service.getPaymentId() != 0)
                serviceObject.put("paymentId", service.getPaymentId());
            // The service's own code, so the server and the app hold the same one.
            serviceObject.put("verificationCode", service.getVerificationCode());
            requestObject.put("service", serviceObject);


            // Reply handling matches request: on success the id and time are stored and
            // completion(0) is called, the two known failures show alerts, and the screen is
            // unlocked after any status.
            ServiceApiManager.getInstance().simpleRequest(requestObject, new ApiCompletion.ServiceManagerRequestCompletion() {

                @Override
                public void completion(JSONObject json) {
                    int status = ((Long) json.get("status")).intValue();
                    switch (status) {
                        case ServiceApiManager.SERVICE_REQUEST_SUCCESS: {
                            int id = ((Long) json.get("id")).intValue();
                            service.setId(id);
                            service.setCreationTime(new Date().getTime());
                            completion.completion(0);
                            break;
                        }
                        case ServiceApiManager.SERVICE_REQUEST_FAILED_NO_TAXIS: {
                            drActivity.uiManager.showAlert("Fuera de alcance", "Lo sentimos, no hay vehículos en el área que puedan atender tu solicitud, intentalo nuevamente.");
                            break;
                        }
                        case ServiceApiManager.SERVICE_REQUEST_FAILED_SERVER_ERROR: {
                            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                            break;
                        }

                    }
                    drActivity.uiManager.unlockScreen();
                }
            }, new ErrorHandler(drActivity,
                    new ErrorHandler.Handler() {
                        @Override
                        public boolean handle(JSONObject json) {
                            return false;
                        }

                        @Override
                        public void handleNetworkError() {
                            drActivity.uiManager.unlockScreen();
                            drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                        }
                    }));
        } catch (Exception e) {
            // Unlike request, a local failure here also alerts the user.
            e.printStackTrace();
            drActivity.uiManager.unlockScreen();
            drActivity.uiManager.showAlert("Error", "Ha ocurrido un error en la solicitud, intenta nuevamente.");
        }
    }

    /**
     * The null check means repeated calls never register a second task. Each run reads the
     * service's fields afresh, so filter or origin changes show on the next refresh. A null
     * mapMarkerManager makes the task remove itself.
     */
    private void startTaxiMarkersTask() {
        if (this.taxiMarkersTask == null) {
            this.taxiMarkersTask = new Task(5000, new Runnable() {

                @Override
                public void run() {
                    if (mapMarkerManager == null) {
                        stopTaxiMarkersTask();
                    } else {
                        try {
                            mapMarkerManager.updateMarkers(drActivity,
                                    service.getType(), service.getOriginLatitude(), service.getOriginLongitude(), service.getVehicleModel(), service.isCar(), service.isVan(), service.getDriverRating(),
                                    service.getVehicleRating(), service.isNormal(), service.isPremium(), service.isPlus());
                        } catch (Exception e) {
                            // Caught inside run so a failed update does not propagate out of the
                            // runnable.
                            e.printStackTrace();
                        }
                    }
                }
            });
            MessagingService.addTask(taxiMarkersTask);
        }
    }

    /**
     * Keeps the task registered with MessagingService, so resumeTaxiMarkersTask can restart it.
     */
    public void pauseTaxiMarkersTask() {
        if (this.taxiMarkersTask != null) {
            this.taxiMarkersTask.pause();
        }
    }

    /**
     * After stopTaxiMarkersTask the field is null, so resuming builds and registers a new task
     * instead.
     */
    public void resumeTaxiMarkersTask() {
        if (this.taxiMarkersTask != null) {
            this.taxiMarkersTask.resume();
        } else {
            startTaxiMarkersTask();
        }
    }

    /**
     * Pauses the task before removing it, then clears the field, so a second call does nothing.
     */
    public void stopTaxiMarkersTask() {
        if (this.taxiMarkersTask != null) {
            this.taxiMarkersTask.pause();
            MessagingService.removeTask(taxiMarkersTask);
            this.taxiMarkersTask = null;
        }
    }

    /**
     * Without this or stopTaxiMarkersTask, the task stays registered with MessagingService after
     * the manager is dropped.
     */
    public void destroy(){
        stopTaxiMarkersTask();
    }

}
