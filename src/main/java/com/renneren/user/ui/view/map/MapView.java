/*
 * Runs the rider's map screen for one service type, from picking origin and destination on a
 * Google Map through requesting, waiting and riding, until it hands over to InquiryView. A fixed
 * pin over the map centre and reverse geocoding feed the service card's address view. The flags
 * touchReleased, cameraChanged, ignoreCameraUpdate and requestingService decide when a camera move
 * turns into an address lookup. ServiceManager reports each status change through serviceDelegate,
 * whose callbacks swap the visible cards, switch between the nearby-taxi Timer and the
 * assigned-taxi Timer, and write client status, service, driver and taxi to Preferences. A MapView
 * built from an existing Service replays its status in viewDidLoad through those same callbacks,
 * so it reaches the matching state.
 */
package com.renneren.user.ui.view.map;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneren.client.entity.Client;
import com.renneren.entity.ChatMessage;
import com.renneren.entity.Service;
import com.renneren.location.Coordinate;
import com.renneren.location.Route;
import com.renneren.settings.Preferences;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.ChatManager;
import com.renneren.ui.view.ChatView;
import com.renneren.ui.view.DRView;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.Inquiry.InquiryView;
import com.renneren.user.ui.view.home.HomeView;
import com.renneren.user.ui.view.map.cancelcard.CancelServiceCardView;
import com.renneren.user.ui.view.map.requestcard.RequestCardView;
import com.renneren.user.ui.view.map.servicecard.AddressView;
import com.renneren.user.ui.view.map.servicecard.RoutesView;
import com.renneren.user.ui.view.map.servicecard.ServiceCardView;
import com.renneren.util.Interfaces;
import com.renneren.util.PushNotification;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.skyfishjy.library.RippleBackground;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own camera-change listener, its own location listener for MainActivity.location,
 * and the click handler for the back and cancel buttons. Most state lives in the fields below and
 * is shared between the UI thread and the two Timer threads, which reach the UI through
 * runOnUiThread or ServiceManager callbacks.
 */
public class MapView extends DRView implements GoogleMap.OnCameraChangeListener, LocationListener, View.OnClickListener {
    /**
     * Shown and faded in while a service is requested or being resumed, and faded out and made
     * INVISIBLE once it is confirmed, started, cancelled or timed out.
     */
    private View lockCoverScreenView;
    /**
     * The cancel button works in two taps. The first opens the cancellation card, and the second,
     * while that card is open, sends the cancellation with the reason picked on the card.
     */
    private Button cancelServiceRequestButton, backButton;
    /**
     * Pin overlay drawn by the layout over the map rather than as a map Marker, so the camera
     * target is the location the user is picking; it is slid and scaled away while a service is in
     * progress.
     */
    private ImageView userMapMarkerImageView;
    private RippleBackground rippleAnimation;
    /**
     * Fully qualified because this class is also named MapView; it needs the lifecycle calls
     * onCreate and onResume forwarded to it before the map draws.
     */
    private com.google.android.gms.maps.MapView mapView;
    private GoogleMap map;
    /**
     * Owns the nearby-taxi markers; stopMarkerTimer clears them with removeAllMarkers when nearby
     * polling stops.
     */
    private MapMarkerManager mapMarkerManager;

    private ServiceCardView serviceCardView;
    private RequestCardView requestCardView;
    private CancelServiceCardView cancelServiceCardView;
    private ServiceInfoCardView serviceInfoCardView;
    private OnServiceCardView onServiceCardView;
    /**
     * Null for a fresh request until requestService creates one; each request or retry replaces it
     * with a new ServiceManager bound to serviceDelegate.
     */
    public ServiceManager serviceManager;

    private AddressEditingView addressEditingView;

    /**
     * The service card, the cancellation card, the service info card and the on-service card all
     * go into serviceInfoCardViewContainer, so the show and hide calls below are ordered so that
     * only one of them stays visible.
     */
    private ViewGroup serviceInfoCardViewContainer, serviceRequestCardViewContainer, chatContainer, addressEditingViewContainer;
    /**
     * Created lazily by addMarker on first use and then moved in place; they stay null until a
     * valid, non-zero coordinate arrives.
     */
    private Marker destinationMarker, originMarker, taxiMarker;

    /**
     * A non-null timer means that polling is running. The start methods check for null, so calling
     * them twice does not create a second timer.
     */
    private Timer markerTimer, taxiMarkerTimer;

    /**
     * Wall-clock milliseconds of the last nearby-taxi query. Resetting it to 0 makes the next
     * getNearbyTaxis call pass its 5-second throttle at once.
     */
    private long lastUpdateTime;

    /**
     * requestCardViewOpen guards against showing or hiding the request card twice. onAddressView
     * makes every camera stop geocode. ignoreCameraUpdate swallows one camera change after a
     * programmatic move. cameraChanged records whether the camera moved during a touch.
     */
    private boolean requestCardViewOpen, onAddressView, settingOrigin, ignoreCameraUpdate, cameraChanged;

    /**
     * Decides what the cancel button does on its next tap; set by showCancelServiceCardView and
     * cleared by hideCancelServiceCardView.
     */
    private boolean cancelRequestedServiceCardOpen;

    /**
     * The camera jumps to the device location only while this is true; showLocation clears it, and
     * so does a tap on the my-location button with the provider on.
     */
    private boolean firstShowingLocation = true;

    /**
     * The last address produced by the geocoder, written from its background thread. While it is
     * empty, any camera stop geocodes, even outside the address view.
     */
    private String currentAddress = "";

    /**
     * updatingLocation goes false while the pin is hidden, so geocoded addresses are not written
     * into the address view. showCurrentLocation becomes true once the ride starts, so device
     * location updates move the camera.
     */
    private boolean updatingLocation = true, showCurrentLocation;

    /**
     * Starts at (0, 0), which every location check here treats as no fix, because they test
     * latitude and longitude against 0.
     */
    private Coordinate currentLocation = new Coordinate(0, 0);

    private Service.Type serviceType;

    /**
     * requestingService blocks geocoding and the request card while a service is pending. built
     * limits viewDidLoad setup to one run. touchReleased starts true so camera changes before the
     * first touch can geocode.
     */
    private boolean serviceConfirmed, requestingService, built, touchReleased = true;
    private TextView titleTextView;
    /**
     * While checked, enableDestinationMarker refuses to show the destination marker; toggling it
     * also resets the route and address pages.
     */
    private CheckBox perHoursCheckBok;
    private View perHoursContainer;

    /**
     * Used for a fresh request: serviceManager stays null, so viewDidLoad shows the service card
     * and starts nearby-taxi polling.
     */
    public MapView(DRActivity drActivity, ViewGroup parentView, Service.Type serviceType) {
        super(drActivity, parentView, R.layout.view_map);
        this.serviceType = serviceType;
        init();
    }

    /**
     * Used to resume an existing service. serviceDelegate is already assigned here because field
     * initializers run right after the super call, so the ServiceManager gets a live delegate
     * before init and viewDidLoad replay its status.
     */
    public MapView(DRActivity drActivity, ViewGroup parentView, Service service) {
        super(drActivity, parentView, R.layout.view_map);
        this.serviceType = service.getType();
        this.serviceManager = new ServiceManager(service, serviceDelegate, drActivity);
        init();
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
    }

    private void init() {
        // The alert does not block, so init goes on whether or not the user opens the location
        // settings. "Activar" launches the system location settings, and the negative button only
        // dismisses.
        if (!drActivity.location.isProviderEnabled())
            drActivity.uiManager.showAlert("GPS desactivado", "El servicio de localización está desactivado.", "Activar", new DialogInterface.OnClickListener() {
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
        // ADJUST_RESIZE makes the soft keyboard shrink the layout instead of covering it, which
        // keeps the chat input and the address editing view reachable.
        drActivity.setPortraitMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The cover and the cancel button start hidden; they appear only once a service is
        // requested or resumed.
        lockCoverScreenView = view.findViewById(R.id.lock_cover_screen);
        lockCoverScreenView.setVisibility(View.INVISIBLE);

        cancelServiceRequestButton = (Button) view.findViewById(R.id.cancel_service_button);
        cancelServiceRequestButton.setOnClickListener(this);
        cancelServiceRequestButton.setVisibility(View.INVISIBLE);

        backButton = (Button) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        titleTextView = (TextView) view.findViewById(R.id.title_text_view);

        perHoursContainer = view.findViewById(R.id.per_hours_container);
        perHoursCheckBok = (CheckBox) view.findViewById(R.id.per_hours_check_box);
        // Toggling per-hours mode clears any drawn routes, moves the card pager back to its first
        // page and passes the mode to the address view. It expects serviceCardView to exist, which
        // holds while the card is on screen.
        perHoursCheckBok.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (serviceCardView.getRoutesView() != null)
                    serviceCardView.getRoutesView().clearRoutes();
                serviceCardView.getViewPager().setCurrentItem(0);
                serviceCardView.getAddressView().setPerHours(isChecked);
            }
        });

