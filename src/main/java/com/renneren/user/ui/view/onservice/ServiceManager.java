/*
 * Holds the client's current service together with its routes, rate, driver and taxi, and sends
 * cancel, finish, not-finish and change-destination requests through ServiceApiManager. Each
 * request first locks the screen. Network errors unlock it and show an alert, and the cancel
 * completion unlocks it itself. For finish, notFinish and changeDestination, unlocking after
 * success is left to the completion the caller passes in. The constructor starts a status-polling
 * Task registered with MessagingService; each poll refreshes the service id and reports status
 * changes to MainActivity. The pause, resume and stop methods control that task, and destroy stops
 * it.
 */
package com.renneren.user.ui.view.onservice;

import android.content.DialogInterface;
import android.util.Log;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.timer.Task;
import com.renneren.ui.DRActivity;
import com.renneren.user.MainActivity;
import com.renneren.user.firebase.MessagingService;

import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServiceManager {
    private DRActivity drActivity;
    private Service service;
    private List<Route> routes;
    private Rate rate;
    private Driver driver = new Driver();
    private Taxi taxi = new Taxi();
    private Task statusTask;

    public ServiceManager(DRActivity drActivity, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver) {
        this.drActivity = drActivity;
        // A null Service is replaced, so later getId and setter calls always have an object to
        // work on.
        this.service = service == null ? new Service() : service;
        this.routes = routes;
        this.taxi = taxi;
        this.driver = driver;
        this.rate = rate;

        // Polling starts as soon as the manager exists and runs until stopStatusTask or destroy.
        startStatusTask();
    }

    public void setRate(Rate rate) {
        // A null rate becomes a fresh Rate; its cost, distance and duration are then copied onto
        // the service, and the origin comes from the first route when there is one.
        if (rate == null) {
            rate = new Rate();
        }

        this.rate = rate;

        service.setCost(rate.getCost());
        service.setDistance(rate.getDistance());
        service.setDuration(rate.getDuration());
        if (routes != null && !routes.isEmpty()) {
            service.setOriginLatitude(routes.get(0).getOriginLatitude());
            service.setOriginLongitude(routes.get(0).getOriginLongitude());
        }
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public Rate getRate() {
        return rate;
    }

    public Service getService() {
        return service;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }

    public void cancel(final Service.CancellationReason reason) {
        drActivity.uiManager.lockScreen(true);
        ServiceApiManager.getInstance().cancel(service.getId(), reason,
                new ApiCompletion.ServiceManagerSimpleCompletion() {
                    @Override
                    public void completion(int code) {
                        switch (code) {
                            case ServiceApiManager.SERVICE_CANCEL_SUCCESS:
                                // Clearing the status and setting the id to 0 drops the local
                                // service, but the status task keeps running with that id.
                                service.setStatus(null);
                                service.setId(0);
                                MainActivity.showBasicRequestView(drActivity);
                                drActivity.uiManager.showAlert("Cancelado", "El servicio ha sido cancelado satisfactoriamente.");
                                break;
                            // Any other code only reaches the unlock below, with no message shown.
                            case ServiceApiManager.SERVICE_CANCEL_FAILED_SERVICE_NOT_AVAILABLE:
                                showCancelErrorDialog(reason, "No ha sido posible procesar tu solicitud, intentalo nuevamente.");
                                break;
                        }
                        drActivity.uiManager.unlockScreen();
                    }
                },
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorObject) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        // The screen is unlocked before the retry dialog so the user can tap its
                        // buttons.
                        drActivity.uiManager.unlockScreen();
                        showCancelErrorDialog(reason, "No ha sido posible procesar tu solicitud.\n\nAsegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
                    }
                }));
    }

    public void finish(boolean finish, int cost,
                       ApiCompletion.ServiceManagerSimpleCompletion serviceManagerSimpleCompletion) {
        drActivity.uiManager.lockScreen(true);
        // The caller's completion is passed straight through; nothing here unlocks the screen on
        // success, so that completion must do it.
        ServiceApiManager.getInstance().finish(service.getId(), ServiceApiManager.CLIENT, finish, cost, false,
                serviceManagerSimpleCompletion,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorObject) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                }));
    }

    public void notFinish(
            ApiCompletion.ServiceManagerSimpleCompletion serviceManagerSimpleCompletion) {
        drActivity.uiManager.lockScreen(true);
        ServiceApiManager.getInstance().notFinish(service.getId(), ServiceApiManager.CLIENT,
                serviceManagerSimpleCompletion,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorObject) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                }));
    }

    public void changeDestination(ApiCompletion.ServiceManagerServiceChangeDestination serviceManagerServiceChangeDestination) {
        drActivity.uiManager.lockScreen(true);
        // The last route's steps are sent, so routes must be non-null and non-empty, otherwise
        // this throws before the request is made.
        JSONArray steps = routes.get(routes.size() - 1).getSteps();
        ServiceApiManager.getInstance().changeDestination(service, routes, ServiceApiManager.CLIENT, rate, steps, serviceManagerServiceChangeDestination,
                new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                    @Override
                    public boolean handle(JSONObject errorObject) {
                        return false;
                    }

                    @Override
                    public void handleNetworkError() {
                        drActivity.uiManager.unlockScreen();
                        drActivity.uiManager.showAlert("Error", "No ha sido posible la conexión con el servidor, intenta nuevamente.");
                    }
                }));
    }

    /**
     * "Reintentar" calls cancel again with the same reason, which locks the screen anew;
     * "Continuar" only dismisses the dialog.
     */
    private void showCancelErrorDialog(final Service.CancellationReason reason, String message) {
        drActivity.uiManager.showAlert("Error", message,
                "Reintentar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(reason);
                    }
                },
                "Continuar", null);
    }

    private void startStatusTask() {
        // The null check stops repeated starts, such as resumeStatusTask after a stop, from
        // registering a second task.
        if (statusTask == null) {
            statusTask = new Task(5000, new Runnable() {
                @Override
                public void run() {
                    ServiceApiManager.getInstance().status(service.getId(), new ApiCompletion.ServiceManagerStatusCompletion() {
                                @Override
                                public void completion(int serviceId, Service.Status status, Service.SubStatus subStatus, int cost, boolean client) {
                                    // A 0 from the server leaves the local id unchanged.
                                    if (serviceId != 0) {
                                        service.setId(serviceId);
                                    }
                                    Log.d("serviceManagerTimer", "curr: " + service.getStatus() + " - new: " + status);
                                    if (Service.Status.COMPLETED.equals(status)) {
                                        Log.d("", "");
                                    }
                                    if (status != null) {
                                        try {
                                            // Only a status that differs from the stored one is
                                            // reported; this branch does not store the new status.
                                            // Each of the casts below requires drActivity to be a
                                            // MainActivity, otherwise the catch at the end
                                            // swallows the failure.
                                            if (!status.equals(service.getStatus())) {
                                                // A driver cancellation is reported to MainActivity
                                                // with HARD_TRAFFIC as the reason.
                                                if (Service.Status.STARTED.equals(status)) {
                                                    ((MainActivity) drActivity).onServiceStartReceived();
                                                } else if (Service.Status.COMPLETED.equals(status)) {
                                                    ((MainActivity) drActivity).onServiceCompleteReceived();
                                                } else if (Service.Status.CANCELED_BY_DRIVER.equals(status)) {
                                                    ((MainActivity) drActivity).onServiceCancellationReceived(Service.CancellationReason.HARD_TRAFFIC);
                                                }
                                            } else if (subStatus != null && !subStatus.equals(service.getSubStatus())) {
                                                // The sub-status is stored before the callback, so
                                                // the same FINISHING_BY_DRIVER is not reported again
                                                // on the next poll.
                                                if (Service.SubStatus.FINISHING_BY_DRIVER.equals(subStatus)) {
                                                    service.setSubStatus(subStatus);
                                                    ((MainActivity) drActivity).onServiceFinishReceived(cost);
                                                }
                                            } else if (Service.Status.REQUESTED.equals(status)) {
                                                // This branch runs only while REQUESTED is unchanged
                                                // and no new sub-status arrived, so it measures how
                                                // long the request has waited.
                                                long now = new Date().getTime();
                                                // The first such poll records the start time; later
                                                // polls compare against it. For example, a start at
                                                // t and a poll at t + 125000 exceed the 120000 ms
                                                // (two-minute) limit.
                                                if (service.getCreationTime() == 0) {
                                                    service.setCreationTime(now);
                                                } else {
                                                    if (now - service.getCreationTime() > 120000) {
                                                        // Polling stops before the alert so later polls
                                                        // cannot raise more alerts while this one is open.
                                                        stopStatusTask();

                                                        drActivity.uiManager.showAlert("Lo sentimos", "No hemos encontrado un vehículo disponible en este momento.", "Seguir buscando", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        // The clock is reset so the next two-minute wait
                                                                        // counts from this tap and not from the original
                                                                        // request.
                                                                        service.setCreationTime(new Date().getTime());
                                                                        startStatusTask();
                                                                    }
                                                                },
                                                                "Cancelar", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        cancel(Service.CancellationReason.TAKES_TOO_LONG);
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            },
                            null);
                }
            });

            // MessagingService holds the task from here until stopStatusTask removes it.
            MessagingService.addTask(statusTask);
        }
    }

    public void pauseStatusTask() {
        if (statusTask != null) {
            // Pausing keeps the task registered, so resumeStatusTask can continue the same
            // instance.
            statusTask.pause();
        }
    }

    public void resumeStatusTask() {
        if (statusTask != null) {
            statusTask.resume();
        } else {
            // After a stop the field is null, so resuming builds and registers a new task.
            startStatusTask();
        }
    }

    public void stopStatusTask() {
        if (statusTask != null) {
            statusTask.pause();
            MessagingService.removeTask(statusTask);
            // Clearing the field lets startStatusTask create a fresh task later, since it only
            // builds one when the field is null.
            statusTask = null;
        }
    }

    public void destroy() {
        // Only the polling task is released here; the service, routes and rate stay as they are.
        stopStatusTask();
    }
}
