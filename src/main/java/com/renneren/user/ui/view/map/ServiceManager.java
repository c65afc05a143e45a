/*
 * Drives one taxi service from the client side. It requests, schedules and cancels the held
 * Service through Communicator HTTP calls and turns each reply into one ServiceDelegate callback.
 * Once polling is started, a timer asks for the service status every ten seconds and passes a copy
 * carrying the new status to updateStatus. updateStatus is public and synchronized, so other
 * callers can feed it statuses too; it compares each status with the held one and reacts once per
 * change. getTaxiInfo stores the taxi id that getTaxiLocation later sends, and the static helpers
 * work on environment fields and transactions without an instance.
 */
package com.renneren.user.ui.view.map;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.renneren.client.entity.Client;
import com.renneren.entity.EnvironmentFields;
import com.renneren.entity.Service;
import com.renneren.entity.Transaction;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.user.MainActivity;
import com.renneren.util.JSONSerializer;
import com.renneren.util.PushNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ServiceManager {

    /**
     * The held service. Its id and taxi id go into every request, and its status is the baseline
     * updateStatus compares against. It is replaced as transitions are accepted.
     */
    private Service service;
    private ServiceDelegate serviceDelegate;
    private DRActivity drActivity;
    /**
     * Null whenever no polling is running. The start and stop methods rely on this to avoid a
     * second timer and to allow a restart.
     */
    private Timer serviceStatusTimer;

    /**
     * Only stores the collaborators; nothing is sent until a request method is called.
     */
    public ServiceManager(Service service, ServiceDelegate serviceDelegate, DRActivity drActivity) {
        this.service = service;
        this.serviceDelegate = serviceDelegate;
        this.drActivity = drActivity;
    }

    /**
     * The creation time is stamped before sending because the status timer measures its
     * three-minute request timeout from it. Only result decides the outcome; the success flag is
     * not read.
     */
    public void requestService(){
        service.setCreationTime(new Date().getTime());
        Communicator.sendPostRequest(Strings.SERVICE_REQUEST, service.toString(), true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null) {
                    try {
                        JSONParser parser = new JSONParser();
                        // The reply must be a JSON object whose "status" is a string. Numbers come
                        // back as Long from json-simple, hence the Long casts for id and code.
                        JSONObject json = (JSONObject) parser.parse(result);
                        String status = (String)json.get("status");
                        // "1" means accepted: the server-assigned id and verification code are
                        // stored before the delegate hears of it, so later status and cancel calls
                        // carry the right id.
                        if(status.equals("1")){
                            int id = ((Long)json.get("id")).intValue();
                            service.setId(id);
                            int code = ((Long)json.get("code")).intValue();
                            service.setVerificationCode(code);
                            serviceDelegate.serviceWasRequested();
                        }
                        else if(status.equals("3")){
                            serviceDelegate.serviceRequestWasFailedServerError();
                        }
                        else if(status.equals("2")){
                            serviceDelegate.serviceRequestWasFailedNoTaxis();
                        }
                        else{
                            serviceDelegate.serviceRequestWasFailedServerError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        serviceDelegate.serviceRequestWasFailedServerError();
                    }
                }
                else{
                    // A null result, where no reply text came back, is the only case reported as a
                    // connection error.
                    serviceDelegate.onServiceRequestConnectionError();
                }
            }
        });
    }

    /**
     * Unlike requestService, the reply is plain text and not JSON. "3" means no taxis and "2" a
     * server error here, which is the reverse of the codes requestService reads.
     */
    public void scheduleService(){
        Communicator.sendPostRequest(Strings.SERVICE_SCHEDULE, service.toString(), true, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null) {
                    if(result.equals("1")){
                        serviceDelegate.serviceWasScheduled();
                    }
                    else if(result.equals("2")){
                        serviceDelegate.serviceRequestWasFailedServerError();
                    }
                    else if(result.equals("3")){
                        serviceDelegate.serviceRequestWasFailedNoTaxis();
                    }
                    else{
                        serviceDelegate.serviceRequestWasFailedServerError();
                    }
                }
                else{
                    serviceDelegate.onServiceRequestConnectionError();
                }
            }
        });
    }

    /**
     * Builds a form-encoded body, for example "id=42&reason=" followed by the reason's toString.
     * Only an exact "1" counts as cancelled. Neither the held service nor the status timer is
     * changed here; that is left to the delegate.
     */
    public void cancelService(final Service.CancellationReason cancellationReason){
        String postData = "";
        postData += "id=" + this.service.getId();
        postData += "&reason=" + cancellationReason.toString();
        Communicator.sendPostRequest(Strings.SERVICE_CANCEL, postData, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null){
                    if(result.equals("1")){
                        serviceDelegate.serviceWasCanceledByUser();
                    }
                    else{
                        serviceDelegate.serviceCancellationWasFailed();
                    }
                }
                else{
                    serviceDelegate.serviceCancellationWasFailed();
                }
            }
        });
    }

    /**
     * Same endpoint and body shape as cancelService, but with the fixed TAKES_TOO_LONG reason. A
     * confirmed cancel is reported as a request timeout rather than a user cancellation. The
     * status timer calls it once a request has waited too long.
     */
    public void cancelServiceTimeOut(){
        String postData = "";
        postData += "id=" + this.service.getId();
        postData += "&reason=" + Service.CancellationReason.TAKES_TOO_LONG.toString();
        Communicator.sendPostRequest(Strings.SERVICE_CANCEL, postData, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null){
                    if(result.equals("1")){
                        serviceDelegate.onRequestTimeOut();
                    }
                    else {
                        // Any reply other than "1", or none, reports the failure as cancelService
                        // does. The status timer sends the cancellation again on its next run, so
                        // onRequestTimeOut is reached only once the server answers "1".
                        serviceDelegate.serviceCancellationWasFailed();
                    }
                }
                else{
                    serviceDelegate.serviceCancellationWasFailed();
                }
            }
        });
    }

    /**
     * Returns the held instance itself, so callers see later replacements only by calling again.
     */
    public Service getService(){
        return this.service;
    }

    /**
     * Looks the service up by client id rather than by the held service id. Any failure reaches
     * the delegate as null, so callers cannot tell a network error from an unparsable body.
     */
    public void getService(int clientId, final GettingServiceDelegate delegate){
        Communicator.sendGetRequest(Strings.SERVICE_GET, "?clientId=" + clientId, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null){
                    try {
                        Service service = JSONSerializer.toObject(result, Service.class);
                        delegate.service(service);
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.service(null);
                    }
                }
                else{
                    delegate.service(null);
                }
            }
        });
    }

    /**
     * Expects a JSON array of service objects and converts each element in turn. An empty array
     * yields an empty list. A body that is not an array, or an element that fails to convert,
     * discards the whole list and the delegate gets null.
     */
    public void getScheduledServices(int clientId, final GettingServicesDelegate delegate){
        Communicator.sendGetRequest(Strings.SERVICE_GET, "?clientId=" + clientId, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null){
                    try {
                        ArrayList<Service> services = new ArrayList<>();
                        JSONParser parser = new JSONParser();
                        JSONArray jsonArrayServices = (JSONArray) parser.parse(result);
                        for (Object jsonObjectService : jsonArrayServices){
                            services.add(JSONSerializer.toObject((JSONObject)jsonObjectService, Service.class));
                        }
                        delegate.services(services);
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.services(null);
                    }
                }
                else{
                    delegate.services(null);
                }
            }
        });
    }

    /**
     * The reply body must be exactly an enum constant name; for example "RESERVED" maps to
     * Status.RESERVED. Any other text, including surrounding whitespace, makes valueOf throw, and
     * that is reported as status(false, null).
     */
    public void getServiceStatus(final GettingServiceStatusDelegate delegate){
        Communicator.sendGetRequest(Strings.SERVICE_GET_STATUS, "?id=" + this.service.getId(), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null){
                    try {
                        Service.Status status = Service.Status.valueOf(result);
                        delegate.status(true, status);
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.status(false, null);
                    }

                }
                else{
                    delegate.status(false, null);
                }
            }
        });
    }

    /**
     * Each numeric field falls back to 0 and each string to null when absent. An unknown
     * vehicleType name makes valueOf throw, and that turns the whole reply into info(false, null,
     * null).
     */
    public void getTaxiInfo(final GettingTaxiInfoDelegate delegate){
        Communicator.sendGetRequest(Strings.SERVICE_GET_TAXI_INFO, "?id=" + this.service.getId(), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null){
                    try {
                        // Parsing response string (JSON)
                        JSONParser parser = new JSONParser();
                        JSONObject jsonObject = (JSONObject)parser.parse(result);

                        // Taxi
                        Taxi taxi = new Taxi();
                        taxi.setId(jsonObject.get("taxiId") != null ? ((Long)jsonObject.get("taxiId")).intValue() : 0);
                        taxi.setPlate((String)jsonObject.get("plate"));
                        taxi.setModel(jsonObject.get("model") != null ? ((Long)jsonObject.get("model")).intValue() : 0);
                        taxi.setRating(jsonObject.get("taxiRating") != null ? ((Double)jsonObject.get("taxiRating")).floatValue() : 0);
                        taxi.setBrand((String)jsonObject.get("brand"));
                        taxi.setLatitude(jsonObject.get("latitude") != null ? ((Double)jsonObject.get("latitude")) : 0.0);
                        taxi.setLongitude(jsonObject.get("longitude") != null ? ((Double)jsonObject.get("longitude")) : 0.0);
                        taxi.setVehicleType(jsonObject.get("vehicleType") != null ? Taxi.VehicleType.valueOf((String)jsonObject.get("vehicleType")) : null);

                        // Driver
                        Driver driver = new Driver();
                        driver.setId(jsonObject.get("driverId") != null ? ((Long)jsonObject.get("driverId")).intValue() : 0);
                        driver.setName((String)jsonObject.get("driverName"));
                        driver.setPhone((String)jsonObject.get("driverPhone"));
                        driver.setRating(jsonObject.get("driverRating") != null ? ((Double)jsonObject.get("driverRating")).floatValue() : 0);

                        // The taxi id is saved on the held service before the delegate runs,
                        // because getTaxiLocation reads it from there. If this is skipped,
                        // location requests go out with whatever taxi id the service held before.
                        ServiceManager.this.service.setTaxiId(taxi.getId());

                        delegate.info(true, driver, taxi);

                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.info(false, null, null);
                    }
                }
                else{
                    delegate.info(false, null, null);
                }
            }
        });
    }

    /**
     * Sends the taxi id and not the service id, so it only tracks the right car after getTaxiInfo
     * has stored that id.
     */
    public void getTaxiLocation(final GettingTaxiLocationDelegate delegate){
        Communicator.sendGetRequest(Strings.SERVICE_GET_TAXI_LOCATION, "?id=" + this.service.getTaxiId(), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null) {
                    try {
                        // Parsing response string (JSON)
                        JSONParser parser = new JSONParser();
                        JSONObject jsonObject = (JSONObject)parser.parse(result);

                        // Missing coordinates become 0. Failures also report (0, 0), so callers
                        // get no separate error signal.
                        double lat = jsonObject.get("lat") != null ? ((Double)jsonObject.get("lat")) : 0;
                        double lng = jsonObject.get("lng") != null ? ((Double)jsonObject.get("lng")) : 0;

                        delegate.location(lat, lng);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        delegate.location(0, 0);
                    }
                }
                else{
                    delegate.location(0, 0);
                }
            }
        });
    }

    /**
     * Static and fire-and-forget. The request carries the id of the current
     * Preferences.environmentFields, so that object must already exist. The global is replaced
     * only when a non-empty reply converts; otherwise the previous fields stay.
     */
    public static void getEnvironmentFields(double lat, double lng){
        Communicator.sendGetRequest(Strings.SERVICE_GET_ENVIRONMENT_FIELDS, "?lat=" + lat + "&lon=" + lng + "&id=" + Preferences.environmentFields.getId(), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if(result != null && !result.isEmpty()) {
                    try {
                        Preferences.environmentFields = JSONSerializer.toObject(result, EnvironmentFields.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The delegate never receives null. A null reply or a conversion failure passes the empty list
     * built above, so callers treat "no history" and "failed" alike.
     */
    public static void getTransactionHistory(int clientId, final GettingTransactionHistory delegate){
        Communicator.sendGetRequest(Strings.SERVICE_GET_TRANSACTION_HISTORY, "?clientId=" + clientId, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                List<Transaction> transactions = new ArrayList<>();
                if (result != null) {
                    try {
                        delegate.transactions(JSONSerializer.toObject(result, ArrayList.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.transactions(transactions);
                    }
                }
                else{
                    delegate.transactions(transactions);
                }
            }
        });
    }

    /**
     * The screen is locked before sending, and every branch calls the delegate and then unlocks.
     * Any new branch must unlock too, or the UI stays blocked. On failure the delegate gets the
     * original transaction back unchanged.
     */
    public static void retryTransaction(final DRActivity drActivity, final Transaction transaction, final RetryingTransaction delegate){
        drActivity.uiManager.lockScreen(true);
        Communicator.sendPostRequest(Strings.SESSION_RETRY_TRANSACTION, "id=" + transaction.getId(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    try {
                        delegate.transaction(JSONSerializer.toObject(result, Transaction.class));
                        drActivity.uiManager.unlockScreen();
                    } catch (Exception e) {
                        e.printStackTrace();
                        delegate.transaction(transaction);
                        drActivity.uiManager.unlockScreen();
                    }
                }
                else{
                    delegate.transaction(transaction);
                    drActivity.uiManager.unlockScreen();
                }
            }
        });
    }

    /**
     * Only a reply of exactly "1" shows the success message. A null reply fails the equals check
     * and shows the error text. The unlock follows the alert in both cases.
     */
    public static void resendTransactionReceipt(final DRActivity drActivity, final Transaction transaction){
        drActivity.uiManager.lockScreen(true);
        Communicator.sendPostRequest(Strings.SESSION_RESEND_TRANSACTION_RECEIPT, "id=" + transaction.getId(), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                String title = "Enviado";
                // A transaction without an email still shows the message, just ending after the
                // colon.
                String message = "El recibo de tu transacción ha sido reenviado al correo electrónico: "+ (transaction.getClientEmail() != null ? transaction.getClientEmail() : "");
                if(!"1".equals(result)){
                    title = "Error";
                    message = "Ha ocurrido un error al enviar el recibo de tu transacción, intentalo nuevamente.";
                }
                drActivity.uiManager.showAlert(title, message);
                drActivity.uiManager.unlockScreen();
            }
        });
    }

    /**
     * Does nothing if a timer already runs. The first check comes after 10 s and then every 10 s.
     * Timer tasks run on the timer's own background thread, so any UI work must go through
     * runOnUiThread.
     */
    public void startServiceStatusTimer(){
        if(this.serviceStatusTimer == null){
            this.serviceStatusTimer = new Timer();
            this.serviceStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long currentTime = new Date().getTime();
                    // The timeout is 180000 ms, three minutes. Example: created at time T and
                    // checked at T+190 s while still REQUESTED; 190000 > 180000, so the screen is
                    // locked and a timeout cancellation is sent instead of a status poll.
                    if(ServiceManager.this.service.getStatus().equals(Service.Status.REQUESTED) &&
                            currentTime - ServiceManager.this.service.getCreationTime() > 180000){
                        drActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                drActivity.uiManager.lockScreen(true);
                                cancelServiceTimeOut();
                            }
                        });
                    }
                    else {
                        getServiceStatus(new GettingServiceStatusDelegate() {
                            @Override
                            public void status(boolean serviceExists, Service.Status status) {
                                if(serviceExists){
                                    // The copy is rebuilt from the held service's JSON so the new
                                    // status is set on a separate object. Setting it on the held
                                    // service would make every "not already in this status" check
                                    // in updateStatus fail, and no transition would fire.
                                    Service polledService = JSONSerializer.toObject(JSONSerializer.toJSONString(ServiceManager.this.service), Service.class);
                                    polledService.setStatus(status);
                                    ServiceManager.this.updateStatus(polledService);
                                }
                            }
                        });
                    }

                }
            }, 10000, 10000);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared so that
     * startServiceStatusTimer builds a fresh one.
     */
    public void stopServiceStatusTimer(){
        if (this.serviceStatusTimer != null) {
            this.serviceStatusTimer.cancel();
        }
        this.serviceStatusTimer = null;
    }

    /**
     * Each branch fires only when the incoming status differs from the held one. A duplicate
     * report, for example RESERVED while RESERVED is already held, does nothing. A status that
     * matches no branch is ignored.
     */
    public synchronized void updateStatus(final Service incomingService){
        final Service.Status status = incomingService.getStatus();
        Log.e("MessagingService", "updateStatus1: " + Preferences.getObject(drActivity, Client.class, "client").getStatus());
        Log.e("MessagingService", "updateStatus2: " + status);
        Log.e("MessagingService", "updateStatus3: " + service.getStatus());
        // The held service is replaced only inside the taxi-info callback. Until that reply
        // arrives, the held status is still the old one, and another RESERVED update starts
        // another fetch.
        if(status.equals(Service.Status.RESERVED) && !this.service.getStatus().equals(Service.Status.RESERVED)) {
            this.getTaxiInfo(new GettingTaxiInfoDelegate() {
                @Override
                public void info(boolean serviceReserved, Driver driver, Taxi taxi) {
                    if(serviceReserved){
                        ServiceManager.this.service = incomingService;
                        ServiceManager.this.serviceDelegate.serviceWasConfirmed(driver, taxi);

                        // Tapping the notification opens MainActivity. It is posted only after the
                        // delegate has been told of the confirmation.
                        PendingIntent contentIntent = PendingIntent.getActivity(drActivity, 0, new Intent(drActivity, MainActivity.class), 0);
                        PushNotification notification = new PushNotification();
                        notification.setTitle("Confirmado").setMessage("Servicio confirmado. Placa: " + taxi.getPlate());
                        notification.build(ServiceManager.this.drActivity, 0, contentIntent);
                    }
                    else {
                        // If taxi details cannot be loaded, the held status stays unchanged and
                        // the user is sent back to the request view with an alert.
                        MainActivity.showBasicRequestView(drActivity);
                        drActivity.uiManager.showAlert("Error", "Ha ocurrido un error al cargar la información del servicio. Conéctate a una red estable y reinicia la aplicación para continuar");
                    }
                }
            });
        }
        else if(status.equals(Service.Status.STARTED) && !this.service.getStatus().equals(Service.Status.STARTED)) {
            // Same pattern as the RESERVED branch: fetch the driver and taxi first, then replace
            // the held service and report the start.
            this.getTaxiInfo(new GettingTaxiInfoDelegate() {
                @Override
                public void info(boolean serviceReserved, Driver driver, Taxi taxi) {
                    if(serviceReserved){
                        ServiceManager.this.service = incomingService;
                        ServiceManager.this.serviceDelegate.serviceWasStarted(driver, taxi);

                        PendingIntent contentIntent = PendingIntent.getActivity(drActivity, 0, new Intent(drActivity, MainActivity.class), 0);
                        PushNotification notification = new PushNotification();
                        notification.setTitle("¡A bordo!").setMessage("Servicio Iniciado");
                        notification.build(ServiceManager.this.drActivity, 0, contentIntent);
                    }
                    else {
                        MainActivity.showBasicRequestView(drActivity);
                        drActivity.uiManager.showAlert("Error", "Ha ocurrido un error al cargar la información del servicio. Conéctate a una red estable y reinicia la aplicación para continuar");
                    }
                }
            });
        }
        else if(status.equals(Service.Status.COMPLETED) && !this.service.getStatus().equals(Service.Status.COMPLETED)) {
            // No extra fetch is needed, so the replacement happens at once and a repeated
            // COMPLETED is ignored from then on.
            this.service = incomingService;
            this.serviceDelegate.serviceWasCompleted();

            PendingIntent contentIntent = PendingIntent.getActivity(drActivity, 0, new Intent(drActivity, MainActivity.class), 0);
            PushNotification notification = new PushNotification();
            notification.setTitle("Completado").setMessage("Servicio finalizado");
            notification.build(this.drActivity, 0, contentIntent);
        }
        else if(status.equals(Service.Status.CANCELED_BY_DRIVER) && !this.service.getStatus().equals(Service.Status.CANCELED_BY_DRIVER)) {
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            // The pushed status carries no cancellation reason, so the full service is fetched
            // again by client id. The fetched object replaces the held one. If the fetch fails,
            // the held one stays and the next poll sees the same transition again.
            this.getService(client.getId(), new GettingServiceDelegate() {
                @Override
                public void service(Service service) {
                    if (service == null) return;
                    ServiceManager.this.service = service;
                    ServiceManager.this.serviceDelegate.serviceWasCanceledByTaxi(service.getCancellationReason());

                    PendingIntent contentIntent = PendingIntent.getActivity(drActivity, 0, new Intent(drActivity, MainActivity.class), 0);
                    PushNotification notification = new PushNotification();
                    notification.setTitle("Cancelado").setMessage("Servicio cancelado por el conductor");
                    notification.build(ServiceManager.this.drActivity, 0, contentIntent);
                }
            });
        }
        else if(status.equals(Service.Status.CANCELED_BY_SERVER) && !this.service.getStatus().equals(Service.Status.CANCELED_BY_SERVER)) {
            // Polling stops so no further updates arrive. The held service is not replaced here,
            // and no ServiceDelegate method is called; the UI is reset directly.
            this.stopServiceStatusTimer();
            MainActivity.showBasicRequestView(this.drActivity);
            this.drActivity.uiManager.showAlert("No disponible", "Lo sentimos, el servicio ya no se encuentra disponible.");
        }
        else if(status.equals(Service.Status.CANCELED_BY_CLIENT) && !this.service.getStatus().equals(Service.Status.CANCELED_BY_CLIENT)) {
            // Replaced at once, with no notification, since the user triggered this change.
            this.service = incomingService;
            serviceDelegate.serviceWasCanceledByUser();
        }
    }

    /**
     * Receives the outcomes of this class's requests and status transitions. Each reply of
     * requestService, scheduleService and the two cancel methods maps onto exactly one of these
     * methods.
     */
    public interface ServiceDelegate {
        void requestService(Date date, Service service);
        void openSchedulingView();
        void closeSchedulingView();
        void onRequestTimeOut();
        void serviceWasConfirmed(Driver driver, Taxi taxi);
        void serviceWasCanceledByUser();
        void serviceCancellationWasFailed();
        void serviceWasCanceledByTaxi(Service.CancellationReason cancellationReason);
        void serviceRequestWasFailedUnknownError();
        void serviceRequestWasFailedNoTaxis();
        void serviceRequestWasFailedServerError();
        void onServiceRequestConnectionError();
        void serviceWasRequested();
        void serviceWasScheduled();
        void serviceWasStarted(Driver driver, Taxi taxi);
        void serviceWasCompleted();
    }

    /**
     * Receives the server's updated transaction, or the original one when the retry reply was
     * missing or unreadable.
     */
    public interface RetryingTransaction {
        void transaction(Transaction transaction);
    }

    /**
     * Receives null on any failure of getService.
     */
    public interface GettingServiceDelegate {
        void service(Service service);
    }

    /**
     * Receives null on failure; an empty list means the server returned an empty array.
     */
    public interface GettingServicesDelegate {
        void services(List<Service> services);
    }

    /**
     * A false serviceExists means the request or parsing failed, and status is then null.
     */
    public interface GettingServiceStatusDelegate {
        void status(boolean serviceExists, Service.Status status);
    }

    /**
     * serviceReserved is true only when the reply parsed. Driver and taxi are null otherwise.
     */
    public interface GettingTaxiInfoDelegate {
        void info(boolean serviceReserved, Driver driver, Taxi taxi);
    }
    /**
     * Receives (0, 0) whenever the location could not be read.
     */
    public  interface GettingTaxiLocationDelegate {
        void location(double lat, double lng);
    }

    /**
     * Callback shape for environment fields; getEnvironmentFields instead writes its result into
     * Preferences.environmentFields.
     */
    public  interface GettingEnvironmentFieldsDelegate {
        void fields(EnvironmentFields fields);
    }

    /**
     * getTransactionHistory always passes a list here, empty on failure.
     */
    public  interface GettingTransactionHistory {
        void transactions(List<Transaction> transactions);
    }


}
