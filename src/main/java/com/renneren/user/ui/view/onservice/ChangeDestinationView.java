/*
 * Lets a rider choose a new destination for a service already under way. It builds a working
 * ServiceManager from the current service and routes, draws the existing legs, and appends one
 * extra leg from the last leg's end to the point the rider picks. The rider can pick that point by
 * dragging the map, tapping a marker, or choosing an autocomplete result. Each new point runs
 * calculateRoute, which drops the previously appended leg and asks RouteManager for a fresh one;
 * calculateRate then prices it and updateServiceInfo shows the previous, new and total figures.
 * Accept submits through the working copy, while back reopens OnServiceView with the original
 * manager.
 */
package com.renneren.user.ui.view.onservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.manager.LocationManager;
import com.renneren.ui.view.manager.Place;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.ui.view.manager.RouteManager;
import com.renneren.user.R;
import com.renneren.user.ui.view.servicerequest.FavoritePlacesManager;
import com.renneren.user.ui.view.servicerequest.MapManager;
import com.renneren.util.JSONSerializer;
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
import java.util.List;

/**
 * Holds two ServiceManagers: previousServiceManager is the caller's and is only read here, while
 * serviceManager is a working copy whose route list grows by at most one appended leg.
 */
public class ChangeDestinationView extends DRView {

    /**
     * Views
     */
    private ViewGroup addressContainerView;
    private ViewGroup destinationAddressContainerView;
    private ViewGroup destinationAddressContainerInnerView;
    private View mapMarkerContainerView;
    private View serviceOptionsContainerView, visibleServiceOptionsContainerView;
    private View previousServiceDetailsContainer, newServiceDetailsContainer;
    /**
     * Last camera target, or the destination of the last leg after updateService;
     * locationDelegate.getLocation hands it to the autocomplete adapter and it may still be null
     * before either has run.
     */
    private LatLng currentMapCameraPosition;

    private View showFullRouteButton;
    private View showFullRouteButtonContainerView;
    private View acceptButton;
    private View backButton;

    private ImageView showFullRouteImageView;
    private ImageView mapMarkerImageView;
    private ImageView destinationAddressClearImageView;
    private ImageView destinationFavoriteImageView;
    private ImageView destinationAddressIconImageView;
    private TextView servicePreviousCostTextView, servicePreviousDistanceTextView, servicePreviousDurationTextView;
    private TextView serviceNewCostTextView, serviceNewDistanceTextView, serviceNewDurationTextView;
    private TextView serviceTotalCostTextView, serviceTotalDistanceTextView, serviceTotalDurationTextView;

    private ProgressBar destinationAddressProgressBar;
    private ProgressBar serviceInfoProgressBar;
    private AutoCompleteTextView destinationAddressEditText;
    /**
     * Managers
     */
    private LocationManager locationManager;
    private MapManager mapManager;
    private LocationManager.GooglePlacesAutocompleteAdapter destinationGooglePlacesAutocompleteAdapter;
    /**
     * destinationMapMarker marks the end of the new leg but is kept hidden while the fixed pin
     * image sits at the map center; it is only shown in full-route mode.
     */
    private Marker destinationMapMarker, originMapMarker;
    private RouteManager routeManager;
    private FavoritePlacesManager favoritePlacesManager;
    /**
     * Working copy: calculateRoute appends and removes legs on its route list, and accept submits
     * through it.
     */
    private ServiceManager serviceManager;
    /**
     * Original manager, used for the route count in calculateRoute and, on back, to reopen the
     * unchanged service.
     */
    private ServiceManager previousServiceManager;
    /**
     * The service's existing rate, used for the previous figures and added to the new leg's rate
     * for the totals.
     */
    private Rate rate;
    /**
     * Constants and variables
     */
    private float destinationZoom = 16f;
    /**
     * While true, marker taps, back, accept and the drag overlay animations are all ignored.
     */
    private boolean showingFullRoute;
    /**
     * Starts true so the next camera change report is skipped once instead of being treated as a
     * newly picked destination; the marker-tap handler sets it again before moving the camera
     * itself.
     */
    private boolean ignoreCameraChange = true;