        // A zero duration hides the title and the per-hours row at once by shifting each down by
        // its own height and collapsing its vertical size; showServiceCardView animates both back
        // with translate 0 and size 1.
        drActivity.uiManager.translateY(titleTextView, 0, titleTextView.getHeight(), null);
        drActivity.uiManager.size(titleTextView, 0, 1, 0, null);

        drActivity.uiManager.translateY(perHoursContainer, 0, perHoursContainer.getHeight(), null);
        drActivity.uiManager.size(perHoursContainer, 0, 1, 0, null);

        userMapMarkerImageView = (ImageView) view.findViewById(R.id.user_map_marker_image_view);

        ((TouchableWrapper) view.findViewById(R.id.map_view_touchable_wrapper)).setOnTouchListener(onTouchListener);

        mapView = (com.google.android.gms.maps.MapView) view.findViewById(R.id.map_view);
        // The MapView must get onCreate with the saved bundle before getMap, and MapsInitializer
        // prepares the factories used for markers and camera updates.
        mapView.onCreate(drActivity.bundle);
        map = mapView.getMap();
        MapsInitializer.initialize(drActivity);

        // Registered whether or not location permission is granted, so camera-driven geocoding
        // works either way.
        map.setOnCameraChangeListener(this);

        // Permission is requested only when both fine and coarse location are denied. In that
        // branch the map settings are not set up; rippleAnimation and mapMarkerManager are set up
        // either way.
        if (ActivityCompat.checkSelfPermission(drActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(drActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            drActivity.requestPermissions();
        } else {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(true);

            // With the provider off, tapping my-location shows an alert that offers the settings.
            // With it on, firstShowingLocation is cleared so viewDidLoad will not move the camera
            // again. Returning false lets the map run its own centre-on-location behaviour.
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (!MainActivity.location.isProviderEnabled()) {
                        drActivity.uiManager.showAlert("Error", "Servicio de ubicación desactivado", "Activar",
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                drActivity.startActivity(intent);
                            }
                        });
                    } else
                        firstShowingLocation = false;
                    return false;
                }
            });

            mapView.onResume();
            // Padding in pixels: 100 dp at the top and 230 dp at the bottom keep the map controls
            // and camera fits clear of the title and the bottom cards. At density 2.0 that is 200
            // px and 460 px; the 16 on the sides is raw pixels.
            map.setPadding(16, pxFromDp(drActivity, 100), 16, pxFromDp(drActivity, 230));
            // Returning true consumes the tap, so the map shows the info window without its
            // default camera move to the marker.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    return true;
                }
            });
        }

        rippleAnimation = (RippleBackground) view.findViewById(R.id.ripple_animation);

        mapMarkerManager = new MapMarkerManager(drActivity, map, null);
    }

    @Override
    protected void viewDidLoad() {
        // viewDidLoad can be reached more than once; built makes the containers, chat, location
        // listener and status replay run only on the first call.
        if (!built) {
            serviceInfoCardViewContainer = (ViewGroup) view.findViewById(R.id.service_info_card_view_container);
            serviceRequestCardViewContainer = (ViewGroup) view.findViewById(R.id.service_request_card_view_container);
            chatContainer = (ViewGroup) view.findViewById(R.id.chat_container);
            addressEditingViewContainer = (ViewGroup) view.findViewById(R.id.address_editing_container_view);

            // Runs once, on the first layout pass, because the listener removes itself. It parks
            // the chat container one view-width to the right; chatOperator.open slides it to x =
            // 0, and onChatMessageReceived reads x == 0 as chat open.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int height = view.getHeight();
                    chatContainer.setX(view.getWidth());
                }
            });
            // The chat starts shown without animation but off-screen and unfocusable, so it cannot
            // take keyboard focus until it is opened.
            chatView = new ChatView(drActivity, chatContainer, chatOperator, ChatMessage.From.CLIENT);
            chatView.setMessageEditTextFocusable(false);
            chatView.showNoAnimation();

            // Registers this view for location updates and seeds currentLocation. A fix whose
            // latitude or longitude is exactly 0 counts as no fix, and the camera moves there only
            // if the user has not already used the my-location button.
            if (MainActivity.location != null) {
                Log.e("onLocationChanged", "MainActivity.location: " + MainActivity.location);
                MainActivity.location.setLocationListener(this);
                currentLocation = MainActivity.location.getLocation();
                if (currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
                    // An empty provider string is enough here, since the Location only carries
                    // coordinates into showLocation.
                    Location location = new Location("");
                    location.setLatitude(currentLocation.getLatitude());
                    location.setLongitude(currentLocation.getLongitude());
                    if (firstShowingLocation)
                        showLocation(location);
                }
            }
            // For a resumed service, the cover fades in and the back button is hidden, then the
            // stored status is replayed. REQUESTED goes straight to serviceWasRequested, while
            // RESERVED and STARTED first fetch the driver and taxi from the server. Any other
            // status leaves only the cover, and no card is shown.
            if (serviceManager != null && serviceManager.getService() != null) {
                lockCoverScreenView.setAlpha(0f);
                lockCoverScreenView.setVisibility(View.VISIBLE);
                drActivity.uiManager.alpha(lockCoverScreenView, 300, 1, null);

                backButton.setAlpha(0);
                if (serviceManager.getService().getStatus().equals(Service.Status.REQUESTED))
                    serviceDelegate.serviceWasRequested();
                else if (serviceManager.getService().getStatus().equals(Service.Status.RESERVED)) {
                    serviceManager.getTaxiInfo(new ServiceManager.GettingTaxiInfoDelegate() {
                        @Override
                        public void info(boolean serviceReserved, Driver driver, Taxi taxi) {
                            if (serviceReserved)
                                serviceDelegate.serviceWasConfirmed(driver, taxi);
                            else {
                                // When the server does not report the service as reserved, the
                                // driver and taxi saved by the last confirmation are used. Only
                                // when both are missing does the user get the error alert.
                                Driver currentDriver = Preferences.getObject(drActivity, Driver.class, "driver");
                                Taxi currentTaxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
                                if (currentDriver != null && currentTaxi != null)
                                    serviceDelegate.serviceWasConfirmed(currentDriver, currentTaxi);
                                else
                                    drActivity.uiManager.showAlert("Error", "Ha ocurrido un error al cargar la información del servicio. Conéctate a una red estable y reinicia la aplicación para continuar", "Entendido", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismissing the alert replaces this screen with a new
                                            // MapView for the same service, which runs the whole
                                            // replay again.
                                            drActivity.showView(new MapView(drActivity, drActivity.view, serviceManager.getService()), false, false, null);
                                        }
                                    });
                            }
                        }
                    });
                } else if (serviceManager.getService().getStatus().equals(Service.Status.STARTED)) {
                    serviceManager.getTaxiInfo(new ServiceManager.GettingTaxiInfoDelegate() {
                        @Override
                        public void info(boolean serviceReserved, Driver driver, Taxi taxi) {
                            if (serviceReserved)
                                serviceDelegate.serviceWasStarted(driver, taxi);
                            else {
                                Driver currentDriver = Preferences.getObject(drActivity, Driver.class, "driver");
                                Taxi currentTaxi = Preferences.getObject(drActivity, Taxi.class, "taxi");
                                if (currentDriver != null && currentTaxi != null)
                                    serviceDelegate.serviceWasStarted(currentDriver, currentTaxi);
                                else
                                    drActivity.uiManager.showAlert("Error", "Ha ocurrido un error al cargar la información del servicio. Conéctate a una red estable y reinicia la aplicación para continuar", "Entendido", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            drActivity.showView(new MapView(drActivity, drActivity.view, serviceManager.getService()), false, false, null);
                                        }
                                    });
                            }
                        }
                    });
                }
            } else {
                // Fresh request: show the address and service card, start polling nearby taxis
                // around the origin marker, and release the screen lock.
                showServiceCardView();
                startMarkerTimer();
                drActivity.uiManager.unlockScreen();
            }
            built = true;
        }
    }

    @Override
    protected void viewDidUnload() {
        super.viewDidUnload();
        // Stops nearby-taxi polling, which also removes the assigned-taxi marker and the nearby
        // markers.
        stopMarkerTimer();
    }

    private void startRippleAnimation() {
        rippleAnimation.startRippleAnimation();
    }

    private void stopRippleAnimation() {
        rippleAnimation.stopRippleAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                back();
                break;

            case R.id.cancel_service_button:
                // Second tap while the cancellation card is open: the screen stays locked until
                // ServiceManager answers with serviceWasCanceledByUser or
                // serviceCancellationWasFailed, and both of them unlock it.
                if (cancelRequestedServiceCardOpen) {
                    drActivity.uiManager.lockScreen(true);
                    serviceManager.cancelService(cancelServiceCardView.getCancellationReason());
                } else {
                    // First tap: the searching ripple stops while the user chooses a reason.
                    // hideCancelServiceCardView restarts it if the service is still REQUESTED.
                    stopRippleAnimation();
                    showCancelServiceCardView(null);
                }

                break;
        }
    }

    /**
     * HomeView is shown only from the quit animation's callback, so when no service card exists
     * the task does not run and only the title collapses.
     */
    private void back() {
        hideServiceCardView(new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                drActivity.showView(new HomeView(drActivity, drActivity.view), false, false, null);
            }
        });
    }

    private void showServiceCardView() {
        // Builds a new card on every call and hands it the current service, if there is one,
        // together with the address and routes delegates. goBack depends on this to rebuild the
        // card after a cancellation.
        serviceCardView = new ServiceCardView(drActivity, serviceInfoCardViewContainer, serviceType, serviceManager != null ? serviceManager.getService() : null, addressViewDelegate, routesViewDelegate, this);
        serviceCardView.setServiceCardViewDelegate(serviceCardViewDelegate);
        serviceCardView.show(true, null);
        drActivity.uiManager.translateY(titleTextView, 300, 0, null);
        drActivity.uiManager.size(titleTextView, 300, 1, 1, null);

        drActivity.uiManager.translateY(perHoursContainer, 300, 0, null);
        drActivity.uiManager.size(perHoursContainer, 300, 1, 1, null);
    }

    /**
     * The task runs after the card's quit animation, once the field has been nulled. The title and
     * the per-hours row collapse in every case, whether or not a card exists.
     */
    private void hideServiceCardView(final Interfaces.TaskNoParamNoReturn task) {
        if (serviceCardView != null) {
            serviceCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    serviceCardView = null;
                    if (task != null)
                        task.run();
                }
            });
        }

        drActivity.uiManager.translateY(titleTextView, 300, titleTextView.getHeight(), null);
        drActivity.uiManager.size(titleTextView, 300, 1, 0, null);

        drActivity.uiManager.translateY(perHoursContainer, 300, perHoursContainer.getHeight(), null);
        drActivity.uiManager.size(perHoursContainer, 300, 1, 0, null);
    }

    private void showRequestCardView() {
        // The flag is set before creating the card, so repeated calls from serviceCardViewDelegate
        // or goBack create only one. The card reports its request button to
        // serviceDelegate.requestService. The back button shifts by 80 dp over 300 ms.
        if (!requestCardViewOpen) {
            requestCardViewOpen = true;
            drActivity.uiManager.translate(backButton, 300, 0, pxFromDp(drActivity, 80), null);
            requestCardView = new RequestCardView(drActivity, serviceRequestCardViewContainer, serviceType);
            requestCardView.setServiceDelegate(serviceDelegate);
            requestCardView.show(true, null);
        }
    }

    private void hideRequestCardView(final Interfaces.TaskNoParamNoReturn task) {
        // The flag is cleared at once and the back button moves back to 0; the task runs only
        // after the card's quit animation, and only if a card exists.
        if (requestCardViewOpen) {
            requestCardViewOpen = false;
            drActivity.uiManager.translate(backButton, 300, 0, 0, null);
            if (requestCardView != null)
                requestCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        requestCardView = null;
                        if (task != null)
                            task.run();
                    }
                });
        }
    }

    private void showCancelServiceCardView(Interfaces.TaskNoParamNoReturn task) {
        cancelRequestedServiceCardOpen = true;
        // Needs serviceManager and its service; the card is told whether the service is RESERVED.
        // The cancel button moves 200 dp up, where it sits above the card as the confirm control.
        cancelServiceCardView = new CancelServiceCardView(drActivity, serviceInfoCardViewContainer, serviceManager.getService().getStatus().equals(Service.Status.RESERVED));
        cancelServiceCardView.setCancelServiceCardViewListener(cancelServiceCardViewListener);
        cancelServiceCardView.show(true, null);
        drActivity.uiManager.translateY(cancelServiceRequestButton, 500, -pxFromDp(drActivity, 200), null);
    }


    /**
     * "Continue service" closes the card without cancelling; the service goes on as before.
     */
    private CancelServiceCardView.CancelServiceCardViewListener cancelServiceCardViewListener = new CancelServiceCardView.CancelServiceCardViewListener() {
        @Override
        public void onContinueServiceButtonClick() {
            hideCancelServiceCardView(null);
        }
    };

    private void hideCancelServiceCardView(final Interfaces.TaskNoParamNoReturn task) {
        // The flag is cleared first, so the next tap on the cancel button opens the card again.
        // While the service is still REQUESTED, the ripple restarts and the cancel button returns
        // to its resting place.
        cancelRequestedServiceCardOpen = false;
        if (cancelServiceCardView != null) {
            cancelServiceCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    cancelServiceCardView = null;
                    if (task != null)
                        task.run();
                }
            });
        }
        if (serviceManager != null && serviceManager.getService() != null && serviceManager.getService().getStatus().equals(Service.Status.REQUESTED)) {
            rippleAnimation.startRippleAnimation();
            drActivity.uiManager.translateY(cancelServiceRequestButton, 300, 0, null);
        }
    }


    private void showServiceInfoCardView(Driver driver, Taxi taxi, Interfaces.TaskNoParamNoReturn task) {
        // Needs serviceManager's service. The chat badge view is read from the new card, and
        // badgeNumberImageView stays non-null only while this card is shown.
        serviceInfoCardView = new ServiceInfoCardView(drActivity, serviceInfoCardViewContainer, serviceManager.getService(), driver, taxi);
        serviceInfoCardView.setServiceInfoCardViewListener(serviceInfoCardViewListener);
        serviceInfoCardView.show(true, null);

        badgeNumberImageView = (ImageView) serviceInfoCardView.view.findViewById(R.id.chat_badge_number_image_view);

        drActivity.uiManager.translateY(cancelServiceRequestButton, 500, -pxFromDp(drActivity, 200), null);

        // Seeds the badge from a MESSAGE_COUNT extra on the activity's intent. If the intent has
        // no extras, getExtras returns null, the exception is caught and the badge keeps its
        // layout state.
        try {
            Log.e("gettingintent2", ""+drActivity.getIntent().getIntExtra("MESSAGE_COUNT", -1));
            int messageCount = drActivity.getIntent().getExtras().getInt("MESSAGE_COUNT");
            setChatBadgeNumber(messageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The card's chat button opens the chat panel, which also resets the unread count and clears
     * the badge.
     */
    private ServiceInfoCardView.ServiceInfoCardViewListener serviceInfoCardViewListener = new ServiceInfoCardView.ServiceInfoCardViewListener() {
        @Override
        public void onChatViewOpenButtonClick() {
            chatOperator.open();
        }
    };

    private void hideServiceInfoCardView(final Interfaces.TaskNoParamNoReturn task) {
        // The badge reference is dropped before the animation starts, so messages that arrive
        // during the fade-out no longer touch the badge.
        if (serviceInfoCardView != null) {
            badgeNumberImageView = null;
            serviceInfoCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    serviceInfoCardView = null;
                    if (task != null)
                        task.run();
                }
            });
        }
    }

    private void showOnServiceCardView(Driver driver, Taxi taxi, Interfaces.TaskNoParamNoReturn task) {
        // Shown once the ride has started; it uses the same container as the other cards.
        onServiceCardView = new OnServiceCardView(drActivity, serviceInfoCardViewContainer, serviceManager.getService(), driver, taxi);
        onServiceCardView.setOnServiceCardViewListener(onServiceCardViewListener);
        onServiceCardView.show(true, null);
    }

    private OnServiceCardView.OnServiceCardViewListener onServiceCardViewListener = new OnServiceCardView.OnServiceCardViewListener() {
        @Override
        public void onEmergencyButtonClick() {

        }
    };

    private void hideOnServiceCardView(final Interfaces.TaskNoParamNoReturn task) {
        // Same pattern as the other hide methods: null the field and run the task after the quit
        // animation.
        if (onServiceCardView != null) {
            onServiceCardView.quit(true, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    onServiceCardView = null;
                    if (task != null)
                        task.run();
                }
            });
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // cameraChanged is always set so onTouchUp knows the drag moved the map. While a finger is
        // down nothing else happens; after release, one change armed by setCameraPosition(…, true)
        // is consumed, and any other change geocodes. Example: setCameraPosition(origin, true)
        // animates the camera, the change arrives with touchReleased true, the flag clears and no
        // lookup runs.
        cameraChanged = true;
        if (touchReleased)
            if (ignoreCameraUpdate)
                ignoreCameraUpdate = false;
            else
                updateAddress(cameraPosition);
    }

    void updateAddress(CameraPosition cameraPosition) {
        // Nothing happens while a service is pending. Otherwise it geocodes only on the address
        // view or while no address has been found. The screen stays locked until the geocoder
        // answers, even with a null address. The address view is updated only while the pin is
        // shown, and a missing service card is caught.
        if (!requestingService) {
            if (onAddressView || currentAddress.equals("")) {
                drActivity.uiManager.lockScreen(true);
                final Coordinate location = new Coordinate(cameraPosition.target.latitude, cameraPosition.target.longitude);
                getAddressFromLocation(location, new Interfaces.TaskString_ParamNoReturn() {
                    @Override
                    public void run(String address) {
                        Log.e("getting address", "updatingLocation: " + updatingLocation);
                        if (updatingLocation) {
                            try {
                                serviceCardView.getAddressView().setCurrentLocation(location, address);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        drActivity.uiManager.unlockScreen();
                    }
                });
            }
        }
    }

    /**
     * Reverse geocodes on an AsyncTask thread and hands the result to task on the UI thread. It
     * returns null when there is no result, when the first line is null, or on IOException, and
     * the task still runs with null.
     */
    public void getAddressFromLocation(final Coordinate location, final Interfaces.TaskString_ParamNoReturn task) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(drActivity, Locale.getDefault());
                try {

                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        String address = addresses.get(0).getAddressLine(0);
                        Log.e("getting address", "" + address);
                        if (address != null) {
                            // Keeps the text before the first whitespace-"a"-whitespace and, if a
                            // dash follows position 0, cuts right after that dash. Example: "Main
                            // St 12-34 a 12-80, City" becomes "Main St 12-34 ", the dash is at
                            // index 10, and the result is "Main St 12-".
                            address = address.split("\\sa\\s")[0];
                            int dashIndex = address.indexOf('-');
                            if (dashIndex > 0)
                                try {
                                    address = address.substring(0, dashIndex + 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            // Only a non-null result updates currentAddress, so a failed lookup
                            // keeps the previous address for getAddress and for the empty-address
                            // check in updateAddress.
                            currentAddress = address;
                            return address;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String address) {
                task.run(address);
            }
        }.execute();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("onLocationChanged", "onLocationChanged");
        // Every fix updates currentLocation, which feeds getLocation before any service exists.
        // After serviceWasStarted the camera follows the device. That move is not marked to be
        // ignored, but updateAddress does nothing while requestingService is true.
        currentLocation = new Coordinate(location.getLatitude(), location.getLongitude());
        if (showCurrentLocation)
            addressViewDelegate.setCameraPosition(currentLocation, false);
    }

    /**
     * Provider state changes are not tracked; init and the my-location button call
     * isProviderEnabled directly instead.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private Marker addMarker(Location location, Marker marker, int resId, boolean invisible) {
        // A null location, or one with a zero latitude or longitude, is skipped and the given
        // marker comes back unchanged, possibly null. Callers must assign the result back to their
        // field, because a new Marker is created the first time.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            Bitmap icon = null;
            if (resId != 0) {
                icon = BitmapFactory.decodeResource(drActivity.getResources(), resId);
                int size = pxFromDp(drActivity, 40);
                Log.e("markerHeight", "" + size);
                // Scales the icon to 40 dp wide and 1.5 times that tall. At density 3.0 that is
                // 120 by 180 px; the false flag turns off bilinear filtering.
                icon = Bitmap.createScaledBitmap(icon, size, (int) ((double) size * 1.5), false);

            }
            // A new marker gets its visibility at once. An existing one gets the new icon and
            // slides to the new spot, and its visibility is set only when that animation ends.
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                if (icon != null)
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                marker = map.addMarker(markerOptions);
                marker.setVisible(!invisible);
            } else {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                try {
                    animateMarker(marker, latLng, map, invisible);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return marker;
    }

    /**
     * Moves the marker in a straight line over 300 ms with frames about 16 ms apart, posted to a
     * Handler on the calling thread, which must have a Looper. The start is projected to a screen
     * point and back, so it is snapped to the pixel grid.
     */
    public static void animateMarker(final Marker marker, final LatLng toPosition,
                                     GoogleMap map,
                                     final boolean hideMarker) throws NullPointerException {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 300;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Linear, so t is simply elapsed time over 300 ms. Example: at 150 ms t = 0.5
                    // and the marker sits at the midpoint of start and target.
                    float t = interpolator.getInterpolation((float) elapsed
                            / duration);
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    // Once t reaches 1 the exact target replaces any overshoot from the last
                    // frame, and then visibility is applied. Exceptions, such as a marker removed
                    // mid-animation, are caught and the animation stops.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        marker.setPosition(toPosition);
                        if (hideMarker)
                            marker.setVisible(false);
                        else
                            marker.setVisible(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showLocation(Location location) {
        Log.i("showLocation", "location: " + location);
        // Uses the same zero-coordinate rule as addMarker. An accepted location clears
        // firstShowingLocation and animates the camera over 300 ms to zoom 16, centred on that
        // location.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            firstShowingLocation = false;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
            try {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 300, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates toward zero. Example: at density 2.75, 100 px gives 36 dp, since 36.36 is cut to
     * 36.
     */
    public static int dpFromPx(final Context context, final int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Truncates toward zero. Example: at density 2.75, 80 dp gives 220 px, and 40 dp gives 110 px.
     */
    public static int pxFromDp(final Context context, final int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    // -----------------------------------------------------------------------------------
    //															AddressViewDelegate

    private AddressView.AddressViewDelegate addressViewDelegate = new AddressView.AddressViewDelegate() {

        @Override
        public void setMapMarkerImage(final int resId, final Interfaces.TaskNoParamNoReturn task) {
            drActivity.uiManager.translateY(userMapMarkerImageView, 150, userMapMarkerImageView.getHeight(), null);
            drActivity.uiManager.size(userMapMarkerImageView, 150, 0, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    userMapMarkerImageView.setImageResource(resId);
                    drActivity.uiManager.translateY(userMapMarkerImageView, 150, 0, null);
                    drActivity.uiManager.size(userMapMarkerImageView, 150, 1, 1, new UIManager.UIManagerAnimationDelegate() {
                        @Override
                        public void onAnimationFinished(boolean success) {
                            if (task != null)
                                task.run();
                        }
                    });
                }
            });
        }

        @Override
        public void setTitle(final String title) {
            drActivity.uiManager.translateY(titleTextView, 150, titleTextView.getHeight(), null);
            drActivity.uiManager.size(titleTextView, 150, 1, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    titleTextView.setText(title);
                    drActivity.uiManager.translateY(titleTextView, 150, 0, null);
                    drActivity.uiManager.size(titleTextView, 150, 1, 1, null);
                }
            });
        }

        @Override
        public void originMapMarkerDidChangeLocation(Coordinate coordinate, boolean hide) {
            Location location = new Location("");
            location.setLatitude(coordinate.getLatitude());
            location.setLongitude(coordinate.getLongitude());
            // Moves or creates the origin marker. lastUpdateTime is reset so the next nearby query
            // is not throttled, and the query runs at once, but only while nearby polling is
            // active.
            originMarker = addMarker(location, originMarker, R.drawable.punterousuario, hide);
            lastUpdateTime = 0;
            if (markerTimer != null)
                getNearbyTaxis();
        }

        @Override
        public void destinationMapMarkerDidChangeLocation(Coordinate coordinate, boolean hide) {
            Location location = new Location("");
            location.setLatitude(coordinate.getLatitude());
            location.setLongitude(coordinate.getLongitude());
            // A zero coordinate, such as a service without a destination, leaves the destination
            // marker as it was.
            destinationMarker = addMarker(location, destinationMarker, R.drawable.punterodestino, hide);
        }

        @Override
        public void setCameraPosition(Coordinate coordinate, boolean ignoreUpdate) {
            // With ignoreUpdate true, the camera change caused by the move below is swallowed by
            // onCameraChange and does not overwrite the chosen address with a geocoded one.
            ignoreCameraUpdate = ignoreUpdate;

            if (coordinate != null) {
                Location location = new Location("");
                location.setLatitude(coordinate.getLatitude());
                location.setLongitude(coordinate.getLongitude());
                showLocation(location);
            }
        }

        @Override
        public void onAddressEditing(final TextView addressButton) {
            // Slides the service card down out of view and opens the address editor on top. The
            // editor is seeded with the camera target and the text already on the tapped address
            // button.
            drActivity.uiManager.translate(serviceCardView.view, 300, 0, serviceCardView.view.getHeight(), null);

            addressEditingView = new AddressEditingView(drActivity, addressEditingViewContainer, new Coordinate(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude), addressButton.getText().toString());
            addressEditingView.setAddressEditingViewDelegate(new AddressEditingView.AddressEditingViewDelegate() {
                @Override
                public void onClose(final String address, Place place) {
                    try {
                        addressButton.setText(address);
                        // A chosen place moves the camera with geocoding suppressed, and the
                        // address view gets the place's location and text directly, since no
                        // lookup will run. Closing without a place only copies the text.
                        if (place != null) {
                            addressViewDelegate.setCameraPosition(place.getLocation(), true);
                            serviceCardView.getAddressView().setCurrentLocation(place.getLocation(), address);

                        }
                        drActivity.uiManager.translate(serviceCardView.view, 300, 0, 0, null);

                        // The keyboard is dismissed before the editor is quit, and the field is
                        // nulled only after its quit callback, so onBackPressed keeps sending back
                        // presses to the editor until then.
                        drActivity.dismissKeyBoard();
                        addressEditingView.quit(false, new UIManager.UIManagerAnimationDelegate() {
                            @Override
                            public void onAnimationFinished(boolean success) {
                                addressEditingView = null;
                            }
                        });
                    } catch (Exception e) {
                        Log.e("MapView.onAddressEditing", "error_seyer");
                        e.printStackTrace();
                    }
                }
            });
            addressEditingView.view.bringToFront();
            addressEditingView.show(false, null);
        }

        @Override
        public void hideMapMarker() {
            // While the pin is hidden, geocoded results are not written to the address view;
            // showMapMarker turns that on again.
            updatingLocation = false;
            drActivity.uiManager.translateY(userMapMarkerImageView, 150, userMapMarkerImageView.getHeight(), null);
            drActivity.uiManager.size(userMapMarkerImageView, 150, 0, 0, null);
        }

        @Override
        public void showMapMarker() {
            updatingLocation = true;
            drActivity.uiManager.translateY(userMapMarkerImageView, 150, 0, null);
            drActivity.uiManager.size(userMapMarkerImageView, 150, 1, 1, null);
        }

        @Override
        public void setOnAddressView(boolean show) {
            // While true, every camera stop geocodes instead of only the first one.
            onAddressView = show;
        }

        @Override
        public void settingOrigin(boolean setting) {
            settingOrigin = setting;
        }

        @Override
        public void enableOriginMarker(boolean enable) {
            // Catches the null originMarker case when no origin has been placed yet.
            try {
                originMarker.setVisible(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void enableDestinationMarker(boolean enable) {
            try {
                // Hiding is always applied. Showing applies only when per-hours is off, since the
                // condition reduces to !enable || !checked. Example: enable true with per-hours on
                // does nothing.
                if (enable && !perHoursCheckBok.isChecked() || !enable)
                    destinationMarker.setVisible(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public Coordinate getLocation() {
            // Gives the service's origin once a service exists. Before that it gives the device
            // fix, which can be (0, 0) or null if MainActivity.location returned null.
            if (serviceManager != null && serviceManager.getService() != null)
                return new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude());
            else
                return currentLocation;
        }

        @Override
        public String getAddress() {
            // May be the empty starting value until the first successful geocode.
            return currentAddress;
        }

    };

    private ServiceCardView.ServiceCardViewDelegate serviceCardViewDelegate = new ServiceCardView.ServiceCardViewDelegate() {
        @Override
        public void setRequestCardViewOn(boolean on) {
            // Shows the request card only when it is closed, requested and no service is pending,
            // and hides it only when it is open and asked off. Any other mix does nothing.
            if (!requestCardViewOpen && on && !requestingService)
                showRequestCardView();
            else if (requestCardViewOpen && !on)
                hideRequestCardView(null);
        }

        @Override
        public void setRequestCardViewCostLabel(String costString) {
            // The cost label is only set while a request card exists; the exception covers the
            // case where there is none.
            try {
                requestCardView.setCost(costString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    // --------------------------------------------------------------------------------------------------------
    //				ServiceManagerDelegate

    public ServiceManager.ServiceDelegate serviceDelegate = new ServiceManager.ServiceDelegate() {

        @Override
        public void requestService(Date scheduledDate, Service service) {
            Log.e("/request 1", "" + service);
            if (service == null) {
                service = new Service();

                Client client = Preferences.getObject(drActivity, Client.class, "client");
                service.setClientId(client.getId());
                service.setClientName(client.getName());
                service.setVerificationCode(generateVerificationCode());
                service.setType(serviceType);
                service.setRequestType(Service.RequestType.APP);
                service.setOriginLatitude(serviceCardView.getAddressView().getOriginLocation().getLatitude());
                service.setOriginLongitude(serviceCardView.getAddressView().getOriginLocation().getLongitude());
                if (serviceCardView.getAddressView().getDestinationLocation() != null) {
                    service.setDestinationLatitude(serviceCardView.getAddressView().getDestinationLocation().getLatitude());
                    service.setDestinationLongitude(serviceCardView.getAddressView().getDestinationLocation().getLongitude());
                }
                service.setOriginAddress(serviceCardView.getAddressView().getOriginAddressTextView().getText().toString());
                service.setDestinationAddress(serviceCardView.getAddressView().getDestinationAddressTextView().getText().toString());
                service.setHours(serviceCardView.getAddressView().getHours());
                if (serviceType.equals(Service.Type.DELUXE)) {
                    service.setVehicleModel(serviceCardView.getTaxiFilterView().getVehicleModel());
                    service.setCar(serviceCardView.getTaxiFilterView().getCar());
                    service.setVan(serviceCardView.getTaxiFilterView().getVan());
                    service.setVehicleRating(serviceCardView.getTaxiFilterView().getVehicleRating());
                    service.setDriverRating(serviceCardView.getTaxiFilterView().getDriverRating());
                    // A selected route index of -1, meaning none, is stored as route 0. Distance
                    // and duration are set only when a route object is selected.
                    service.setRoute(serviceCardView.getRoutesView().getSelectedRouteIndex() == -1 ? 0 : serviceCardView.getRoutesView().getSelectedRouteIndex());
                    Route route = serviceCardView.getRoutesView().getSelectedRoute();
                    if (route != null) {
                        service.setDistance(route.getTotalDistanceInKilometers());
                        service.setDuration(route.getTotalDurationInSeconds());
                    }
                } else {
                    service.setPlus(serviceCardView.getRenneRenServicesView().isPlus());
                    service.setPremium(serviceCardView.getRenneRenServicesView().isPremium());
                    service.setTip(serviceCardView.getRenneRenServicesView().getTip());
                }
                // Payment is optional: without a payment view no payment id is set. The card's
                // cost is truncated to an int.
                if (serviceCardView.getPaymentView() != null) {
                    service.setPaymentId(serviceCardView.getPaymentView().getSelectedPaymentItem().getId());
                }
                service.setCost((int) serviceCardView.getCost());
            }
            service.setId(0);
            service.setStatus(Service.Status.REQUESTED);

            // Each request gets a new ServiceManager bound to this delegate. A scheduled date
            // marks the service scheduled and calls scheduleService instead of requestService.
            if (scheduledDate != null) {
                service.setScheduled(true);
                service.setScheduleTime(scheduledDate.getTime());
                serviceManager = new ServiceManager(service, this, drActivity);
                serviceManager.scheduleService();
            } else {
                serviceManager = new ServiceManager(service, this, drActivity);
                serviceManager.requestService();
            }
            Log.e("/request 2", "" + service);
        }

        private int generateVerificationCode() {
            Log.e("generateVerificationCode", "generateVerificationCode");
            // nextDouble lies in [0, 1), so 9999 minus up to 8999 lies in (1000, 9999] and floor
            // gives a four-digit code from 1000 to 9999. Example: 0.5 gives 9999 − 4499.5 =
            // 5499.5, and floor gives 5499.
            return (int) Math.floor(9999 - new SecureRandom().nextDouble() * 8999);
        }

        @Override
        public void serviceWasRequested() {
            // Marks the request as pending, so geocoding and the request card are held back. It
            // starts the ripple and nearby polling, centres on the origin without geocoding, hides
            // the pin and both cards, and shows the cover and the cancel button.
            requestingService = true;
            serviceConfirmed = false;
            startRippleAnimation();
            startMarkerTimer();
            addressViewDelegate.setCameraPosition(new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude()), true);
            addressViewDelegate.originMapMarkerDidChangeLocation(new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude()), false);
            originMarker.setVisible(true);
            addressViewDelegate.hideMapMarker();
            hideServiceCardView(null);
            hideRequestCardView(null);

            lockCoverScreenView.setAlpha(0f);
            lockCoverScreenView.setVisibility(View.VISIBLE);
            drActivity.uiManager.alpha(lockCoverScreenView, 500, 1, null);

            cancelServiceRequestButton.setAlpha(0f);
            cancelServiceRequestButton.setVisibility(View.VISIBLE);
            drActivity.uiManager.alpha(cancelServiceRequestButton, 500, 1, null);
            drActivity.uiManager.translateY(cancelServiceRequestButton, 300, 0f, null);

            drActivity.uiManager.alpha(backButton, 500, 0, null);

            // Saves the client status and the service so a later MapView can rebuild from them,
            // then starts ServiceManager's status polling, which drives the next callback.
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.LOOKING_FOR_TAXI);
                Preferences.saveObject(drActivity, "client", client);
            }
            Preferences.saveObject(drActivity, "service", serviceManager.getService());

            serviceManager.startServiceStatusTimer();


            // Adds origin and destination to the saved recent sites, matched by exact address
            // text. An empty destination is skipped, and a site whose address already exists is
            // not added again.
            List<Place> recentSites = Preferences.getObject(drActivity, ArrayList.class, "recentSites");
            if (recentSites == null)
                recentSites = new ArrayList<Place>();

            boolean add = true;
            for (Place site : recentSites)
                if (site.getAddress().equals(serviceManager.getService().getOriginAddress()) && !serviceManager.getService().getOriginAddress().isEmpty()) {
                    add = false;
                    break;
                }

            if (add) {
                Place place = new Place();
                place.setAddress(serviceManager.getService().getOriginAddress());
                place.setLocation(new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude()));
                recentSites.add(place);
            }

            add = true;

            if (serviceManager.getService().getDestinationAddress() != null && !serviceManager.getService().getDestinationAddress().isEmpty()) {

                for (Place site : recentSites)
                    if (site.getAddress().equals(serviceManager.getService().getDestinationAddress())) {
                        add = false;
                        break;
                    }

                if (add) {
                    Place place = new Place();
                    place.setAddress(serviceManager.getService().getDestinationAddress());
                    place.setLocation(new Coordinate(serviceManager.getService().getDestinationLatitude(), serviceManager.getService().getDestinationLongitude()));
                    recentSites.add(place);
                }
            }
            Preferences.saveObject(drActivity, "recentSites", recentSites);
            drActivity.uiManager.unlockScreen();
        }

        @Override
        public void onRequestTimeOut() {
            // Treated like a client cancellation: nearby polling is restored, the info card and
            // cover go away, stored driver and taxi are cleared, and the client returns to LOGGED.
            // goBack runs at once, before the user answers the alert.
            drActivity.uiManager.unlockScreen();
            serviceConfirmed = false;
            serviceManager.getService().setStatus(Service.Status.CANCELED_BY_CLIENT);
            startMarkerTimer();
            stopTaxiMarkerTimer();

            hideServiceInfoCardView(null);

            drActivity.uiManager.translateY(cancelServiceRequestButton, 300, 0, null);
            drActivity.uiManager.alpha(backButton, 500, 1, null);

            drActivity.uiManager.alpha(lockCoverScreenView, 500, 0, null);
            drActivity.uiManager.alpha(cancelServiceRequestButton, 500, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    lockCoverScreenView.setVisibility(View.INVISIBLE);
                    cancelServiceRequestButton.setVisibility(View.INVISIBLE);
                    // The stored service survives until the user answers. "No" clears it, and "Si"
                    // reads it back and requests again; requestService resets its id and status.
                    drActivity.uiManager.showAlert("Lo sentimos", "No hemos encontrado un RenneRen que pueda atender tu solicitud.\n\n¿Quieres intentarlo nuevamente?.", "No, gracias", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences.saveObject(drActivity, "service", null);
                        }
                    }, "Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Service service = Preferences.getObject(drActivity, Service.class, "service");
                            requestService(null, service);
                        }
                    });
                }
            });

            serviceManager.stopServiceStatusTimer();

            Preferences.saveObject(drActivity, "driver", null);
            Preferences.saveObject(drActivity, "taxi", null);
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.LOGGED);
                Preferences.saveObject(drActivity, "client", client);
            }
            goBack();
        }

        @Override
        public void serviceRequestWasFailedServerError() {
            // The screen lock stays on until the user acknowledges, which keeps the request card
            // from being used in the meantime.
            drActivity.uiManager.showAlert("Error", "No se ha procesado la solicitud, intentalo nuevamente", "Entendido", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    drActivity.uiManager.unlockScreen();
                }
            });
        }

        @Override
        public void serviceRequestWasFailedUnknownError() {
            // Shares the server-error alert and its unlock-on-dismiss behaviour.
            serviceRequestWasFailedServerError();
        }

        @Override
        public void serviceRequestWasFailedNoTaxis() {
            // Same pattern: the screen unlocks only when the alert is dismissed.
            drActivity.uiManager.showAlert("Fuera de alcance", "Lo sentimos, no hay DigiTaxis en esta área que puedan atender tu solicitud, intentalo nuevamente.", "Entendido", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    drActivity.uiManager.unlockScreen();

                }
            });
        }

        @Override
        public void onServiceRequestConnectionError() {
            // Same pattern for a failed connection: the lock lifts only when the user dismisses
            // the alert.
            drActivity.uiManager.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente", "Entendido", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    drActivity.uiManager.unlockScreen();
                }
            });
        }

        @Override
        public void serviceWasScheduled() {

        }

        @Override
        public void serviceWasConfirmed(Driver driver, Taxi taxi) {
            // A driver has accepted. Nearby polling stops and its markers go, and the assigned
            // taxi is polled every 5 s. The origin and destination markers are placed, with a zero
            // destination skipped by addMarker. The service, request and cancellation cards give
            // way to the info card.
            serviceConfirmed = true;
            requestingService = true;
            stopMarkerTimer();
            startTaxiMarkerTimer();
            stopRippleAnimation();

            addressViewDelegate.setCameraPosition(new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude()), true);
            addressViewDelegate.originMapMarkerDidChangeLocation(new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude()), false);
            try {
                addressViewDelegate.destinationMapMarkerDidChangeLocation(new Coordinate(serviceManager.getService().getDestinationLatitude(), serviceManager.getService().getDestinationLongitude()), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideRequestCardView(null);

            hideServiceCardView(null);
            addressViewDelegate.hideMapMarker();
            hideCancelServiceCardView(null);
            showServiceInfoCardView(driver, taxi, null);

            drActivity.uiManager.alpha(backButton, 500, 0, null);
            cancelServiceRequestButton.setVisibility(View.VISIBLE);
            drActivity.uiManager.alpha(lockCoverScreenView, 300, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    lockCoverScreenView.setVisibility(View.INVISIBLE);
                }
            });

            // A zero taxi position is skipped here and left to the next taxi poll.
            if (taxi.getLatitude() != 0 && taxi.getLongitude() != 0)
                setTaxiMarkerPosition(new Coordinate(taxi.getLatitude(), taxi.getLongitude()));

            // The saved driver and taxi are what viewDidLoad falls back on when a later
            // getTaxiInfo does not report the service as reserved.
            Preferences.saveObject(drActivity, "driver", driver);
            Preferences.saveObject(drActivity, "taxi", taxi);
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.WAITING_FOR_TAXI);
                Preferences.saveObject(drActivity, "client", client);
            }
            Preferences.saveObject(drActivity, "service", serviceManager.getService());

            serviceManager.startServiceStatusTimer();

            stopRippleAnimation();

            // Chat history for the service is loaded now that a driver exists, and the chat view
            // is bound to the service id for sending.
            ChatManager.getChatMessages(serviceManager.getService().getId(), new ChatManager.ChatDownloadCallback() {
                @Override
                public void onChatsDownload(List<ChatMessage> chatMessages) {
                    chatView.setServiceId(serviceManager.getService().getId());
                    chatView.loadChatMessages(chatMessages);
                }
            });

            drActivity.uiManager.showAlert("¡En camino!", "Tu solicitud ha sido confirmada por un RenneRen de placa " + taxi.getPlate() + ".\nTe recogerá en aproximadamente " + serviceManager.getService().getArrivalTime() + " min.");

            if (destinationMarker != null)
                destinationMarker.setVisible(true);

            drActivity.uiManager.unlockScreen();
        }

        @Override
        public void serviceWasCanceledByUser() {
            // Resets to the pre-request state, as onRequestTimeOut does. Here goBack waits until
            // the user dismisses the confirmation, and the stored service is cleared at once, so
            // nothing is resumed later.
            drActivity.uiManager.unlockScreen();

            serviceConfirmed = false;
            serviceManager.getService().setStatus(Service.Status.CANCELED_BY_CLIENT);
            startMarkerTimer();
            stopTaxiMarkerTimer();

            hideServiceInfoCardView(null);

            drActivity.uiManager.translateY(cancelServiceRequestButton, 300, 0, null);
            drActivity.uiManager.alpha(backButton, 500, 1, null);

            drActivity.uiManager.alpha(lockCoverScreenView, 500, 0, null);
            drActivity.uiManager.alpha(cancelServiceRequestButton, 500, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    lockCoverScreenView.setVisibility(View.INVISIBLE);
                    cancelServiceRequestButton.setVisibility(View.INVISIBLE);
                    drActivity.uiManager.showAlert("Cancelación", "El servicio ha sido cancelado exitosamente", "Entendido", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    });
                }
            });

            serviceManager.stopServiceStatusTimer();

            Preferences.saveObject(drActivity, "driver", null);
            Preferences.saveObject(drActivity, "taxi", null);
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.LOGGED);
                Preferences.saveObject(drActivity, "client", client);
            }
            Preferences.saveObject(drActivity, "service", null);
        }

        @Override
        public void serviceCancellationWasFailed() {
            // Only the lock is lifted: the cancellation card and its flag stay as they were, so
            // the next tap on the cancel button tries again.
            drActivity.uiManager.unlockScreen();
        }

        @Override
        public void serviceWasCanceledByTaxi(Service.CancellationReason cancellationReason) {
            // The driver's reason is shown at once. Chat closes, polling switches back to nearby
            // taxis, every card goes, and goBack runs after the cover and the cancel button fade
            // out.
            drActivity.uiManager.unlockScreen();

            drActivity.uiManager.showAlert("Cancelación", "El servicio ha sido cancelado por el conductor.\n\nMotivo: " + cancellationReason.getName());

            serviceConfirmed = false;
            hideOnServiceCardView(null);

            startMarkerTimer();
            stopTaxiMarkerTimer();

            hideServiceInfoCardView(null);
            hideOnServiceCardView(null);

            chatOperator.close();
            drActivity.uiManager.alpha(backButton, 500, 1, null);

            drActivity.uiManager.alpha(lockCoverScreenView, 500, 0, null);
            drActivity.uiManager.alpha(cancelServiceRequestButton, 500, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    lockCoverScreenView.setVisibility(View.INVISIBLE);
                    cancelServiceRequestButton.setVisibility(View.INVISIBLE);
                    goBack();
                }
            });

            serviceManager.stopServiceStatusTimer();

            Preferences.saveObject(drActivity, "driver", null);
            Preferences.saveObject(drActivity, "taxi", null);
            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.LOGGED);
                Preferences.saveObject(drActivity, "client", client);
            }
            // As with a user cancellation, a restart then opens a fresh request.
            Preferences.saveObject(drActivity, "service", null);
        }

        @Override
        public void serviceWasStarted(Driver driver, Taxi taxi) {
            // The ride has begun. The on-service card replaces all others, the taxi keeps being
            // polled with the on-board icon, the origin marker and the pin are hidden, and
            // showCurrentLocation makes the camera follow device fixes.
            serviceConfirmed = true;
            requestingService = true;
            showOnServiceCardView(driver, taxi, null);
            stopMarkerTimer();
            startTaxiMarkerTimer();
            stopRippleAnimation();
            addressViewDelegate.enableOriginMarker(false);
            addressViewDelegate.hideMapMarker();
            showCurrentLocation = true;

            drActivity.uiManager.alpha(backButton, 500, 0, null);

            hideRequestCardView(null);
            hideServiceCardView(null);
            hideCancelServiceCardView(null);
            hideServiceInfoCardView(null);
            drActivity.uiManager.unlockScreen();

            chatOperator.close();

            drActivity.uiManager.alpha(lockCoverScreenView, 300, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    lockCoverScreenView.setVisibility(View.INVISIBLE);
                }
            });

            drActivity.uiManager.alpha(cancelServiceRequestButton, 500, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(boolean success) {
                    cancelServiceRequestButton.setVisibility(View.INVISIBLE);
                }
            });


            // Centres on the origin without geocoding and places the destination marker; a zero
            // destination is skipped by addMarker.
            addressViewDelegate.setCameraPosition(new Coordinate(serviceManager.getService().getOriginLatitude(), serviceManager.getService().getOriginLongitude()), true);
            try {
                addressViewDelegate.destinationMapMarkerDidChangeLocation(new Coordinate(serviceManager.getService().getDestinationLatitude(), serviceManager.getService().getDestinationLongitude()), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.ON_SERVICE);
                Preferences.saveObject(drActivity, "client", client);
            }
            Preferences.saveObject(drActivity, "service", serviceManager.getService());

            serviceManager.startServiceStatusTimer();
            drActivity.uiManager.showAlert("¡A bordo!", "Has iniciado tu servicio satisfactoriamente. Recuerda poner en práctica todas las recomendaciones de seguridad, puedes compartir tu recorrido con tus contactos y reportar cuarquier irregularidad. !Feliz viaje!");
        }

        @Override
        public void serviceWasCompleted() {
            // Stops status polling and taxi polling before leaving. The client is marked
            // ON_INQUIRY and the finished service is stored before InquiryView takes over the
            // screen.
            serviceManager.stopServiceStatusTimer();
            stopTaxiMarkerTimer();

            Client client = Preferences.getObject(drActivity, Client.class, "client");
            if (client != null) {
                client.setStatus(Client.Status.ON_INQUIRY);
                Preferences.saveObject(drActivity, "client", client);
            }

            drActivity.uiManager.unlockScreen();
            Preferences.saveObject(drActivity, "service", serviceManager.getService());
            drActivity.showView(new InquiryView(drActivity, drActivity.view, serviceManager.getService()), true, false, null);
        }

        @Override
        public void openSchedulingView() {

        }

        @Override
        public void closeSchedulingView() {

        }
    };

    // --------------------------------------------------------------------------------------------------------
    //				RoutesViewDelegate

    private RoutesView.RoutesViewDelegate routesViewDelegate = new RoutesView.RoutesViewDelegate() {

        @Override
        public void setTitle(String title) {
            addressViewDelegate.setTitle(title);
        }

        @Override
        public void drawRoute(Route route, boolean bold) {
            // Selected routes are drawn red with 30 passed to generatePolyLine, and alternatives
            // gray with 15.
            if (bold)
                route.generatePolyLine(map, Color.RED, 30);
            else
                route.generatePolyLine(map, Color.GRAY, 15);
        }

        @Override
        public void adjustZoomToRoute() {
            // Expects both the origin and the destination marker to exist. The camera fits them
            // with 16 px padding inside the MapView's current size.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(originMarker.getPosition());
            boundsBuilder.include(destinationMarker.getPosition());

            LatLngBounds bounds = boundsBuilder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), 16);
            map.animateCamera(cameraUpdate);
        }
    };

    // ----------------------------------------------------------------------------------------------------------
    //																				Chat

    private ChatView chatView;
    /**
     * Non-null only while the service info card is shown; set in showServiceInfoCardView and
     * cleared in hideServiceInfoCardView.
     */
    private ImageView badgeNumberImageView;

    public void onChatMessageReceived(ChatMessage chatMessage) {
        // The unread count always goes up first. If the chat panel is on screen and the app is in
        // the foreground, the message is delivered as seen; open then resets the count.
        chatView.addUnreadMessageCount();

        if (chatContainer.getX() == 0 && !drActivity.isInBackground)
            chatView.didReceiveChatMessage(chatMessage, true);
        else {
            // Otherwise a notification with id 0 reopens the activity's current intent, and
            // chatOperator.open cancels that same id. The message is delivered as unread.
            Intent intent = drActivity.getIntent();
            PendingIntent contentIntent = PendingIntent.getActivity(drActivity, 0, intent, 0);

            PushNotification pushNotification = new PushNotification();
            pushNotification.setTitle("DigiChat").setMessage("Tienes nuevos mensajes en el DigiChat");
            pushNotification.build(drActivity, 0, contentIntent);

            chatView.didReceiveChatMessage(chatMessage, false);

            // The badge lives on the service info card; with the card hidden there is none.
            if (badgeNumberImageView != null)
                setChatBadgeNumber(chatView.getUnreadMessagesCount());
        }
    }

    /**
     * 0 hides the badge, 1 to 9 pick their own image, and anything above 9 shares one image;
     * negative numbers fall to the last branch. The badge view must be set, as it is while the
     * info card is shown.
     */
    private void setChatBadgeNumber(int number) {
        Log.e("gettingintent3","" + number);
        if (number == 0)
            badgeNumberImageView.setVisibility(View.INVISIBLE);
        else {
            if (number == 1) {
                Log.e("gettingintent4","" + number);
                badgeNumberImageView.setImageResource(R.drawable.m1);
            }
            else if (number == 2)
                badgeNumberImageView.setImageResource(R.drawable.m2);
            else if (number == 3)
                badgeNumberImageView.setImageResource(R.drawable.m3);
            else if (number == 4)
                badgeNumberImageView.setImageResource(R.drawable.m4);
            else if (number == 5)
                badgeNumberImageView.setImageResource(R.drawable.m5);
            else if (number == 6)
                badgeNumberImageView.setImageResource(R.drawable.m6);
            else if (number == 7)
                badgeNumberImageView.setImageResource(R.drawable.m7);
            else if (number == 8)
                badgeNumberImageView.setImageResource(R.drawable.m8);
            else if (number == 9)
                badgeNumberImageView.setImageResource(R.drawable.m9);
            else if (number > 9)
                badgeNumberImageView.setImageResource(R.drawable.mm9);
            else
                badgeNumberImageView.setImageResource(R.drawable.mm);
            Log.e("gettingintent5","" + number);
            badgeNumberImageView.setVisibility(View.VISIBLE);
        }
    }

    private ChatView.ChatOperator chatOperator = new ChatView.ChatOperator() {
        @Override
        public void open() {
            // Reached from the info card's chat button, so the badge view exists when it is
            // cleared. The panel slides to x = 0, which onChatMessageReceived and onBackPressed
            // read as open.
            chatView.setMessageEditTextFocusable(true);
            drActivity.uiManager.translateX(chatContainer, 300, 0, null);
            chatView.resetUnreadMessagesCount();
            setChatBadgeNumber(0);
            PushNotification.cancelNotification(drActivity, 0);
        }

        @Override
        public void close() {
            // The keyboard goes first, then the input loses focus and the panel slides one
            // view-width right, back to where onGlobalLayout parked it.
            drActivity.dismissKeyBoard();
            chatView.setMessageEditTextFocusable(false);
            drActivity.uiManager.translate(chatContainer, 300, view.getWidth(), 0, null);
        }
    };

    // --------------------------------------------------------------------------------------------------------

    private void goBack() {
        // Returns to picking addresses: nearby polling resumes, taxi polling stops and
        // requestingService clears. The service card is rebuilt and the request card reopens; if
        // the address view was active, the new card's address view re-runs didAppear.
        stopRippleAnimation();
        startMarkerTimer();
        stopTaxiMarkerTimer();

        requestingService = false;

        hideCancelServiceCardView(null);
        showServiceCardView();
        showRequestCardView();

        if (onAddressView)
            serviceCardView.getAddressView().didAppear(0);

        drActivity.uiManager.unlockScreen();
    }

    private TouchableWrapper.OnTouchListener onTouchListener = new TouchableWrapper.OnTouchListener() {
        @Override
        public void onDrag() {

        }

        @Override
        public void onTouchDown() {
            // A touch starts a fresh gesture: camera changes are recorded but do not geocode until
            // release.
            cameraChanged = false;
            touchReleased = false;
        }

        @Override
        public void onTouchUp() {
            // Geocodes once, at the final camera position, if the map moved during the touch.
            // Example: a drag that fires many camera changes results in a single lookup here.
            touchReleased = true;
            if (cameraChanged)
                updateAddress(map.getCameraPosition());
        }
    };

    private void startMarkerTimer() {
        if (markerTimer == null) {
            markerTimer = new Timer();
            // Runs on the Timer's own thread, first at once and then every 2 s. getNearbyTaxis
            // throttles to more than 5 s, so ticks at 0, 2, 4 and 6 s query at 0 and 6 s only.
            markerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("startMarkerTimer", "run");
                    getNearbyTaxis();
                }
            }, 0, 2000);
        }
    }

    private void stopMarkerTimer() {
        // The assigned-taxi marker is removed even when nearby polling was not running; the nearby
        // markers are cleared only when the timer existed.
        if (taxiMarker != null) {
            taxiMarker.remove();
            taxiMarker = null;
        }

        if (markerTimer != null) {
            markerTimer.cancel();
            markerTimer = null;
            mapMarkerManager.removeAllMarkers();
        }
    }

    private void getNearbyTaxis() {
        // Needs an origin marker. lastUpdateTime is set on the calling thread before the query is
        // posted, so the next tick is throttled even if this one fails.
        if (originMarker != null) {
            long currentTime = new Date().getTime();
            if (currentTime - lastUpdateTime > 5000) {
                lastUpdateTime = currentTime;
                drActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When the filter view is missing, the defaults mean no filtering:
                            // model 0, car and van allowed, ratings 0, and premium and plus off.
                            // Any exception, such as one from a missing service card, is caught
                            // and that tick is skipped.
                            mapMarkerManager.updateMarkers(drActivity, serviceType, originMarker.getPosition().latitude, originMarker.getPosition().longitude,
                                    serviceCardView.getTaxiFilterView() != null ? serviceCardView.getTaxiFilterView().getVehicleModel() : 0,
                                    serviceCardView.getTaxiFilterView() != null ? serviceCardView.getTaxiFilterView().getCar() : true,
                                    serviceCardView.getTaxiFilterView() != null ? serviceCardView.getTaxiFilterView().getVan() : true,
                                    serviceCardView.getTaxiFilterView() != null ? serviceCardView.getTaxiFilterView().getDriverRating() : 0,
                                    serviceCardView.getTaxiFilterView() != null ? serviceCardView.getTaxiFilterView().getVehicleRating() : 0,
                                    serviceCardView.getRenneRenServicesView() != null ? serviceCardView.getRenneRenServicesView().isPremium() : false,
                                    serviceCardView.getRenneRenServicesView() != null ? serviceCardView.getRenneRenServicesView().isPlus(): false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void startTaxiMarkerTimer() {
        if (taxiMarkerTimer == null) {
            taxiMarkerTimer = new Timer();
            // Runs on its own Timer thread, first at once and then every 5 s, until
            // stopTaxiMarkerTimer cancels it.
            taxiMarkerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e("startTaxiMarkerTimer", "run");
                    getTaxiLocation();
                }
            }, 0, 5000);
        }
    }

    private void stopTaxiMarkerTimer() {
        if (taxiMarkerTimer != null) {
            // Nulling the timer lets startTaxiMarkerTimer create a new one later.
            taxiMarkerTimer.cancel();
            taxiMarkerTimer = null;
        }
    }

    private void getTaxiLocation() {
        serviceManager.getTaxiLocation(new ServiceManager.GettingTaxiLocationDelegate() {
            @Override
            public void location(double latitude, double longitude) {
                // A zero coordinate from the server is ignored, so the marker stays where it was.
                if (latitude != 0 && longitude != 0) {
                    setTaxiMarkerPosition(new Coordinate(latitude, longitude));
                }
            }
        });
    }

    private void setTaxiMarkerPosition(Coordinate coordinate) {
        Location location = new Location("");
        location.setLatitude(coordinate.getLatitude());
        location.setLongitude(coordinate.getLongitude());
        // Callers pass non-zero coordinates, so addMarker returns a marker. Its icon shows the
        // on-board image once the service is STARTED and the car image before that.
        taxiMarker = addMarker(location, taxiMarker, serviceManager.getService().getStatus().equals(Service.Status.STARTED) ? R.drawable.puntero_a_bordo : R.drawable.punterocarro, false);
        // With a destination, the camera fits origin, taxi and destination even if the origin
        // marker is hidden. Without one, it fits origin and taxi while the origin is visible, and
        // otherwise centres on the taxi without geocoding.
        if (originMarker != null && destinationMarker != null && destinationMarker.getPosition().latitude != 0)
            adjustZoomTo(originMarker.getPosition(), taxiMarker.getPosition(), destinationMarker.getPosition());
        else if (originMarker != null && originMarker.isVisible())
            adjustZoomTo(originMarker.getPosition(), taxiMarker.getPosition());
        else
            addressViewDelegate.setCameraPosition(new Coordinate(taxiMarker.getPosition().latitude, taxiMarker.getPosition().longitude), true);
    }

    /**
     * Needs at least one point, since LatLngBounds.Builder.build throws on an empty builder. The
     * camera fits all points with 16 px padding.
     */
    public void adjustZoomTo(LatLng... coordinates) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng coordinate : coordinates) {
            boundsBuilder.include(coordinate);
        }

        LatLngBounds bounds = boundsBuilder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), 16);
        map.animateCamera(cameraUpdate);
    }

    @Override
    public boolean onBackPressed() {
        // Back goes first to the address editor, then closes an open chat, and otherwise leaves
        // through back, which hides the service card before showing HomeView.
        if (addressEditingView != null)
            addressEditingView.onBackPressed();
        else if (chatContainer != null && chatContainer.getX() == 0 && chatOperator != null) {
            chatOperator.close();
        } else
            back();
        return false;
    }

}
