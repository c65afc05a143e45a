/*
 * Shows a client's ongoing taxi service on a map and changes the screen to match the service
 * status. The constructor wraps the service data in a ServiceManager, then initView binds widgets,
 * initEvents attaches listeners and init builds the route and chat helpers before calling
 * updateService. updateService draws the route legs and markers, then updateServiceOptions
 * switches panels for REQUESTED, RESERVED or STARTED and, for the last two, starts a repeating
 * task that polls the taxi position and refits the camera. The finish and change-destination
 * buttons price the trip up to the user's current position through calculateRoute and
 * calculateRate, then ask for confirmation before calling finishService or opening
 * ChangeDestinationView. viewDidUnload stops the polling task and destroys and nulls the three
 * managers, so later callbacks must not rely on them.
 */
package com.renneren.user.ui.view.onservice;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.ChatMessage;
import com.renneren.entity.DriverCard;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.timer.Task;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.CancellationReasonChooserView;
import com.renneren.ui.view.ChatManager;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.chat.ChatView;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.ui.view.manager.RouteManager;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.firebase.MessagingService;
import com.renneren.user.ui.view.Inquiry.InquiryView;
import com.renneren.user.ui.view.controlcard.ControlCardView;
import com.renneren.user.ui.view.servicerequest.MapManager;
import com.renneren.util.BasicRate;
import com.renneren.util.ImageViews;
import com.renneren.util.Interfaces;
import com.renneren.util.PushNotification;
import com.renneren.util.Sphere;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OnServiceView extends DRView {

    /**
     * Holds the service, its route legs, rate, taxi and driver for the whole screen; nulled in
     * viewDidUnload, so any code that reaches it must run before the view unloads.
     */
    public ServiceManager serviceManager;
    /**
     * Owns the GoogleMap used for markers, polylines and camera moves; initView creates it first
     * because initEvents and init both call getMap on it.
     */
    private MapManager mapManager;
    /**
     * The ui.view.manager RouteManager used by calculateRoute; distinct from the location
     * RouteManager built per leg inside updateService.
     */
    private RouteManager routeManager;

    /**
     * Created in init for this service id; openChat shows it over this view, and it keeps the
     * unread count that drives the chat badge.
     */
    private ChatView chatView;

    //map views
    private View showFullRouteButton;

    //service views
    private View chatButtonContainerView, chatButton;
    private ImageView chatBadgeImageView;
    private View serviceOptionsContainerView;
    private TextView serviceCostTextView;
    private TextView serviceDistanceTextView;
    private TextView serviceDurationTextView;
    private TextView originAddressTextView, destinationAddressTextView;
    private View destinationAddressContainerView;
    private View driverAndVehicleContainerView;
    private View onServiceButtonContainerView;
    private View originAddressContainerView;
    private TextView driverNameTextView;
    private RatingBar driverRatingBar;
    private TextView vehicleBrandTextView, vehiclePlateTextView;
    private RatingBar vehicleRatingBar;
    private View waitingButtonContainerView;
    private View findingContainerView;
    private TextView findingTextView;
    private TextView verificationCodeTextView;
    private ProgressBar findingProgressBar;
    private Button serviceCancelButton;
    private View serviceCallButton;
    private View serviceShareButton;
    private Button serviceFinishButton;
    private Button serviceChangeDestinationButton;
    private ImageView driverPhotoImageView;
    private ProgressBar driverPhotoProgressBar;

    /**
     * Each of these is passed back into mapManager.addMarker or addTaxiMarker and replaced by the
     * returned marker, so repeated updates work on the stored reference instead of starting from
     * null.
     */
    private Marker originMapMarker;
    private Marker destinationMapMarker;
    private Marker taxiMapMarker;

    /**
     * True right after showFullRoute has fitted the camera; dragging the map or tapping the
     * my-location button clears it and shows showFullRouteButton again.
     */
    private boolean showingFullRoute;

    /**
     * Null whenever taxi polling is not running; startTaxiMarkerTask creates it only while null
     * and stopTaxiMarkerTask sets it back to null.
     */
    private Task taxiMarkerTask;

    /**
     * Time of the last accepted cancel tap in Date milliseconds; taps within 2000 of it are
     * ignored, e.g. after a tap at 10000 a tap at 11500 is dropped and one at 12100 opens the
     * chooser again.
     */
    private long cancelButtonPressedTime = 0;

    /**
     * routes, rate, taxi and driver go to ServiceManager as given; RESERVED and STARTED screens
     * read the driver and taxi, and calculateRoute needs a non-empty routes list.
     */
    public OnServiceView(DRActivity drActivity, ViewGroup parentView, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver){
        super(drActivity, parentView, R.layout.view_on_service);

        // The super call has already inflated the layout, so a null service fails here after
        // inflation but before any manager or listener exists.
        if(service == null){
            throw new RuntimeException("service cannot be null");
        }

        // The order of the three calls matters: initEvents needs the map and buttons found by
        // initView, and init needs the map for its RouteManager and all widgets for updateService.
        serviceManager = new ServiceManager(drActivity, service, routes, rate, taxi, driver);

        initView();
        initEvents();
        init();
    }

    /**
     * Finds every widget in the inflated layout and creates the MapManager, with this view and the
     * shared map listener, before anything else uses the map.
     */
    private void initView(){
        mapManager = new MapManager(drActivity, this);
        mapManager.setMapManagerListener(mapManagerListener);

        showFullRouteButton = findViewById(R.id.show_full_route_button);

        chatButtonContainerView = findViewById(R.id.chat_button_container);
        chatButton = findViewById(R.id.chat_button);

        chatBadgeImageView = (ImageView) findViewById(R.id.chat_badge_image_view);

        serviceOptionsContainerView = findViewById(R.id.service_options_container);
        serviceCostTextView = (TextView) findViewById(R.id.service_cost_text_view);
        serviceDistanceTextView = (TextView) findViewById(R.id.service_distance_text_view);
        serviceDurationTextView = (TextView) findViewById(R.id.service_duration_text_view);
        originAddressTextView = (TextView) findViewById(R.id.origin_address_text_view);
        destinationAddressTextView = (TextView) findViewById(R.id.destination_address_text_view);
        destinationAddressContainerView = findViewById(R.id.destination_address_container);
        driverAndVehicleContainerView = findViewById(R.id.driver_and_vehicle_info_container);
        onServiceButtonContainerView = findViewById(R.id.on_service_button_container);
        originAddressContainerView = findViewById(R.id.origin_address_container);
        driverNameTextView = (TextView) findViewById(R.id.driver_name_text_view);
        driverRatingBar = (RatingBar) findViewById(R.id.driver_rating_bar);
        vehicleBrandTextView = (TextView) findViewById(R.id.vehicle_brand_text_view);
        vehiclePlateTextView = (TextView) findViewById(R.id.vehicle_plate_text_view);
        vehicleRatingBar = (RatingBar) findViewById(R.id.vehicle_rating_bar);
        waitingButtonContainerView = findViewById(R.id.waiting_button_container);
        findingContainerView = findViewById(R.id.finding_container_view);
        findingTextView = (TextView) findViewById(R.id.finding_text_view);
        findingProgressBar = (ProgressBar) findViewById(R.id.finding_progress_bar);
        verificationCodeTextView = (TextView) findViewById(R.id.verification_code_text_view);
        serviceCancelButton = (Button) findViewById(R.id.service_cancel_button);
        serviceCallButton = findViewById(R.id.service_call_button);
        serviceShareButton = findViewById(R.id.service_share_button);
        serviceFinishButton = (Button) findViewById(R.id.service_finish_button);
        serviceChangeDestinationButton = (Button) findViewById(R.id.service_change_destination_button);
        // These two use view.findViewById directly, where the rest go through this view's
        // findViewById helper.
        driverPhotoImageView = (ImageView) view.findViewById(R.id.driver_photo_image_view);
        driverPhotoProgressBar = (ProgressBar) view.findViewById(R.id.driver_photo_progress_bar);
    }

    private void initEvents(){
        // The my-location button first checks that the location provider is on; if not, it offers
        // the settings dialog instead of leaving full-route mode.
        mapManager.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if(!DRActivity.location.isProviderEnabled()){
                    showGPSSettingsDialog();
                }
                else{
                    if(showingFullRoute){
                        showingFullRoute = false;
                        showFullRouteButton.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false lets the map keep its default behaviour of moving the camera to
                // the user's location.
                return false;
            }
        });

        // Returning true consumes every marker tap, so the map does not open info windows or
        // recenter on the tapped marker.
        mapManager.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                return true;
            }
        });

        // All seven buttons and the driver/vehicle card share one listener that dispatches on the
        // view id.
        showFullRouteButton.setOnClickListener(onClickListener);
        chatButton.setOnClickListener(onClickListener);
        serviceCancelButton.setOnClickListener(onClickListener);
        serviceCallButton.setOnClickListener(onClickListener);
        serviceShareButton.setOnClickListener(onClickListener);
        serviceFinishButton.setOnClickListener(onClickListener);
        serviceChangeDestinationButton.setOnClickListener(onClickListener);
        driverAndVehicleContainerView.setOnClickListener(onClickListener);
    }

    /**
     * Sets up helpers that depend on the map and service id, fixes the screen to portrait, then
     * fills the map and panels for the current status.
     */
    private void init(){
        routeManager = new RouteManager(drActivity, mapManager.getMap());
        // The chat is attached to the activity's shared root view and tagged as the client side,
        // scoped to this service's id.
        chatView = new ChatView(drActivity, DRActivity.view, this, ChatMessage.From.CLIENT, serviceManager.getService().getId());
        chatView.toolbarBackgroundId = R.color.background_5;
        chatView.navigationIconColorId = R.color.background_4;

        drActivity.setPortraitMode();

        //keep the layout unchanged when the keyboard opens
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Runs updateService once with the constructor's data; later callers of the public
        // updateService reuse the same marker fields.
        updateService(serviceManager.getService(), serviceManager.getRoutes());
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        // The bottom padding equals the options panel's height at this point, so markers and
        // camera fits stay above the panel; the sides get 16.
        mapManager.getMap().setPadding(16, 0, 16, serviceOptionsContainerView.getHeight());

        // showFullRoute reads originMapMarker, which updateService always sets during init, so the
        // first camera fit has at least the origin.
        showFullRoute();
    }

    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();

        // Polling stops before the managers are destroyed, so no later tick can reach the map or
        // serviceManager through this view.
        stopTaxiMarkerTask();

        if(serviceManager != null){
            serviceManager.destroy();
            serviceManager = null;
        }

        if(mapManager != null){
            mapManager.destroy();
            mapManager = null;
        }

        if(routeManager != null){
            routeManager.destroy();
            routeManager = null;
        }
    }

    /**
     * Offers the system location settings screen; the cancel button's listener does nothing, so
     * the dialog just closes.
     */
    private void showGPSSettingsDialog() {
        drActivity.uiManager.showAlert("GPS desactivado", "El servicio de localización está desactivado.", "Configuración", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                drActivity.startActivity(intent);
            }
        }, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /***** service *****/
    public void updateService(Service service, List<Route> routes){
        LatLng originPosition = new LatLng(service.getOriginLatitude(), service.getOriginLongitude());
        LatLng destinationPosition = null;

        if(routes != null && !routes.isEmpty()){
            originPosition = new LatLng(routes.get(0).getOriginLatitude(), routes.get(0).getOriginLongitude());
            destinationPosition = new LatLng(routes.get(routes.size() - 1).getDestinationLatitude(), routes.get(routes.size() - 1).getDestinationLongitude());

            // Each leg gets its own route request and polyline; every leg except the last also
            // gets a stop marker at its destination, e.g. legs A→B, B→C, C→D put stop markers at B
            // and C.
            for(int i = 0; i < routes.size(); i++){
                Route route = routes.get(i);

                if(i < routes.size() - 1){
                    mapManager.addMarker(new LatLng(route.getDestinationLatitude(), route.getDestinationLongitude()), null, "", 0, false);
                }

                // This local routeManager is a location RouteManager and shadows the field of the
                // same name for the rest of the loop body.
                com.renneren.location.RouteManager routeManager =
                        new com.renneren.location.RouteManager(new LatLng(route.getOriginLatitude(), route.getOriginLongitude()),
                                new LatLng(route.getDestinationLatitude(), route.getDestinationLongitude()), null);

                // The loop index is copied into a final local so the anonymous callback can use it
                // and still colour the right leg whatever order the replies arrive in.
                final int index = i;

                routeManager.generateRoutes(new com.renneren.location.RouteManager.RouteCallBack() {
                    @Override
                    public void onRoutesGenerated(String status, boolean success, List<com.renneren.location.Route> routes, com.renneren.location.RouteManager.RouteCompletion routeCompletion) {
                        // The callback's routes parameter shadows the outer list; only the first
                        // generated route is drawn, 12 wide, and an empty or null reply draws
                        // nothing for that leg.
                        if(routes != null && !routes.isEmpty()){
                            routes.get(0).generatePolyLine(mapManager.getMap(), getRouteColor(index), 12);
                        }
                    }
                }, false, null);
            }
        }

        // originPosition is never null here because it starts from the service's coordinates, so
        // the origin marker is always placed or moved.
        if(originPosition != null){
            originMapMarker = mapManager.addMarker(originPosition, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
        }

        if(destinationPosition != null){
            destinationMapMarker = mapManager.addMarker(destinationPosition, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
        }

        updateServiceOptions();
    }

    /**
     * Even leg indexes use button_background_3 and odd ones button_background_2, so consecutive
     * legs alternate, e.g. indexes 0, 1, 2 give colours 3, 2, 3.
     */
    private int getRouteColor(int index){
        return drActivity.getResources().getColor(index % 2 == 0 ? R.color.button_background_3 : R.color.button_background_2);
    }

    /**
     * Only sets text and visibility for the three statuses handled below; any other status changes
     * neither the panels nor the screen lock, though the driver photo still loads.
     */
    private void updateServiceOptions(){
        // INVISIBLE keeps the details container's space in the layout while hiding it.
        if(AppDefines.simpleRequest){
            findViewById(R.id.service_details_container).setVisibility(View.INVISIBLE);
        }
        //hours
        if(serviceManager.getService().getHours() > 0){
            serviceDistanceTextView.setVisibility(View.GONE);
        }
        else{
            serviceDistanceTextView.setText(new DecimalFormat("#.##").format(serviceManager.getService().getDistance()) + " Km.");
        }
        // The stored duration is multiplied by 60 before formatting, the same minutes-to-seconds
        // factor that calculateRoute divides by when it builds a leg.
        serviceDurationTextView.setText(com.renneren.location.Route.getDurationString(serviceManager.getService().getDuration() * 60));
        //status options is here
        if(Service.Status.REQUESTED.equals(serviceManager.getService().getStatus())){
            // While the service is still being matched, only the cost and the finding area remain,
            // and every driver, address, call, share, chat and finish control is hidden.
            int displayedCost = serviceManager.getService().getCost();

            if(!serviceManager.getService().isNormal()){
                //non-normal services show the cost with a 13.3% surcharge
                double beforeCents = displayedCost*1.133;
                // Only the displayed number changes; the service's stored cost stays as it was.
                // For example a cost of 10000 gives 11330.0 before BasicRate.round.
                displayedCost = BasicRate.round(beforeCents);
            }

            // NumberFormat.getInstance uses the device's default locale, so grouping separators in
            // the price follow the phone's settings.
            serviceCostTextView.setText("$" + NumberFormat.getInstance().format(displayedCost));
            originAddressContainerView.setVisibility(View.GONE);
            destinationAddressContainerView.setVisibility(View.GONE);
            driverAndVehicleContainerView.setVisibility(View.GONE);
            serviceCallButton.setVisibility(View.GONE);
            serviceShareButton.setVisibility(View.GONE);
            onServiceButtonContainerView.setVisibility(View.GONE);
            verificationCodeTextView.setVisibility(View.GONE);
            findViewById(R.id.finding_separator).setVisibility(View.GONE);
            chatButtonContainerView.setVisibility(View.GONE);

            drActivity.uiManager.unlockScreen();
        }
        else if(Service.Status.RESERVED.equals(serviceManager.getService().getStatus())){
            serviceCostTextView.setText("$" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
            findingProgressBar.setVisibility(View.GONE);
            originAddressContainerView.setVisibility(View.GONE);
            destinationAddressContainerView.setVisibility(View.GONE);
            onServiceButtonContainerView.setVisibility(View.GONE);
            serviceShareButton.setVisibility(View.GONE);
            findingTextView.setText("Vehículo en camino. Código de verificación:");
            verificationCodeTextView.setText("" + serviceManager.getService().getVerificationCode());
            findViewById(R.id.finding_separator).setVisibility(View.VISIBLE);
            driverNameTextView.setText(serviceManager.getDriver().getName());
            driverRatingBar.setRating(serviceManager.getDriver().getRating());
            vehicleBrandTextView.setText(serviceManager.getTaxi().getBrand());
            vehiclePlateTextView.setText(serviceManager.getTaxi().getPlate());
            vehicleRatingBar.setRating(serviceManager.getTaxi().getRating());

            // Loads earlier chat messages for this service into the chat view; any exception while
            // applying them is printed and swallowed so the screen setup is not interrupted.
            ChatManager.getChatMessages(serviceManager.getService().getId(), new ChatManager.ChatDownloadCallback() {
                @Override
                public void onChatsDownload(List<ChatMessage> chatMessages) {
                    try{
                        chatView.setServiceId(serviceManager.getService().getId());
                        chatView.loadChatMessages(chatMessages);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // Starts polling the taxi position; a second call while the task exists does nothing,
            // so re-running this branch does not create a duplicate task.
            startTaxiMarkerTask();

            drActivity.uiManager.unlockScreen();
        }
        else if(Service.Status.STARTED.equals(serviceManager.getService().getStatus())){
            serviceCostTextView.setText("$" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
            findingContainerView.setVisibility(View.GONE);
            verificationCodeTextView.setVisibility(View.GONE);
            destinationAddressTextView.setText(serviceManager.getService().getDestinationAddress());
            originAddressContainerView.setVisibility(View.GONE);
            originAddressTextView.setText(serviceManager.getService().getDestinationAddress());
            driverNameTextView.setText(serviceManager.getDriver().getName());
            driverRatingBar.setRating(serviceManager.getDriver().getRating());
            vehicleBrandTextView.setText(serviceManager.getTaxi().getBrand());
            vehiclePlateTextView.setText(serviceManager.getTaxi().getPlate());
            vehicleRatingBar.setRating(serviceManager.getTaxi().getRating());
            waitingButtonContainerView.setVisibility(View.GONE);
            serviceCallButton.setVisibility(View.GONE);
            findViewById(R.id.finding_separator).setVisibility(View.GONE);
            chatButtonContainerView.setVisibility(View.GONE);

            // A pending finish request decides the lock state: a driver request re-opens the
            // confirmation dialog with the partial cost, a client request keeps the screen locked
            // with a waiting message, and anything else unlocks.
            if(Service.SubStatus.FINISHING_BY_DRIVER.equals(serviceManager.getService().getSubStatus())){
                onServiceFinishReceived(serviceManager.getService().getPartialCost());

                drActivity.uiManager.unlockScreen();
            }
            else if(Service.SubStatus.FINISHING_BY_CLIENT.equals(serviceManager.getService().getSubStatus())){
                drActivity.uiManager.lockScreen(true);
                drActivity.uiManager.setLoadingText("Esperando confimación del conductor, por favor espera un momento...");
            }
            else{
                drActivity.uiManager.unlockScreen();
            }

            startTaxiMarkerTask();
        }

        //driver photo
        if(!Service.Status.REQUESTED.equals(serviceManager.getService().getStatus())){
            ImageViews.loadDrawable(driverPhotoImageView, serviceManager.getDriver().getPhotoUrl(), R.drawable.nofoto_2, new ImageViews.LoadingImageDelegate() {
                @Override
                public void onPreLoad(final ImageView imageView, final Interfaces.TaskNoParamNoReturn task) {
                    drActivity.uiManager.alpha(driverPhotoProgressBar, 300, 0, null);
                    drActivity.uiManager.alpha(imageView, 300, 0, new UIManager.UIManagerAnimationDelegate() {
                        @Override
                        public void onAnimationFinished(boolean success) {
                            if(task != null){
                                task.run();
                            }
                        }
                    });
                }

                @Override
                public void onPostLoad(final ImageView imageView) {
                    drActivity.uiManager.alpha(imageView, 300, 1, null);
                }
            });
        }
    }

    /***** finish service *****/
    private void finishService(final boolean completed, final Rate rate){
        serviceManager.finish(completed, rate == null ? serviceManager.getService().getCost() : rate.getCost(), new ApiCompletion.ServiceManagerSimpleCompletion() {
            @Override
            public void completion(int status) {
                switch (status){
                    case ServiceApiManager.SERVICE_FINISH_REQUEST_SUCCESS:
                        // A completed finish moves the client to ON_INQUIRY, stores that client in
                        // Preferences, clears the sub status and shows the final price over the
                        // inquiry view.
                        if(completed){
                            Client client = Preferences.getObject(drActivity, Client.class, "client");
                            drActivity.showView(new InquiryView(drActivity, DRActivity.view, serviceManager.getService()), false, false, null);
                            client.setStatus(Client.Status.ON_INQUIRY);
                            serviceManager.getService().setSubStatus(null);
                            Preferences.saveObject(drActivity, "client", client);

                            drActivity.uiManager.showAlert("Finalizado", "El valor a pagar es $" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));

                        }
                        else{
                            serviceManager.getService().setPartialCost(rate.getCost());
                            drActivity.uiManager.setLoadingText("Esperando confimación del conductor, por favor espera un momento...");
                        }
                        break;
                    // If the service no longer exists on the server, the app returns to the basic
                    // request view.
                    case ServiceApiManager.SERVICE_FINISH_REQUEST_FAILED_SERVICE_NOT_AVAILABLE:
                        MainActivity.showBasicRequestView(drActivity);
                        break;
                    default:
                        // Any other status offers a retry that calls finishService again with the
                        // same completed flag and rate.
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishService(completed, rate);
                            }
                        }, "Cancelar", null);
                        break;
                }
            }
        });
    }

    /**
     * Tells the server the client declined the driver's early finish; success clears the sub
     * status and unlocks the screen, and other statuses act as in finishService.
     */
    private void notFinishService(){
        serviceManager.notFinish(new ApiCompletion.ServiceManagerSimpleCompletion() {
            @Override
            public void completion(int status) {
                switch (status){
                    case ServiceApiManager.SERVICE_NOT_FINISH_REQUEST_SUCCESS:
                        serviceManager.getService().setSubStatus(null);

                        drActivity.uiManager.unlockScreen();
                        break;
                    case ServiceApiManager.SERVICE_NOT_FINISH_REQUEST_FAILED_SERVICE_NOT_AVAILABLE:
                        MainActivity.showBasicRequestView(drActivity);
                        break;
                    default:
                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notFinishService();
                            }
                        }, "Cancelar", null);
                        break;
                }
            }
        });
    }

    /***** rate *****/
    private void calculateRoute(LatLng currentPosition, final RateGenerateCompletion completion){
        final List<Route> routes = new ArrayList<>();

        // Working on a copy keeps the service's own route list unchanged when legs are removed or
        // added here.
        routes.addAll(serviceManager.getRoutes());

        // Requires at least one leg; an empty route list makes this index -1 and the get call
        // throws.
        Route lastRoute = routes.get(routes.size() - 1);
        LatLng originPosition = new LatLng(lastRoute.getOriginLatitude(), lastRoute.getOriginLongitude());

        routes.remove(routes.size() - 1);

        routeManager.calculateRoute(originPosition, currentPosition, true, false, 0, new RouteManager.RouteCompletion() {
            @Override
            public void onRoutesGenerated(com.renneren.location.Route route) {
                // When no route comes back, the copied list keeps only the earlier legs and the
                // rate is still computed from those.
                if(route != null){
                    Route newRoute = new Route();
                    newRoute.setOriginAddress(route.getOriginAddress());
                    newRoute.setDestinationAddress(route.getDestinationAddress());
                    newRoute.setOriginLatitude(route.getOriginCoordinate().latitude);
                    newRoute.setOriginLongitude(route.getOriginCoordinate().longitude);
                    newRoute.setDestinationLatitude(route.getDestinationCoordinate().latitude);
                    newRoute.setDestinationLongitude(route.getDestinationCoordinate().longitude);
                    // Distance is stored in kilometres as a float and duration as total seconds
                    // divided by 60, e.g. 600 seconds becomes 10.
                    newRoute.setDistance((float) route.getTotalDistanceInKilometers());
                    newRoute.setDuration(route.getTotalDurationInSeconds() / 60);
                    newRoute.setSteps(route.getSteps());

                    routes.add(newRoute);
                }

                calculateRate(routes, completion);
            }
        });
    }

    /**
     * Prices the legs synchronously using the server's time, the taxi's premium flag and the
     * door-to-door flag, then hands both legs and rate to the caller.
     */
    private void calculateRate(List<Route> routes, RateGenerateCompletion completion){
        Rate rate = RateManager.calculateRate(routes, DRActivity.getServerTime(), serviceManager.getTaxi().isPremium(), serviceManager.getService().isDoorToDoor());

        completion.rate(routes, rate);
    }

    /***** ui events *****/
    private void showFullRoute(){
        showingFullRoute = true;
        showFullRouteButton.setVisibility(View.GONE);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // Needs originMapMarker to be set; updateService sets it before viewDidLoad first calls
        // this method.
        boundsBuilder.include(originMapMarker.getPosition());

        if(destinationMapMarker != null && !new LatLng(0, 0).equals(destinationMapMarker.getPosition())){
            boundsBuilder.include(destinationMapMarker.getPosition());
        }

        if(taxiMapMarker != null && !new LatLng(0, 0).equals(taxiMapMarker.getPosition())){
            boundsBuilder.include(taxiMapMarker.getPosition());
        }

        final LatLngBounds bounds = boundsBuilder.build();

        // Any exception from building or animating the camera update, such as the map not being
        // laid out yet, is printed and ignored, leaving the camera where it was.
        try{
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            mapManager.getMap().animateCamera(cameraUpdate, 300, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /***** chat *****/
    private void openChat(){
        PushNotification.cancelNotification(drActivity, MessagingService.CHAT_MESSAGE);

        drActivity.showViewOver(chatView, true, false, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                chatView.scrollDown();
            }
        });

        chatView.resetUnreadMessagesCount();
        setChatBadgeNumber(chatView.getUnreadMessagesCount());
    }

    /**
     * When the chat opens the message counts as read; otherwise the unread count rises first, and
     * the chat is told whether the message arrived unseen.
     */
    public void onChatMessageReceived(ChatMessage chatMessage, boolean openChat){
        if(openChat){
            openChat();
        }
        else{
            chatView.addUnreadMessageCount();
        }

        chatView.didReceiveChatMessage(chatMessage, !openChat);
        setChatBadgeNumber(chatView.getUnreadMessagesCount());
    }

    /**
     * 0 hides the badge; 1 to 9 use their own images, anything above 9 uses mm9, and negative
     * values fall through to mm, e.g. 12 shows mm9.
     */
    private void setChatBadgeNumber(int number){
        Log.e("gettingintent3",""+number);
        if(number == 0){
            chatBadgeImageView.setVisibility(View.GONE);
        }
        else{
            if(number == 1){
                Log.e("gettingintent4",""+number);
                chatBadgeImageView.setImageResource(R.drawable.m1);
            }
            else if(number == 2){
                chatBadgeImageView.setImageResource(R.drawable.m2);
            }
            else if(number == 3){
                chatBadgeImageView.setImageResource(R.drawable.m3);
            }
            else if(number == 4){
                chatBadgeImageView.setImageResource(R.drawable.m4);
            }
            else if(number == 5){
                chatBadgeImageView.setImageResource(R.drawable.m5);
            }
            else if(number == 6){
                chatBadgeImageView.setImageResource(R.drawable.m6);
            }
            else if(number == 7){
                chatBadgeImageView.setImageResource(R.drawable.m7);
            }
            else if(number == 8){
                chatBadgeImageView.setImageResource(R.drawable.m8);
            }
            else if(number == 9){
                chatBadgeImageView.setImageResource(R.drawable.m9);
            }
            else if(number > 9){
                chatBadgeImageView.setImageResource(R.drawable.mm9);
            }
            else{
                chatBadgeImageView.setImageResource(R.drawable.mm);
            }
            Log.e("gettingintent5",""+number);
            chatBadgeImageView.setVisibility(View.VISIBLE);
        }
    }

    /***** service events *****/
    public void onServiceFinishReceived(final int cost){
        serviceManager.getService().setSubStatus(Service.SubStatus.FINISHING_BY_DRIVER);

        drActivity.uiManager.showAlert("Finalización anticipada", "El conductor desea finalizar el servicio.\n\nHasta el momento, el costo es de $" + NumberFormat.getInstance().format(cost) + ".\n\n¿Deseas finalizarlo ahora?", "Si, finalizar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On yes, the driver's partial cost replaces the service cost, and finishService
                // with a null rate sends that value.
                serviceManager.getService().setCost(cost);
                finishService(true, null);
            }
        }, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notFinishService();
            }
        });
    }

    /***** taxi marker *****/
    private void startTaxiMarkerTask(){
        if(taxiMarkerTask == null){
            taxiMarkerTask = new Task(5000, new Runnable() {
                @Override
                public void run() {
                    try{
                        Communicator.sendGetRequest(Strings.SERVICE_GET_TAXI_LOCATION, "?id=" + serviceManager.getService().getTaxiId(), new Communicator.CommunicatorDelegate() {
                            @Override
                            public void handle(boolean success, String result) {
                                if(result != null){
                                    try{
                                        JSONParser parser = new JSONParser();
                                        JSONObject jsonObject = (JSONObject) parser.parse(result);

                                        // Missing lat or lng becomes 0, and any parsing or cast
                                        // failure is printed and swallowed, so that tick simply
                                        // leaves the marker alone.
                                        double lat = jsonObject.get("lat") != null ? (double) jsonObject.get("lat") : 0;
                                        double lng = jsonObject.get("lng") != null ?(double) jsonObject.get("lng") : 0;

                                        // The marker moves only when both coordinates are non-zero
                                        // and there is no marker yet or it sits elsewhere; a reply
                                        // with lat 4.6 and lng 0 is skipped.
                                        if((lat != 0 && lng != 0 && taxiMapMarker == null) ||
                                                (lat != 0 && lng != 0 && taxiMapMarker != null && !taxiMapMarker.getPosition().equals(new LatLng(lat, lng)))){
                                            // Basic services use the yellow car image and every
                                            // other type the black one.
                                            taxiMapMarker = mapManager.addTaxiMarker(new LatLng(lat, lng), taxiMapMarker,
                                                    Service.Type.BASIC.equals(serviceManager.getService().getType()) ?
                                                            R.drawable.carroamarillo : R.drawable.carronegro);

                                            // Every move of the taxi refits the camera and
                                            // re-enters full-route mode, hiding the button, even
                                            // if the user had dragged the map away.
                                            showFullRoute();
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            // The task is handed to MessagingService, which keeps it until stopTaxiMarkerTask
            // removes it again.
            MessagingService.addTask(taxiMarkerTask);
        }
    }

    public void pauseTaxiMarkerTask(){
        if(taxiMarkerTask != null){
            taxiMarkerTask.pause();
        }
    }

    /**
     * With no task present, resuming starts a fresh one instead of doing nothing.
     */
    public void resumeTaxiMarkerTask(){
        if(taxiMarkerTask != null){
            taxiMarkerTask.resume();
        }
        else{
            startTaxiMarkerTask();
        }
    }

    /**
     * Pauses, unregisters and drops the task, so a later start or resume builds a new one.
     */
    public void stopTaxiMarkerTask(){
        if(taxiMarkerTask != null){
            taxiMarkerTask.pause();
            MessagingService.removeTask(taxiMarkerTask);
            taxiMarkerTask = null;
        }
    }

    /***** interfaces *****/
    private interface RateGenerateCompletion{
        void rate(List<Route> routes, Rate rate);
    }

    /***** listeners *****/
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(final View v) {
            switch (v.getId()){
                case R.id.show_full_route_button:
                    // Does nothing while the camera is already in full-route mode.
                    if(!showingFullRoute){
                        showFullRoute();
                    }
                    break;
                case R.id.service_share_button:
                    // Builds a share message with the client name, plate, driver name, a tracking
                    // link made of SERVICE_ROUTE_URL plus the service id, and the app download
                    // link.
                    String data = "El usuario " + serviceManager.getService().getClientName()+
                                  " se encuentra a bordo de un vehículo de placa " + serviceManager.getTaxi().getPlate() +
                                  ", conductor " + serviceManager.getDriver().getName() + ".\n\n" +
                                  "Mira su recorrido en " + AppDefines.SERVICE_ROUTE_URL +
                                  serviceManager.getService().getId() + "\n\n"
                                  +"Descarga " + AppDefines.company.getUserAppName() + " en " + AppDefines.getUserAppUrl();
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, data);
                    shareIntent.setType("text/plain");
                    // The text/plain ACTION_SEND intent is started directly, without a chooser
                    // wrapper.
                    drActivity.startActivity(shareIntent);

                    break;
                case R.id.service_call_button:
                    try{
                        // ACTION_CALL dials right away and needs CALL_PHONE; without that
                        // permission only an error alert is shown, and any exception while
                        // starting the call shows a different alert.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + serviceManager.getDriver().getPhone()));
                        if (ActivityCompat.checkSelfPermission(drActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            drActivity.uiManager.showAlert("Error", "No se han otorgado los permisos suficientes para realizar esta llamada.");
                        }
                        else{
                            drActivity.startActivity(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();

                        drActivity.uiManager.showAlert("Error", "Lo sentimos, ha ocurrido un error al llamar");
                    }
                    break;
                case R.id.chat_button:
                    openChat();
                    break;
                case R.id.driver_and_vehicle_info_container:
                    // Locks the screen while the driver and taxi control card loads; status 1 with
                    // a card shows ControlCardView over this view, and any other result or a
                    // network error unlocks and offers a retry.
                    drActivity.uiManager.lockScreen(true);
                    ServiceApiManager.getInstance().controlCard(serviceManager.getDriver().getId(), serviceManager.getTaxi().getId(), new ApiCompletion.ServiceManagerDriverCardCompletion() {
                        @Override
                        public void completion(int status, DriverCard driverCard) {
                            drActivity.uiManager.unlockScreen();

                            if(status == 1 && driverCard != null){
                                drActivity.showViewOver(new ControlCardView(drActivity, DRActivity.view, driverCard, OnServiceView.this), true, false, null);
                            }
                            else{
                                drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry re-runs this same listener with the original view,
                                        // which is why v is final.
                                        onClickListener.onClick(v);
                                    }
                                }, "Cancelar", null);
                            }
                        }
                    }, new ErrorHandler(drActivity, new ErrorHandler.Handler() {
                        @Override
                        public boolean handle(JSONObject response) {
                            return false;
                        }

                        @Override
                        public void handleNetworkError() {
                            drActivity.uiManager.unlockScreen();
                            drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud, intentalo nuevamente.", "Reintentar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onClickListener.onClick(v);
                                }
                            }, "Cancelar", null);
                        }
                    }));
                    break;
                case R.id.service_cancel_button:
                    // Taps within 2000 of the last accepted one are ignored so a quick double tap
                    // cannot open two choosers.
                    long currentTime = new Date().getTime();

                    if(currentTime - cancelButtonPressedTime > 2000){
                        cancelButtonPressedTime = currentTime;

                        // REQUESTED services use the client-request reasons; reserved and started
                        // ones both use the client-reserved list, and the chosen reason goes
                        // straight to serviceManager.cancel.
                        new CancellationReasonChooserView(drActivity, (ViewGroup) findViewById(R.id.cancellation_chooser_container), OnServiceView.this,
                                Service.Status.REQUESTED.equals(serviceManager.getService().getStatus()) ? CancellationReasonChooserView.Type.CLIENT_REQUEST : CancellationReasonChooserView.Type.CLIENT_RESERVED, new CancellationReasonChooserView.CancellationReasonChooserCompletion() {
                            @Override
                            public void completion(Service.CancellationReason cancellationReason) {
                                serviceManager.cancel(cancellationReason);
                            }
                        }).show(false, null);
                    }

                    break;
                case R.id.service_change_destination_button:
                    // Changing the destination needs the current position, so a disabled provider
                    // only brings up the settings prompt.
                    if(!DRActivity.location.isProviderEnabled()){
                        drActivity.uiManager.showAlert("GPS desactivado", "Para cambiar tu destino, es necesario conocer tu ubicación actual.\n\nPor favor activa el servicio de localización", "Configuración", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                drActivity.startActivity(intent);
                            }
                        }, "Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                    else{
                        final LatLng currentPosition = DRActivity.location.getCurrentLocation();

                        if(currentPosition != null){
                            // The screen stays locked while the trip so far is routed and priced,
                            // then unlocks before asking whether to continue.
                            drActivity.uiManager.lockScreen(true);
                            calculateRoute(currentPosition, new RateGenerateCompletion() {
                                @Override
                                public void rate(final List<Route> routes, final Rate rate) {
                                    drActivity.uiManager.unlockScreen();

                                    drActivity.uiManager.showAlert("Cambiar destino", "Hasta el momento, el costo de tu servicio es de $" + NumberFormat.getInstance().format(rate.getCost()) + ".\n\n¿Deseas cambiar tu destino?", "Si, Cambiar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On yes, the partial cost is stored on the service
                                            // and the new view gets the rebuilt legs and rate.
                                            serviceManager.getService().setPartialCost(rate.getCost());

                                            drActivity.showView(new ChangeDestinationView(drActivity, DRActivity.view, serviceManager, routes, rate), true, false, null);
                                        }
                                    }, "No", null);
                                }
                            });
                        }
                        else{
                            drActivity.uiManager.showAlert("Error", "No ha sido posible obtener tu ubicación actual, Inténtalo nuevamente.");
                        }
                    }
                    break;
                case R.id.service_finish_button:
                    // Hourly services are refused here, before any location check.
                    if(serviceManager.getService().getHours() > 0){
                        drActivity.uiManager.showAlert("Error", "Contrataste un servicio por horas, no es posible finalizarlo.");
                    }
                    else{
                        if(!DRActivity.location.isProviderEnabled()){
                            drActivity.uiManager.showAlert("GPS desactivado", "Para finalizar el servicio, es necesario conocer tu ubicación actual.\n\nPor favor activa el servicio de localización", "Configuración", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    drActivity.startActivity(intent);
                                }
                            }, "Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                        else{
                            final LatLng currentPosition = DRActivity.location.getCurrentLocation();

                            if(currentPosition != null){
                                Route route = serviceManager.getRoutes().get(serviceManager.getRoutes().size() - 1);

                                // Measures the distance from the current position to the last
                                // leg's destination on a Sphere built with 6371000.
                                final double distance = new Sphere(6371000).getDistance(currentPosition.latitude, currentPosition.longitude, route.getDestinationLatitude(), route.getDestinationLongitude());

                                // Within 100 of that destination the service finishes as completed
                                // with its stored cost; farther away the trip so far is priced and
                                // the client confirms an early finish, sent with completed false.
                                if(distance <= 100){
                                    finishService(true, null);
                                }
                                else{
                                    drActivity.uiManager.lockScreen(true);
                                    calculateRoute(currentPosition, new RateGenerateCompletion() {
                                        @Override
                                        public void rate(List<Route> routes, final Rate rate) {
                                            drActivity.uiManager.unlockScreen();

                                            drActivity.uiManager.showAlert("Finalización anticipada", "Hasta el momento, el costo de tu servicio es de $" + NumberFormat.getInstance().format(rate.getCost()) + ".\n\n¿Deseas finalizarlo ahora?", "Si, finalizar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finishService(false, rate);
                                                }
                                            }, "No", null);
                                        }
                                    });
                                }
                            }
                            else{
                                drActivity.uiManager.showAlert("Error", "No ha sido posible obtener tu ubicación actual, Inténtalo nuevamente.");
                            }
                        }
                    }
                    break;
            }
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Only a drag start matters: it leaves full-route mode and shows the button that refits the
     * route; the other callbacks do nothing.
     */
    private MapManager.MapManagerListener mapManagerListener = new MapManager.MapManagerListener() {
        @Override
        public void onDragging() {

        }

        @Override
        public void onDraggingStart() {
            if(showingFullRoute){
                showingFullRoute = false;

                showFullRouteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDraggingEnd(boolean cameraChanged) {

        }

        @Override
        public void onCameraPositionChanged(CameraPosition cameraPosition) {

        }
    };

}