    /**
     * Create a new ChangeDestinationView instance
     *
     * @param drActivity
     * @param parentView
     */
    public ChangeDestinationView(DRActivity drActivity, ViewGroup parentView, ServiceManager serviceManager, List<Route> routes, Rate rate) {
        // Throws before any view or manager is set up if serviceManager is null.
        super(drActivity, parentView, R.layout.view_change_destination);
        if (serviceManager == null) {
            throw new RuntimeException("serviceManager cannot be null");
        }
        this.previousServiceManager = serviceManager;
        this.rate = rate;
        // Builds the working manager from a serialize-and-parse round trip of the service and the
        // route list instead of passing the caller's objects, while taxi and driver are passed as
        // they are.
        this.serviceManager = new ServiceManager(drActivity, JSONSerializer.toObject(serviceManager.getService().toString(), Service.class), JSONSerializer.toObject(JSONSerializer.toJSONString(routes), ArrayList.class), rate, serviceManager.getTaxi(), serviceManager.getDriver());
        // initView must come first, because it creates the managers and finds the views that
        // initEvents attaches listeners to; init then needs the previous-details text views it
        // found.
        initView();
        initEvents();
        init();
    }

    /**
     * Creates the managers, looks up every view, and wires the keyboard search action.
     */
    private void initView() {
        mapManager = new MapManager(drActivity, this);
        mapManager.setMapManagerListener(mapManagerListener);
        locationManager = new LocationManager(drActivity);
        favoritePlacesManager = new FavoritePlacesManager(drActivity, mapManager);
        // The RouteManager draws on mapManager's map, so mapManager must be created on the line
        // before.
        routeManager = new RouteManager(drActivity, mapManager.getMap());
        mapMarkerContainerView = findViewById(R.id.map_marker_container);
        mapMarkerImageView = (ImageView) findViewById(R.id.map_marker_image_view);
        addressContainerView = (ViewGroup) findViewById(R.id.address_container);
        destinationAddressContainerView = (ViewGroup) findViewById(R.id.destination_address_container);
        destinationAddressContainerInnerView = (ViewGroup) findViewById(R.id.destination_address_container_inner);
        destinationAddressEditText = (AutoCompleteTextView) findViewById(R.id.destination_address_edit_text);
        serviceOptionsContainerView = findViewById(R.id.service_options_container);
        destinationFavoriteImageView = (ImageView) findViewById(R.id.destination_favorite_button);
        destinationAddressIconImageView = (ImageView) findViewById(R.id.destination_address_icon_image_view);
        destinationAddressProgressBar = (ProgressBar) findViewById(R.id.destination_address_progress_bar);
        serviceInfoProgressBar = (ProgressBar) findViewById(R.id.service_info_progress_bar);
        visibleServiceOptionsContainerView = findViewById(R.id.visible_service_options_container);
        previousServiceDetailsContainer = findViewById(R.id.previous_service_details_container);
        newServiceDetailsContainer = findViewById(R.id.new_service_details_container);
        ((TextView) newServiceDetailsContainer.findViewById(R.id.title_text_view)).setText("Nuevo recorrido");
        // Both detail panels use the same child ids, so each lookup is scoped to its own container
        // rather than the whole view.
        servicePreviousCostTextView = (TextView) previousServiceDetailsContainer.findViewById(R.id.service_cost_text_view);
        servicePreviousDistanceTextView = (TextView) previousServiceDetailsContainer.findViewById(R.id.service_distance_text_view);
        servicePreviousDurationTextView = (TextView) previousServiceDetailsContainer.findViewById(R.id.service_duration_text_view);
        serviceNewCostTextView = (TextView) newServiceDetailsContainer.findViewById(R.id.service_cost_text_view);
        serviceNewDistanceTextView = (TextView) newServiceDetailsContainer.findViewById(R.id.service_distance_text_view);
        serviceNewDurationTextView = (TextView) newServiceDetailsContainer.findViewById(R.id.service_duration_text_view);
        serviceTotalCostTextView = (TextView) findViewById(R.id.service_total_cost_text_view);
        serviceTotalDistanceTextView = (TextView) findViewById(R.id.service_total_distance_text_view);
        serviceTotalDurationTextView = (TextView) findViewById(R.id.service_total_duration_text_view);
        showFullRouteButtonContainerView = findViewById(R.id.show_full_route_button_container);
        showFullRouteButton = findViewById(R.id.show_full_route_button);
        showFullRouteImageView = (ImageView) findViewById(R.id.show_full_route_image_view);
        destinationAddressClearImageView = (ImageView) findViewById(R.id.destination_address_clear_button);
        acceptButton = findViewById(R.id.accept_button);
        backButton = findViewById(R.id.back_button);
        destinationAddressEditText.setEnabled(true);
        destinationAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key re-runs the autocomplete query; returning false lets
                // the default editor-action handling continue.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findAddress();
                }
                return false;
            }
        });
    }

    /**
     * Attaches listeners. The single onClickListener switches on view id, so every clickable view
     * here shares it.
     */
    private void initEvents() {
        destinationAddressContainerView.setOnClickListener(onClickListener);
        // The adapter attaches itself to the destination field and reports selections and progress
        // back through locationDelegate.
        destinationGooglePlacesAutocompleteAdapter = new LocationManager.GooglePlacesAutocompleteAdapter(drActivity, destinationAddressEditText, locationDelegate);
        destinationAddressEditText.setOnClickListener(onClickListener);
        destinationAddressEditText.addTextChangedListener(addressTextWatcher);
        destinationFavoriteImageView.setOnClickListener(onClickListener);
        showFullRouteButton.setOnClickListener(onClickListener);
        acceptButton.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
        destinationAddressClearImageView.setOnClickListener(onClickListener);
        mapManager.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // With location off the dialog is offered; otherwise the overlays hide as during a
                // drag. Returning false lets the map still run its default move to the rider's
                // position, and the resulting camera change restores the overlays.
                if (!drActivity.location.isProviderEnabled()) {
                    showGPSSettingsDialog();
                } else {
                    onMapMarkerDragging(true);
                }
                return false;
            }
        });
        mapManager.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Any titled marker other than the destination marker becomes the new destination,
                // and its title is written into the address field. The stop markers added in
                // updateService have an empty title, so they also take this branch. The origin
                // marker's title is no address, so the service's origin address is written instead.
                if (!showingFullRoute && marker.getTitle() != null) {
                    // The handler moves the camera, fills the address and recalculates itself, so
                    // the camera change this causes is skipped once.
                    ignoreCameraChange = true;
                    if (marker.getTitle().equals("destinationMapMarker")) {
                        // Tapping the destination marker only recenters on it and leaves the route
                        // unchanged.
                        mapManager.setCameraPosition(marker.getPosition(), 16f, null);
                    } else {
                        String address = marker.getTitle().equals("originMapMarker") ? serviceManager.getService().getOriginAddress() : marker.getTitle();
                        mapManager.setCameraPosition(marker.getPosition(), 16f, null);
                        // Moves the single destination marker to the tapped marker's position, so
                        // the tapped stop becomes the end of the new leg.
                        destinationMapMarker = mapManager.addMarker(marker.getPosition(), destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
                        destinationAddressEditText.setText(address);
                        destinationAddressEditText.setSelection(destinationAddressEditText.getText().length());
                        checkForFavorite(address);
                        calculateRoute();
                    }
                }
                // Returning true consumes the tap, so the map does not run its own default marker
                // behaviour.
                return true;
            }
        });
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        // With location off the dialog is shown and the zoom falls back to 1, a far-out view,
        // until the provider is enabled.
        if (!drActivity.location.isProviderEnabled()) {
            showGPSSettingsDialog();
            destinationZoom = 1f;
        }
        // The map and the pin container get the same padding (the address bar's height on top, the
        // visible options strip's height below), so the pin image and the map's camera target
        // share one center.
        mapManager.getMap().setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());
        mapMarkerContainerView.setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());
        if (drActivity.location != null) {
            drActivity.location.setLocationListener(locationListener);
            LatLng currentLocation = drActivity.location.getCurrentLocation();
            // A latitude or longitude of exactly 0 is treated as no fix, so the camera is left
            // where it is.
            if (currentLocation != null && currentLocation.latitude != 0 && currentLocation.longitude != 0) {
                mapManager.setCameraPosition(currentLocation, destinationZoom, null);
            }
        }
        // Draws the existing legs and starts the first calculation of the new leg.
        updateService(serviceManager.getService(), serviceManager.getRoutes());
        drActivity.uiManager.unlockScreen();
    }

    private void init() {
        // Fills the previous-service panel from rate. Durations are stored in minutes, so for
        // example 25 is turned into 1500 seconds before formatting.
        servicePreviousCostTextView.setText("$" + NumberFormat.getInstance().format(rate.getCost()));
        servicePreviousDistanceTextView.setText(new DecimalFormat("#.##").format(rate.getDistance()) + " Km.");
        servicePreviousDurationTextView.setText(com.renneren.location.Route.getDurationString(rate.getDuration() * 60));
        drActivity.setPortraitMode();
        // Keeps the window from resizing or panning when the keyboard opens, so the map padding
        // and the pin position do not shift.
        drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    protected void viewDidUnload() {
        // Lets the base class unload first, then stops the working copy.
        super.viewDidUnload();
        // Leaving the screen ends the working copy's status poll: the screen shown next polls the
        // service itself.
        if (serviceManager != null) {
            serviceManager.destroy();
        }
    }

    @Override
    public void unload() {
        super.unload();
        if (serviceManager != null) {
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
        if (routeManager != null) {
            routeManager.destroy();
            routeManager = null;
        }
        if (locationManager != null) {
            locationManager = null;
        }
    }

    /**
     * Show settings dialog
     */
    private void showGPSSettingsDialog() {
        // The first button opens the system location settings screen; the second closes the dialog
        // and does nothing else.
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

    /**
     * Called when the map marker is dragging
     *
     * @param dragging
     */
    private void onMapMarkerDragging(boolean dragging) {
        // With true it hides the address bar, service options, back, accept and full-route button;
        // with false it brings them back. It does nothing in full-route mode, which handles the
        // overlays itself.
        if (!showingFullRoute) {
            animateAddressContainerView(dragging);
            animateServiceOptionsView(dragging);
            animateBackButton(dragging);
            animateAcceptButton(dragging);
            animateServiceOptionsView(dragging);
            animateShowFullRouteButton(false, dragging);
        }
    }

    /**
     * Animate address container
     *
     * @param hide
     */
    private void animateAddressContainerView(boolean hide) {
        // Hiding fades the bar out and slides it up by its own height so it leaves the top of the
        // screen; showing reverses both.
        if (hide) {
            drActivity.uiManager.alpha(addressContainerView, 200, 0f, null);
            drActivity.uiManager.translateY(addressContainerView, 300, -addressContainerView.getHeight(), null);
        } else {
            drActivity.uiManager.alpha(addressContainerView, 200, 1f, null);
            drActivity.uiManager.translateY(addressContainerView, 300, 0f, null);
        }
    }

    /**
     * Animate back button
     *
     * @param hide
     */
    private void animateBackButton(boolean hide) {
        // Only the alpha changes, so the button stays in the layout.
        drActivity.uiManager.alpha(backButton, 200, hide ? 0f : 1f, null);
    }

    /**
     * Animate accept button
     *
     * @param hide
     */
    private void animateAcceptButton(boolean hide) {
        drActivity.uiManager.alpha(acceptButton, 200, hide ? 0f : 1f, null);
    }

    /**
     * Animate show full route button
     *
     * @param showAll
     * @param hide
     */
    private void animateShowFullRouteButton(boolean showAll, boolean hide) {
        // With showAll the container rises by twice the address bar's height less 20: a 120 px bar
        // gives a translation of -220, otherwise it goes back to 0.
        drActivity.uiManager.alpha(showFullRouteButtonContainerView, 200, hide ? 0f : 1f, null);
        drActivity.uiManager.translateY(showFullRouteButtonContainerView, 300, (showAll ? -(addressContainerView.getHeight() * 2) + 20 : 0), null);
    }

    /**
     * Animate service options container
     *
     * @param hide
     */
    private void animateServiceOptionsView(boolean hide) {
        // Hiding slides the panel down by its full height. Showing slides it down by its height
        // minus the visible strip, so only that strip shows: a 400 px panel with a 150 px strip
        // sits at 250.
        if (hide) {
            drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 0f, null);
            drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight(), null);
        } else {
            drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 1f, null);
            drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight() - visibleServiceOptionsContainerView.getHeight(), null);
        }
    }

    /**
     * Find address
     */
    private void findAddress() {
        // Enables the adapter and sets the field's current text again, so the text-change path
        // runs once more with the adapter active; the cursor is then moved to the end.
        destinationGooglePlacesAutocompleteAdapter.setEnabled(true);
        destinationAddressEditText.setText(destinationAddressEditText.getText());
        destinationAddressEditText.setSelection(destinationAddressEditText.getText().length());
    }

    /**
     * Handle favorite button click
     *
     * @param favoriteButtonImageView
     */
    private void onFavoriteButtonClick(ImageView favoriteButtonImageView) {
        // The tag holds the Boolean written by checkForFavorite or by this method. If no tag is
        // set, unboxing the null throws, the exception is printed, and the place is treated as not
        // a favorite.
        boolean isFavorite = false;
        try {
            isFavorite = (Boolean) favoriteButtonImageView.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isFavorite) {
            //Remove favorite
            favoritePlacesManager.removeFavorite(destinationAddressEditText.getText().toString());
            destinationFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
            destinationFavoriteImageView.setTag(false);
        } else {
            //Add favorite
            favoritePlacesManager.addFavorite(mapManager.getMap().getCameraPosition().target, destinationAddressEditText.getText().toString());
            destinationFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);
            destinationFavoriteImageView.setTag(true);
        }
    }

    /**
     * Handle camera changes
     *
     * @param cameraPosition
     */
    private void onLocationChanged(CameraPosition cameraPosition) {
        currentMapCameraPosition = cameraPosition.target;
        destinationMapMarker = mapManager.addMarker(cameraPosition.target, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
        updateAddress(cameraPosition.target, destinationAddressEditText);
        destinationMapMarker.setVisible(false);
        calculateRoute();
    }

    /**
     * Update address
     */
    private void updateAddress(LatLng location, final AutoCompleteTextView editText) {
        findingAddress(true);
        locationManager.findAddress(location, new LocationManager.AddressCallback() {
            @Override
            public void addressFound(String address) {
                if (address != null) {
                    editText.setText(address);
                    editText.setSelection(editText.getText().length());
                    findingAddress(false);
                    // Sets the favorite star for the address that was just looked up.
                    checkForFavorite(editText.getText().toString());
                }
            }
        });
    }

    /**
     * Trigger adress loading animation
     */
    private void findingAddress(boolean finding) {
        // Swaps the address icon for the progress bar and back.
        destinationAddressIconImageView.setVisibility(finding ? View.GONE : View.VISIBLE);
        destinationAddressProgressBar.setVisibility(finding ? View.VISIBLE : View.GONE);
    }

    /**
     * Check is address is favorite or not
     *
     * @param address
     */
    private void checkForFavorite(String address) {
        boolean isFavorite;
        ImageView favoriteButton;
        // The star's image and tag are kept in step; onFavoriteButtonClick reads the tag to decide
        // whether to add or remove.
        isFavorite = favoritePlacesManager.checkForFavorite(address);
        favoriteButton = destinationFavoriteImageView;
        favoriteButton.setImageResource(isFavorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        favoriteButton.setTag(isFavorite);
    }

    /**
     * Calculate route
     */
    private void calculateRoute() {
        //Reset service rate instance
        this.serviceManager.setRate(null);
        //Remove the last route
        if (serviceManager.getRoutes().size() > previousServiceManager.getRoutes().size()) {
            this.serviceManager.getRoutes().remove(serviceManager.getRoutes().size() - 1);
        }
        //Update service info
        updateServiceInfo(true, null);
        //Get the last service route
        Route currentRoute = serviceManager.getRoutes().get(serviceManager.getRoutes().size() - 1);
        //Calculate the new route
        if (currentRoute != null && destinationMapMarker != null && destinationMapMarker.getPosition() != null) {
            serviceInfoProgressBar.setVisibility(View.VISIBLE);
            // The new leg starts at the last remaining leg's destination. Its color index is the
            // list size, which is also the index the new leg will have once appended.
            routeManager.calculateRoute(new LatLng(currentRoute.getDestinationLatitude(), currentRoute.getDestinationLongitude()), destinationMapMarker.getPosition(), true, true, getRouteColor(serviceManager.getRoutes().size()), new RouteManager.RouteCompletion() {
                @Override
                public void onRoutesGenerated(com.renneren.location.Route route) {
                    // If no route comes back, nothing is appended and the progress bar stays
                    // visible.
                    if (route != null) {
                        Route newRoute = new Route();
                        newRoute.setOriginAddress(route.getOriginAddress());
                        newRoute.setDestinationAddress(route.getDestinationAddress());
                        newRoute.setOriginLatitude(route.getOriginCoordinate().latitude);
                        newRoute.setOriginLongitude(route.getOriginCoordinate().longitude);
                        newRoute.setDestinationLatitude(route.getDestinationCoordinate().latitude);
                        newRoute.setDestinationLongitude(route.getDestinationCoordinate().longitude);
                        // Converts the routing result into the entity form: distance in
                        // kilometres, duration in minutes from seconds divided by 60, plus the
                        // steps.
                        newRoute.setDistance((float) route.getTotalDistanceInKilometers());
                        newRoute.setDuration(route.getTotalDurationInSeconds() / 60);
                        newRoute.setSteps(route.getSteps());
                        serviceManager.getRoutes().add(newRoute);
                        calculateRate(newRoute);
                    }
                }
            });
        }
    }

    /**
     * Get route color
     *
     * @param count
     */
    private int getRouteColor(int count) {
        // Alternates two colors by parity, so neighbouring legs differ. With 2 existing legs
        // (indices 0 and 1), the new leg at index 2 gets the same color as leg 0.
        return drActivity.getResources().getColor(count % 2 == 0 ? R.color.button_background_3 : R.color.button_background_2);
    }

    /**
     * Calculate new rate
     */
    private void calculateRate(Route newRoute) {
        // Stores a rate for the whole route list on the working manager, then prices the new leg
        // on its own for display; the progress bar is hidden whether or not the list was empty.
        if (serviceManager.getRoutes() != null && !serviceManager.getRoutes().isEmpty()) {
            Rate currentRate = RateManager.calculateRate(serviceManager.getRoutes(), DRActivity.getServerTime(), serviceManager.getTaxi().isPremium(), serviceManager.getService().isDoorToDoor());
            serviceManager.setRate(currentRate);
            Rate newServiceRate = RateManager.calculateRate(newRoute, DRActivity.getServerTime(), false, serviceManager.getTaxi().isPremium(), serviceManager.getService().isDoorToDoor());
            updateServiceInfo(false, newServiceRate);
        }
        serviceInfoProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Update service info
     */
    private void updateServiceInfo(boolean calculating, Rate newRate) {
        // Updates the accept button first, since both the placeholder branch and the result branch
        // depend on the marker and the field.
        checkServiceInfo();
        //New route info
        if (calculating) {
            serviceNewCostTextView.setText("...");
            serviceNewDistanceTextView.setText("...");
            serviceNewDurationTextView.setText("...");
            //Total info
            serviceTotalCostTextView.setText("...");
            serviceTotalDistanceTextView.setText("...");
            serviceTotalDurationTextView.setText("...");
        } else {
            //New route info
            serviceNewCostTextView.setText("$" + NumberFormat.getInstance().format(newRate.getCost()));
            serviceNewDistanceTextView.setText(new DecimalFormat("#.##").format(newRate.getDistance()) + " Km.");
            serviceNewDurationTextView.setText(com.renneren.location.Route.getDurationString(newRate.getDuration() * 60));
            //Total info
            serviceTotalCostTextView.setText("$" + NumberFormat.getInstance().format(rate.getCost() + newRate.getCost()));
            serviceTotalDistanceTextView.setText(new DecimalFormat("#.##").format(rate.getDistance() + newRate.getDistance()) + " Km.");
            serviceTotalDurationTextView.setText(com.renneren.location.Route.getDurationString((rate.getDuration() + newRate.getDuration()) * 60));
        }
    }

    /**
     * Show/hide accept button
     */
    private void checkServiceInfo() {
        // Accept is only visible when a destination marker with a position exists and the address
        // field is not empty.
        if (destinationMapMarker != null && destinationMapMarker.getPosition() != null) {
            acceptButton.setVisibility(destinationAddressEditText.getText().toString().isEmpty() == true ? View.INVISIBLE : View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Update service
     *
     * @param service
     * @param routes
     */
    public void updateService(Service service, List<Route> routes) {
        LatLng originPosition = null;
        LatLng destinationPosition = null;
        if (routes != null && !routes.isEmpty()) {
            originPosition = new LatLng(routes.get(0).getOriginLatitude(), routes.get(0).getOriginLongitude());
            destinationPosition = new LatLng(routes.get(routes.size() - 1).getDestinationLatitude(), routes.get(routes.size() - 1).getDestinationLongitude());
        }
        for (int i = 0; i < routes.size(); i++) {
            final Route route = routes.get(i);
            final int index = i;
            mapManager.addMarker(new LatLng(route.getDestinationLatitude(), route.getDestinationLongitude()), null, "", 0, false);
            // This local RouteManager is the location package's generator, not the field of the
            // same name; each leg gets its own.
            com.renneren.location.RouteManager routeManager = new com.renneren.location.RouteManager(new LatLng(route.getOriginLatitude(), route.getOriginLongitude()), new LatLng(route.getDestinationLatitude(), route.getDestinationLongitude()), null);
            routeManager.generateRoutes(new com.renneren.location.RouteManager.RouteCallBack() {
                @Override
                public void onRoutesGenerated(String status, boolean success, List<com.renneren.location.Route> routes, com.renneren.location.RouteManager.RouteCompletion completion) {
                    if (routes != null && !routes.isEmpty()) {
                        // Only the first route returned for each leg is drawn, 12 wide. Polylines
                        // appear when each request completes, so their order may vary.
                        routes.get(0).generatePolyLine(mapManager.getMap(), getRouteColor(index), 12);
                    }
                }
            }, false, null);
        }
        if (originPosition != null) {
            originMapMarker = mapManager.addMarker(originPosition, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
        }
        if (destinationPosition != null) {
            destinationMapMarker = mapManager.addMarker(destinationPosition, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
            destinationMapMarker.setVisible(false);
            // Also gives the autocomplete delegate a location before the camera has moved.
            currentMapCameraPosition = destinationMapMarker.getPosition();
        }
        calculateRoute();
    }

    /**
     * Google places autocomplete adapter delegate
     */
    private LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate locationDelegate = new LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate() {
        // Reports the map location to the autocomplete adapter and applies the places it returns.
        @Override
        public LatLng getLocation() {
            return currentMapCameraPosition;
        }

        @Override
        public void onItemSelected(AutoCompleteTextView editTextView, Place place) {
            // A null place means the rider should pick the point on the map: the keyboard closes,
            // the overlays hide, and a toast asks them to move the map to the destination.
            if (place == null) {
                drActivity.dismissKeyBoard();
                onMapMarkerDragging(true);
                Toast.makeText(drActivity, "Mueve el mapa hasta el punto de destino", Toast.LENGTH_LONG).show();
            } else {
                switch (editTextView.getId()) {
                    case R.id.destination_address_edit_text:
                    case R.id.origin_address_edit_text:
                        // A place without coordinates is ignored. Otherwise the marker moves there
                        // and stays hidden, the camera follows at destinationZoom, and the leg is
                        // recomputed.
                        if (place.getLocation() != null) {
                            mapManager.addMarker(place.getLocation(), destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
                            destinationMapMarker.setVisible(false);
                            mapManager.setCameraPosition(place.getLocation(), destinationZoom, null);
                            checkForFavorite(editTextView.getText().toString());
                            calculateRoute();
                        }
                        break;
                }
            }
        }

        @Override
        public void onProgressChanged(boolean animating, AutoCompleteTextView editTextView) {
            // Shows the spinner in place of the address icon while the adapter is working.
            findingAddress(animating);
        }
    };

    /**
     * onClickListener
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        // One handler for every clickable view, switching on its id.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button:
                    if (!showingFullRoute) {
                        onBackPressed();
                    }
                    break;
                case R.id.accept_button:
                    if (!showingFullRoute) {
                        serviceManager.changeDestination(new ApiCompletion.ServiceManagerServiceChangeDestination() {
                            @Override
                            public void completion(int result, int serviceId) {
                                switch (result) {
                                    case ServiceApiManager.SERVICE_DESTINATION_CHANGED_SUCCESS:
                                        // On success the working service takes the id returned by
                                        // the server and OnServiceView opens with the new service
                                        // and routes, but with the original rate, taxi and driver.
                                        // Any other result shows a connection error and stays on
                                        // this screen.
                                        serviceManager.getService().setId(serviceId);
                                        drActivity.showView(new OnServiceView(drActivity, drActivity.view, serviceManager.getService(), serviceManager.getRoutes(), previousServiceManager.getRate(), previousServiceManager.getTaxi(), previousServiceManager.getDriver()), false, true, null);
                                        break;
                                    default:
                                        drActivity.uiManager.showAlert("Error", "No ha sido posible procesar tu solicitud.\n\nAsegúrate de que tienes una conexión estable a internet e inténtalo nuevamente.");
                                        break;
                                }
                            }
                        });
                    }
                    break;
                case R.id.destination_address_clear_button:
                    // The text watcher then hides the clear button and the accept button.
                    destinationAddressEditText.setText("");
                    break;
                case R.id.destination_favorite_button:
                    onFavoriteButtonClick((ImageView) v);
                    break;
                case R.id.show_full_route_button:
                    if (!showingFullRoute) {
                        // Entering full-route mode shows the real destination marker and hides the
                        // pin image, since the camera will no longer be centered on the
                        // destination. The overlays go away and the route button moves up.
                        showingFullRoute = true;
                        destinationMapMarker.setVisible(true);
                        showFullRouteImageView.setImageResource(android.R.drawable.ic_delete);
                        showFullRouteImageView.getDrawable().setColorFilter(drActivity.getResources().getColor(R.color.button_background_4), PorterDuff.Mode.SRC_ATOP);
                        mapMarkerImageView.setVisibility(View.INVISIBLE);
                        animateAddressContainerView(true);
                        animateServiceOptionsView(true);
                        animateBackButton(true);
                        animateAcceptButton(true);
                        animateShowFullRouteButton(true, false);
                        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        // The bounds take every leg's origin plus the destination marker, so the
                        // whole trip fits with 16 px padding within the pin container's size.
                        for (Route route : serviceManager.getRoutes()) {
                            boundsBuilder.include(new LatLng(route.getOriginLatitude(), route.getOriginLongitude()));
                        }
                        boundsBuilder.include(destinationMapMarker.getPosition());
                        final LatLngBounds bounds = boundsBuilder.build();
                        try {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapMarkerContainerView.getWidth(), mapMarkerContainerView.getHeight(), 16);
                            mapManager.getMap().animateCamera(cameraUpdate, 300, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showingFullRoute = false;
                        showFullRouteImageView.setImageResource(R.drawable.rutas);
                        animateAddressContainerView(false);
                        animateServiceOptionsView(false);
                        animateBackButton(false);
                        animateAcceptButton(false);
                        animateShowFullRouteButton(false, false);
                        // Leaving the mode recenters on the destination. Only when that camera
                        // move ends is the marker hidden again and the pin image restored, so the
                        // two never show together.
                        mapManager.setCameraPosition(destinationMapMarker.getPosition(), destinationZoom, new Runnable() {
                            @Override
                            public void run() {
                                destinationMapMarker.setVisible(false);
                                mapMarkerImageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Address text watcher
     */
    private TextWatcher addressTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, typed or geocoded, becomes the working service's destination address, so
            // that service always carries the field's current text.
            serviceManager.getService().setDestinationAddress(destinationAddressEditText.getText().toString());
            // The clear button is hidden when the field is null or empty.
            destinationAddressClearImageView.setVisibility(destinationAddressEditText.getText() == null || destinationAddressEditText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            checkServiceInfo();
        }
    };

    /**
     * Location listener
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            destinationZoom = 16f;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Map Manager Delegate
     */
    private MapManager.MapManagerListener mapManagerListener = new MapManager.MapManagerListener() {
        @Override
        public void onDraggingStart() {
            // Starting a drag hides the overlays, and the autocomplete dropdown is closed while
            // the map moves.
            onMapMarkerDragging(true);
        }

        @Override
        public void onDragging() {
            destinationAddressEditText.dismissDropDown();
        }

        @Override
        public void onDraggingEnd(boolean cameraChanged) {
            // If the drag ended without moving the camera the overlays come back here; otherwise
            // onCameraPositionChanged brings them back.
            if (!cameraChanged) {
                onMapMarkerDragging(false);
            }
        }

        @Override
        public void onCameraPositionChanged(CameraPosition cameraPosition) {
            // The overlays always return. The ignore flag is consumed once; after that, outside
            // full-route mode, the rider's zoom is kept and the new center becomes the
            // destination. A camera move in full-route mode therefore never recalculates.
            onMapMarkerDragging(false);
            if (ignoreCameraChange) {
                ignoreCameraChange = false;
            } else {
                if (!showingFullRoute) {
                    destinationZoom = cameraPosition.zoom;
                    ChangeDestinationView.this.onLocationChanged(cameraPosition);
                }
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        // Locks the screen and reopens OnServiceView with the original manager's service, routes,
        // rate, taxi and driver, so the working copy and its appended leg are dropped. Returns
        // false.
        drActivity.uiManager.lockScreen(true);
        drActivity.showView(new OnServiceView(drActivity, drActivity.view, previousServiceManager.getService(), previousServiceManager.getRoutes(), previousServiceManager.getRate(), previousServiceManager.getTaxi(), previousServiceManager.getDriver()), false, true, null);
        return false;
    }
}
