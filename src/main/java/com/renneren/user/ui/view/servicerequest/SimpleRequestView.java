/*
 * Lets the user pick a pickup origin and send a simple service request. A pin image is overlaid at
 * the map's center. Whenever the camera settles, a hidden origin marker moves to the camera
 * target, that point is reverse-geocoded into the address field, and both are written into the
 * Service held by ServiceManager. The address field also offers place autocomplete and a favorite
 * star, and every text change decides whether the request button or an alert is shown. Dragging
 * the map or opening the drawer hides the address, options and menu panels until they are
 * restored. A completed request marks the service REQUESTED and switches to OnServiceView.
 */
package com.renneren.user.ui.view.servicerequest;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.PaymentItem;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.manager.LocationManager;
import com.renneren.ui.view.manager.Place;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SimpleRequestView extends DRView {

    //region Static Fields
    private static final int SERVICE_MAX_TIP = 30000;
    private static final int SERVICE_TIP_INCREMENT = 1000;
    //endregion

    //region Fields
    private boolean loaded;
    /**
     * Holds the Service being edited. viewDidUnload sets it to null, and updateAddress checks for
     * that so geocoding results that arrive after unload are dropped.
     */
    private ServiceManager serviceManager;
    private FavoritePlacesManager favoritePlacesManager;
    private MapManager mapManager;
    private MapMarkerManager mapMarkerManager;
    private LocationManager locationManager;
    /**
     * True while onMapMarkerDragging has hidden the panels, so onBackPressed knows to bring them
     * back before leaving.
     */
    private boolean fixingMarkerInMap;
    /**
     * Created only when MainActivity.payment is set and null otherwise, which is why the request
     * click checks it before reading a payment item.
     */
    private PaymentManager paymentManager;
    //endregion

    //region Views
    private View mapMarkerContainerView;
    /**
     * Pin drawn over the map's center. The real origin Marker stays invisible, so this image is
     * what marks the chosen point.
     */
    private ImageView mapMarkerImageView;
    private View paymentContainerView;
    private ViewGroup addressContainerView;
    private ViewGroup originAddressContainerView;
    private ViewGroup originAddressContainerInnerView;
    private AutoCompleteTextView originAddressEditText;
    private ImageView originAddressIconImageView;
    private ImageView originFavoriteImageView;
    private ProgressBar originAddressProgressBar;
    private View serviceOptionsOverlayView;
    private View serviceOptionsContainerView;
    private View visibleServiceOptionsContainerView;
    private Button openServiceOptionsButton;
    private View openServiceOptionsImageView;
    private TextView openServiceOptionsTextView;
    private View serviceRequestButtonContainerView;
    private Button serviceRequestButton;
    private View serviceRequestAlertContainerView;
    private TextView serviceRequestAlertTextView;
    private ImageView originAddressClearImageView;
    private View menuContainerView;
    private View menuButton;
    //endregion

    //region Status
    private LatLng currentMapCameraPosition;
    /**
     * Tracks whether the options sheet is expanded. viewDidLoad, the request click and
     * onBackPressed each collapse it by calling toggleServiceOptionsContainer when it is true.
     */
    private boolean serviceOptionsContainerOpen;
    /**
     * The service's origin address at construction time. It is written back into the field on the
     * first load, which also runs the text watcher.
     */
    private String ORIGIN_ADDRESS;
    /**
     * Set when GPS was off at first load, so that enabling the provider later runs initLocation
     * exactly once.
     */
    private boolean waitingForLocation;
    /**
     * Zoom used for every camera move to the origin: 16 by default, 1 while waiting for GPS, and
     * the user's own zoom after each settled camera move.
     */
    private float originZoom = 16f;
    /**
     * Starts true so the first camera change reported after construction is neither geocoded nor
     * allowed to overwrite originZoom. It is never set back to true.
     */
    private boolean ignoreCameraChange = true;
    //endregion

    //region Map Markers
    private Marker originMapMarker;
    //endregion

    //region Constructors
    public SimpleRequestView(final DRActivity drActivity, final ViewGroup parentView, final Service service, final List<Route> routes) {
        super(drActivity, parentView, R.layout.view_simple_request);
        // Fails before any manager is built, because initView reads the origin address from this
        // service straight away.
        if (service == null) throw new RuntimeException("service cannot be null");
        // Every service sent from this screen is flagged door-to-door before ServiceManager
        // receives it.
        service.setDoorToDoor(true);
        // Views and managers must exist before initEvents attaches listeners to them; init then
        // locks orientation and keyboard behaviour.
        initView(service);
        initEvents();

        init();

        setDrawerEnabled(true);

    }
    //endregion

    //region Inits
    private void initView(final Service service) {
        // Order matters: MapMarkerManager needs MapManager's map, and ServiceManager needs the
        // MapMarkerManager.
        mapManager = new MapManager(drActivity, this);
        mapManager.setMapManagerListener(mapManagerListener);
        mapMarkerManager = new MapMarkerManager(drActivity, mapManager.getMap());
        serviceManager = new ServiceManager(drActivity, service, null, mapMarkerManager);
        // Captured before any view exists, so later text-watcher writes cannot replace it before
        // viewDidLoad restores it.
        ORIGIN_ADDRESS = serviceManager.getService().getOriginAddress();
        locationManager = new LocationManager(drActivity);
        favoritePlacesManager = new FavoritePlacesManager(drActivity, mapManager);
        mapMarkerContainerView = findViewById(R.id.map_marker_container);
        mapMarkerImageView = (ImageView) findViewById(R.id.map_marker_image_view);
        paymentContainerView = findViewById(R.id.payment_container_view);
        // The options toggle button and the PaymentManager both depend on the same
        // MainActivity.payment flag.
        findViewById(R.id.open_service_options_button_container).setVisibility(!MainActivity.payment ? View.GONE : View.VISIBLE);


        if(MainActivity.payment) {
            paymentManager = new PaymentManager(drActivity, this, paymentContainerView, true);
            paymentManager.setPaymentListener(new PaymentManager.PaymentListener() {
                @Override
                public void onPaymentChanged(final PaymentItem paymentItem) {
                    // A different payment choice reruns the origin and address checks that decide
                    // whether the request button is shown.
                    checkServiceInfo();
                }
            });
        }else
            paymentContainerView.setVisibility(View.GONE);

        addressContainerView = (ViewGroup) findViewById(R.id.address_container);
        originAddressContainerView = (ViewGroup) findViewById(R.id.origin_address_container);
        originAddressContainerInnerView = (ViewGroup) findViewById(R.id.origin_address_container_inner);
        originAddressEditText = (AutoCompleteTextView) findViewById(R.id.origin_address_edit_text);
        originFavoriteImageView = (ImageView) findViewById(R.id.origin_favorite_button);
        originAddressIconImageView = (ImageView) findViewById(R.id.origin_address_icon_image_view);
        originAddressProgressBar = (ProgressBar) findViewById(R.id.origin_address_progress_bar);
        serviceOptionsOverlayView = findViewById(R.id.service_options_overlay);
        serviceOptionsContainerView = findViewById(R.id.service_options_container);
        visibleServiceOptionsContainerView = findViewById(R.id.visible_service_options_container);
        openServiceOptionsButton = (Button) findViewById(R.id.open_service_options_button);
        openServiceOptionsImageView = findViewById(R.id.open_service_options_image_view);
        openServiceOptionsTextView = (TextView) findViewById(R.id.open_service_options_text_view);
        serviceRequestButtonContainerView = findViewById(R.id.service_request_button_container);
        serviceRequestButton = (Button) findViewById(R.id.service_request_button);
        serviceRequestAlertContainerView = findViewById(R.id.service_request_alert_container);
        serviceRequestAlertTextView = (TextView) findViewById(R.id.service_request_alert_text_view);
        menuContainerView = findViewById(R.id.menu_button_container);
        menuButton = findViewById(R.id.menu_button);
        originAddressClearImageView = (ImageView) findViewById(R.id.origin_address_clear_button);

        originAddressEditText.setEnabled(true);
        mapMarkerImageView.setVisibility(View.INVISIBLE);
        serviceOptionsOverlayView.setVisibility(View.GONE);
        // A zero duration makes the 90-degree rotation instant, so the options arrow starts
        // already turned.
        openServiceOptionsImageView.animate().setDuration(0);
        openServiceOptionsImageView.animate().rotation(90.0f);
        openServiceOptionsImageView.animate().start();

    }

    private void initEvents() {
        menuButton.setOnClickListener(onClickListener);
        originAddressContainerView.setOnClickListener(onClickListener);
        originAddressEditText.setOnFocusChangeListener(onFocusChangeListener);
        // Autocomplete results and progress flow back through locationDelegate, which also gives
        // the adapter the last camera target.
        originGooglePlacesAutocompleteAdapter = new LocationManager.GooglePlacesAutocompleteAdapter(drActivity, originAddressEditText, locationDelegate);

        originAddressEditText.setOnClickListener(onClickListener);
        originAddressEditText.addTextChangedListener(addressTextWatcher);
        originFavoriteImageView.setOnClickListener(onClickListener);
        serviceOptionsOverlayView.setOnClickListener(onClickListener);
        openServiceOptionsButton.setOnClickListener(onClickListener);
        serviceRequestButton.setOnClickListener(onClickListener);
        originAddressClearImageView.setOnClickListener(onClickListener);

        originAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs findAddress, which re-sets the text so a new
                // autocomplete lookup starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findAddress();
                }
                // Returning false lets the text view's default IME handling run as well.
                return false;
            }
        });

        mapManager.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Only warns when GPS is off. Returning false keeps the map's default my-location
                // behaviour.
                if(!DRActivity.location.isProviderEnabled())
                    showGPSSettingsDialog();
                return false;
            }
        });

        mapManager.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Returning true consumes marker taps, so the map shows no info window and does
                // not move its camera.
                return true;
            }
        });
    }

    @Override
    protected void viewDidLoad() {
        // One-time setup. Later calls only restore panels, collapse options, reapply init and hide
        // the keyboard.
        if (!loaded) {
            super.viewDidLoad();
            // With GPS off, the camera is zoomed out to 1 and locationListener finishes setup once
            // the provider turns on.
            if(DRActivity.location != null && !DRActivity.location.isProviderEnabled()) {
                waitingForLocation = true;
                showGPSSettingsDialog();
                originZoom = 1f;
            }
            // Pads the map by the top address bar and the visible options strip, so its center
            // (and the pin container padded the same way) sits in the uncovered area.
            mapManager.getMap().setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());
            mapMarkerContainerView.setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());
            if(DRActivity.location != null) {
                // The listener must be registered before initLocation so a provider change during
                // setup is not missed.
                DRActivity.location.setLocationListener(locationListener);
                initLocation();
            }else
                activateAddressContainer(null);
            // Setting the text runs addressTextWatcher, which copies it into the service and runs
            // checkServiceInfo.
            originAddressEditText.setText(ORIGIN_ADDRESS);
            drActivity.uiManager.unlockScreen();
            loaded = true;
        }
        // Makes sure panels hidden by a drag or the drawer are visible again when the view
        // reappears.
        onMapMarkerDragging(false);
        if (serviceOptionsContainerOpen) toggleServiceOptionsContainer();
        init();
        drActivity.dismissKeyBoard();
    }

    private void initLocation(){
        final LatLng currentLocation = DRActivity.location.getCurrentLocation();
        // A missing fix, or one at latitude or longitude 0, counts as no location, and the address
        // container is activated at the current camera target instead.
        if(currentLocation != null && currentLocation.latitude != 0 && currentLocation.longitude != 0) {
            mapManager.setCameraPosition(currentLocation, originZoom, new Runnable() {
                @Override
                public void run() {
                    activateAddressContainer(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }else
            activateAddressContainer(null);
    }

    private void init(){
        // Portrait mode plus SOFT_INPUT_ADJUST_NOTHING keep the keyboard from resizing the layout,
        // so the map padding set in viewDidLoad stays valid.
        drActivity.setPortraitMode();
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    //endregion

    //region Destroy
    @Override
    public void viewDidUnload() {
        super.viewDidUnload();
        // Each manager is destroyed and nulled once, so a second unload skips it. Callbacks that
        // check serviceManager stop acting after this.
        if (serviceManager != null) {
            serviceManager.destroy();
            serviceManager = null;
        }
        if (favoritePlacesManager != null) {
            favoritePlacesManager.destroy();
            favoritePlacesManager = null;
        }
        if (mapManager != null) {
            mapManager.destroy();
            mapManager = null;
        }
        if (locationManager != null) {
            locationManager = null;
        }
    }
    //endregion

    //region Actions
    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        // An offset of 0 means the drawer is fully closed. This restores the panels the menu
        // button hid, unless the options sheet is open.
        if (slideOffset == 0.0f && !serviceOptionsContainerOpen) {
            onMapMarkerDragging(false);
        }
    }

    private void showGPSSettingsDialog(){
        drActivity.uiManager.showAlert("GPS desactivado", "El servicio de localizaci\u00f3n "+"est\u00e1 desactivado.", "Configuraci\u00f3n", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings. Cancel just closes the alert.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                drActivity.startActivity(intent);
            }
        }, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    private void onMapMarkerDragging(final boolean start) {
        // Once the service is REQUESTED or STARTED, the panels stay as they are and
        // fixingMarkerInMap is not changed.
        if (!Service.Status.REQUESTED.equals(serviceManager.getService().getStatus()) && !Service.Status.STARTED.equals(serviceManager.getService().getStatus())) {
            animateAddressContainerView(start);
            animateServiceOptionsView(start);
            animateMenuButton(start, start);
            fixingMarkerInMap = start;
        }
    }

    private void animateAddressContainerView(final boolean hide) {
        if (hide) {
            drActivity.uiManager.alpha(addressContainerView, 200, 0f, null);
            // Fades out in 200 ms and slides up by its own height, off the top edge. Showing
            // reverses both.
            drActivity.uiManager.translateY(addressContainerView, 300, -addressContainerView.getHeight(), null);
        } else {
            drActivity.uiManager.alpha(addressContainerView, 200, 1f, null);
            drActivity.uiManager.translateY(addressContainerView, 300, 0f, null);
        }
    }

    private void animateMenuButton(final boolean up, final boolean hide) {
        drActivity.uiManager.alpha(menuContainerView, 200, hide ? 0f : 1f, null);
        // Moves the menu horizontally by its width. Both flags receive the same value from
        // onMapMarkerDragging.
        drActivity.uiManager.translateX(menuContainerView, 300, up ? -menuContainerView.getWidth() : 0, null);
    }

    private void animateServiceOptionsView(final boolean hide) {
        if (hide) {
            drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 0f, null);
            // Hiding slides the whole options container down by its full height.
            drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight(), null);
        } else {
            drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 1f, null);
            // Showing returns to the collapsed position, where only the visible strip peeks out.
            // With a 400 px container and a 120 px strip, translationY is 280.
            drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight() - visibleServiceOptionsContainerView.getHeight(), null);
        }
    }

    private void toggleServiceOptionsContainer() {
        if (serviceOptionsContainerOpen) {
            serviceOptionsContainerOpen = false;
            openServiceOptionsTextView.setText("mostrar opciones");
            // The overlay is set to GONE only after its fade ends, so it stops catching taps once
            // it is invisible.
            drActivity.uiManager.alpha(serviceOptionsOverlayView, 200, 0f, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(final boolean success) {
                    serviceOptionsOverlayView.setVisibility(View.GONE);
                }
            });
            drActivity.uiManager.rotate(openServiceOptionsImageView, 300, 0, null);
            drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight() - visibleServiceOptionsContainerView.getHeight(), null);
        } else {
            serviceOptionsContainerOpen = true;
            openServiceOptionsTextView.setText("ocultar opciones");
            // The overlay must be VISIBLE before it fades in, because alpha alone cannot show a
            // GONE view.
            serviceOptionsOverlayView.setVisibility(View.VISIBLE);
            drActivity.uiManager.alpha(serviceOptionsOverlayView, 200, 1f, null);
            drActivity.uiManager.rotate(openServiceOptionsImageView, 300, 180, null);
            drActivity.uiManager.translateY(serviceOptionsContainerView, 300, 0, null);
        }
    }
    //endregion

    //region Events


    //region Listeners
    private MapManager.MapManagerListener mapManagerListener = new MapManager.MapManagerListener() {
        @Override
        public void onDraggingStart() {
            // A drag hides the panels so the whole map is free while the pin is placed.
            onMapMarkerDragging(true);
        }

        @Override
        public void onDragging() {
            // Closes autocomplete suggestions so they do not cover the map during the drag.
            originAddressEditText.dismissDropDown();

        }

        @Override
        public void onDraggingEnd(final boolean cameraChanged) {
            // With no camera change nothing else will restore the panels, so this does it here.
            // Otherwise onCameraPositionChanged restores them.
            if (!cameraChanged) {
                onMapMarkerDragging(false);
            }
        }

        @Override
        public void onCameraPositionChanged(CameraPosition cameraPosition) {
            // After a request, camera moves no longer change the origin.
            if (!Service.Status.REQUESTED.equals(serviceManager.getService().getStatus()) && !Service.Status.STARTED.equals(serviceManager.getService().getStatus())) {
                onMapMarkerDragging(false);
                if (ignoreCameraChange) {
                    ignoreCameraChange = false;
                } else {
                    // Keeps the user's zoom for later origin moves, then makes the new camera
                    // target the origin and geocodes it.
                    originZoom = cameraPosition.zoom;
                    onLocationChanged(cameraPosition);
                }
            }
        }
    };


    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
            // Returns to street-level zoom, replacing the zoom of 1 used while GPS was off.
            originZoom = 16f;
            // Only resumes setup that viewDidLoad deferred; a provider that turns on later does
            // not move the camera again.
            if(waitingForLocation) {
                waitingForLocation = false;
                initLocation();
            }
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    private LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate locationDelegate = new LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate() {
        @Override
        public LatLng getLocation() {
            // The last settled camera target, or null until onLocationChanged first runs.
            return currentMapCameraPosition;
        }

        @Override
        public void onItemSelected(final AutoCompleteTextView editText, final Place place) {
            // A null place means the user will set the point on the map, so the panels are hidden
            // and a hint toast appears.
            if (place == null) {
                drActivity.dismissKeyBoard();
                onMapMarkerDragging(true);
                Toast.makeText(drActivity, "Mueve el mapa hasta el punto deseado", Toast.LENGTH_LONG).show();
            } else {
                // The picked place becomes the service origin, as onLocationChanged does for the
                // camera.
                if (place.getLocation() != null) {
                    // The origin marker is kept hidden because the center pin stands for it.
                    mapManager.addMarker(place.getLocation(), originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
                    originMapMarker.setVisible(false);
                    serviceManager.getService().setOriginLatitude(place.getLocation().latitude);
                    serviceManager.getService().setOriginLongitude(place.getLocation().longitude);
                    mapManager.setCameraPosition(place.getLocation(), originZoom, null);
                    // Updates the star for whatever text the field holds after the selection.
                    checkForFavorite(editText.getText().toString());
                }
            }
        }

        @Override
        public void onProgressChanged(final boolean finding, final AutoCompleteTextView editTextView) {
            findingAddress(finding);
        }
    };

    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            switch (v.getId()) {
                case R.id.origin_address_edit_text:
                    // Focusing the field brings the container back to full size and re-centers the
                    // map on the origin marker.
                    if (hasFocus) activateAddressContainer(null);
                    break;
            }
        }
    };

    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                // Taps on the container or the field only reach the favorite button's handler when
                // that button was tapped.
                case R.id.origin_address_container:
                case R.id.origin_address_edit_text:
                case R.id.origin_favorite_button:
                    if (v.getId() == R.id.origin_favorite_button) {
                        onFavoriteButtonClick((ImageView) v);
                    }
                    break;
                case R.id.origin_address_clear_button:
                    // Clearing runs the text watcher, which empties the service's origin address
                    // and shows the empty-address alert.
                    originAddressEditText.setText("");
                    break;
                case R.id.menu_button:
                    drActivity.dismissKeyBoard();
                    // Panels are hidden while the drawer is open; onDrawerSlide brings them back
                    // once it closes.
                    openDrawer();
                    onMapMarkerDragging(true);
                    break;
                case R.id.service_options_overlay:
                case R.id.open_service_options_button:
                    drActivity.dismissKeyBoard();
                    toggleServiceOptionsContainer();
                    break;
                case R.id.service_request_button:
                    drActivity.dismissKeyBoard();
                    if (serviceOptionsContainerOpen) toggleServiceOptionsContainer();
                    // The screen stays locked while the request is in flight.
                    drActivity.uiManager.lockScreen(true);
                    // The payment id is attached only when payments are on and an item is
                    // selected.
                    if (paymentManager != null && paymentManager.getPaymentItem() != null) {
                        serviceManager.getService().setPaymentId(paymentManager.getPaymentItem().getId());
                    }
                    serviceManager.simpleRequest(new ApiCompletion.ServiceManagerSimpleCompletion() {

                        @Override
                        public void completion(int code) {
                            // A stored client, if there is one, is saved as LOOKING_FOR_TAXI.
                            Client client = Preferences.getObject(drActivity, Client.class, "client");
                            if(client != null) {
                                client.setStatus(Client.Status.LOOKING_FOR_TAXI);
                                Preferences.saveObject(drActivity, "client", client);
                            }
                            // REQUESTED makes onMapMarkerDragging and onCameraPositionChanged
                            // ignore later events on this view.
                            serviceManager.getService().setStatus(Service.Status.REQUESTED);
                            List<Route> routes = new ArrayList<>();
                            Route route = new Route();
                            route.setOriginLatitude(serviceManager.getService().getOriginLatitude());
                            route.setOriginLongitude(serviceManager.getService().getOriginLongitude());
                            routes.add(route);

                            // OnServiceView gets one route holding only the origin coordinates.
                            drActivity.showView(new OnServiceView(drActivity, DRActivity.view, serviceManager.getService(), routes, null, null, null), false, false, null);

                        }
                    });
                    break;
            }
        }
    };

    private TextWatcher addressTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Runs for typed text and for setText calls alike: geocoding results, clearing, and
            // the restored ORIGIN_ADDRESS.
            serviceManager.getService().setOriginAddress(originAddressEditText.getText().toString());
            originAddressClearImageView.setVisibility(originAddressEditText.getText() == null || originAddressEditText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            checkServiceInfo();
        }
    };

    //endregion

    //region Favorites
    private void onFavoriteButtonClick(final ImageView favoriteButtonImageView) {
        boolean isFavorite = false;
        try {
            // The tag holds the star state as a Boolean. A null tag makes the unboxing throw,
            // which is caught and treated as not favorite.
            isFavorite = (Boolean) favoriteButtonImageView.getTag();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (isFavorite) {
            favoritePlacesManager.removeFavorite(originAddressEditText.getText().toString());
            originFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
            originFavoriteImageView.setTag(false);
        } else {
            // Saves the map's current center with the typed address, and flips the tag to match
            // the icon.
            favoritePlacesManager.addFavorite(mapManager.getMap().getCameraPosition().target, originAddressEditText.getText().toString());
            originFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);
            originFavoriteImageView.setTag(true);
        }
    }
    //endregion

    //region Origin Address
    private LocationManager.GooglePlacesAutocompleteAdapter originGooglePlacesAutocompleteAdapter;

    private void activateAddressContainer(final Runnable completion) {
        // Brings the origin container back to full size and opacity; the same call is used at
        // first load and on focus.
        drActivity.uiManager.size(originAddressContainerView, 300, 1f, 1f, null);
        drActivity.uiManager.alpha(originAddressContainerView, 300, 1f, null);
        drActivity.uiManager.alpha(originAddressContainerInnerView, 300, 1f, null);
        final LatLng location;
        // Centers on the existing origin if there is one, otherwise on wherever the camera is now.
        if (originMapMarker != null) {
            location = originMapMarker.getPosition();
        } else {
            location = mapManager.getMap().getCameraPosition().target;
        }
        // With no marker yet, the pin plays its entrance animation first.
        setMapMarker(originMapMarker == null, location, R.drawable.punterousuario, new Runnable() {
            @Override
            public void run() {
                // The first activation creates the origin from the camera and geocodes it. Later
                // ones only keep the marker hidden behind the pin.
                if (originMapMarker == null) {
                    onLocationChanged(mapManager.getMap().getCameraPosition());
                } else {
                    originMapMarker.setVisible(false);
                }
                if (completion != null) completion.run();
            }
        });
        // Gaining focus here fires onFocusChangeListener, which calls this method once more; in
        // that second call the field is already focused.
        originAddressEditText.setFocusableInTouchMode(true);
        originAddressEditText.setFocusable(true);
        originAddressEditText.requestFocus();
    }


    /**
     * @param firstTime -> In case of the first map marker apparition, it slides and grows into place; otherwise, it is shown once the camera has moved.
     * @param completion -> An action to do once the animation is over
     */
    private void setMapMarker(final boolean firstTime, final LatLng location, final int resId, final Runnable completion) {
        // The pin stays hidden until the camera is in place, so it never appears over the wrong
        // point.
        mapMarkerImageView.setVisibility(View.INVISIBLE);
        mapMarkerImageView.setImageResource(resId);
        if (firstTime) {
            mapManager.setCameraPosition(location, originZoom, null);
            // Zero-duration steps place the pin one height lower and scale it to 0 at once; it
            // then rises and grows over 150 ms before completion runs.
            drActivity.uiManager.translateY(mapMarkerImageView, 0, mapMarkerImageView.getHeight(), null);
            drActivity.uiManager.size(mapMarkerImageView, 0, 0, 0, new UIManager.UIManagerAnimationDelegate() {
                @Override
                public void onAnimationFinished(final boolean success) {
                    mapMarkerImageView.setVisibility(View.VISIBLE);
                    drActivity.uiManager.translateY(mapMarkerImageView, 150, 0, null);
                    drActivity.uiManager.size(mapMarkerImageView, 150, 1, 1, new UIManager.UIManagerAnimationDelegate() {
                        @Override
                        public void onAnimationFinished(final boolean success) {
                            if (completion != null) completion.run();
                        }
                    });
                }
            });
        } else {
            // Later calls skip the animation and show the pin once the camera move finishes.
            mapManager.setCameraPosition(location, originZoom, new Runnable() {
                @Override
                public void run() {
                    mapMarkerImageView.setVisibility(View.VISIBLE);
                    if (completion != null) completion.run();
                }
            });
        }
    }

    private void onLocationChanged(final CameraPosition cameraPosition) {
        // Kept as the location the autocomplete adapter asks for.
        currentMapCameraPosition = cameraPosition.target;
        // Passes the current marker in and stores the one returned, so it is non-null from here
        // on.
        originMapMarker = mapManager.addMarker(cameraPosition.target, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
        updateAddress(cameraPosition.target, originAddressEditText);
        // Hidden because the center pin already shows this point.
        originMapMarker.setVisible(false);

        // The service's coordinates come from the marker's position, not the address text.
        serviceManager.getService().setOriginLatitude(originMapMarker.getPosition().latitude);
        serviceManager.getService().setOriginLongitude(originMapMarker.getPosition().longitude);
    }

    private void updateAddress(final LatLng location, final AutoCompleteTextView editText) {
        // The spinner shows only for the origin field, the only field passed in here.
        findingAddress(editText.getId() == R.id.origin_address_edit_text);
        locationManager.findAddress(location, new LocationManager.AddressCallback() {
            @Override
            public void addressFound(final String address) {
                // A null address, or a result arriving after unload, leaves the field unchanged
                // and the spinner still showing.
                if (address != null && serviceManager != null) {
                    editText.setText(address);
                    // Puts the cursor at the end, then hides the spinner and refreshes the star
                    // for the new address.
                    editText.setSelection(editText.getText().length());
                    findingAddress(false);
                    checkForFavorite(editText.getText().toString());
                }
            }
        });
    }

    private void findAddress() {
        originGooglePlacesAutocompleteAdapter.setEnabled(true);
        // Setting the same text again runs the text-change path, which starts a new autocomplete
        // filter and reruns the watcher.
        originAddressEditText.setText(originAddressEditText.getText());
        originAddressEditText.setSelection(originAddressEditText.getText().length());
    }

    private void findingAddress(final boolean finding) {
        originAddressIconImageView.setVisibility(finding ? View.GONE : View.VISIBLE);
        originAddressProgressBar.setVisibility(finding ? View.VISIBLE : View.GONE);
    }

    private void checkForFavorite(final String address) {
        final ImageView imageView = originFavoriteImageView;
        // Stores the result in the tag as well as the icon, because onFavoriteButtonClick reads
        // the tag.
        boolean isFavorite = favoritePlacesManager.checkForFavorite(address);
        imageView.setImageResource(isFavorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        imageView.setTag(isFavorite);
    }
    //endregion

    //region Service
    private void setServiceRequestButtonEnabled(final boolean enabled) {
        // Shows either the request button or the alert, never both.
        serviceRequestButtonContainerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        serviceRequestAlertContainerView.setVisibility(!enabled ? View.VISIBLE : View.GONE);
    }

    private void checkServiceInfo() {
        // The origin check comes first: before the first onLocationChanged there is no marker, so
        // the start-point alert wins even if the address is empty.
        if(originMapMarker == null || originMapMarker.getPosition() == null) {
            serviceRequestAlertTextView.setText("\u00a1Debes indicar el punto de inicio!");
            setServiceRequestButtonEnabled(false);
        } else if (originAddressEditText.getText().toString().isEmpty()) {
            serviceRequestAlertTextView.setText("\u00a1La direcci\u00f3n de inicio no debe estar vac\u00eda!");
            setServiceRequestButtonEnabled(false);
        }
        else
            setServiceRequestButtonEnabled(true);
    }
    //endregion
    //endregion

    //region Back Navigation
    @Override
    public boolean onBackPressed() {
        // Closes one layer per press: drawer, then options sheet, then hidden panels. It returns
        // true only when nothing was left to close.
        boolean out = false;
        if (drActivity.isDrawerOpen()) {
            closeDrawer();
        } else if (serviceOptionsContainerOpen) {
            toggleServiceOptionsContainer();
        } else if (fixingMarkerInMap) {
            onMapMarkerDragging(false);
        } else {
            out = true;
        }
        return out;
    }
    //endregion
}
