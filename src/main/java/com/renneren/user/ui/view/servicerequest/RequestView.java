/*
 * Runs the screen where a user picks a trip's origin and destination on a map, sees the route and
 * price, and sends the request. The map is moved under a fixed centre pin. Each settled camera
 * position goes through mapManagerListener and onLocationChanged, which moves the active marker,
 * reverse-geocodes the address into its field and stores the coordinates in the Service. Then
 * calculateRoute, the RouteManager callback, calculateRate and updateServiceInfo run in turn, and
 * checkServiceInfo decides whether the request button is shown. The flag isOriginActivated chooses
 * which endpoint the pin edits, and showingFullRoute freezes that editing while both markers are
 * framed. The Service held by serviceManager collects addresses, coordinates, tip, hours and
 * service types until the request is sent.
 */
package com.renneren.user.ui.view.servicerequest;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.PaymentItem;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.manager.LocationManager;
import com.renneren.ui.view.manager.Place;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.ui.view.manager.RouteManager;
import com.renneren.user.MainActivity;
import com.renneren.user.R;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.util.BasicRate;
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
 * Inflated from R.layout.view_request. The listener fields below are built by field initializers,
 * which run before the constructor body, so initEvents can attach them.
 */
public class RequestView extends DRView
{
	private MapManager mapManager;
	/**
	 * Marker for the chosen origin. It is null until first placed and is hidden while the origin
	 * is the active field, because the centre pin image takes its place on screen.
	 */
	private Marker originMapMarker;
	/**
	 * Marker for the chosen destination. Like the origin marker, it is null until first placed and
	 * hidden while its field is active.
	 */
	private Marker destinationMapMarker;
	private MapMarkerManager mapMarkerManager;
	private ServiceManager serviceManager;
	/**
	 * Snapshot of the Service addresses taken in initView. The first viewDidLoad writes them back
	 * into the fields after the route setup, because addressTextWatcher copies every later field
	 * change into the Service.
	 */
	private String ORIGIN_ADDRESS, DESTINATION_ADDRESS;
	private LocationManager locationManager;
	/**
	 * One autocomplete adapter per field, both sharing locationDelegate. findAddress enables the
	 * adapter of the field whose search key was pressed.
	 */
	private LocationManager.GooglePlacesAutocompleteAdapter originGooglePlacesAutocompleteAdapter;
	private LocationManager.GooglePlacesAutocompleteAdapter destinationGooglePlacesAutocompleteAdapter;
	private PaymentManager paymentManager;
	private FavoritePlacesManager favoritePlacesManager;
	private RouteManager routeManager;

	private View mapMarkerContainerView;
	private ImageView mapMarkerImageView;

	private View paymentContainerView;
	private ViewGroup addressContainerView;
	private ViewGroup originAddressContainerView;
	private ViewGroup destinationAddressContainerView;
	private ViewGroup originAddressContainerInnerView;
	private ViewGroup destinationAddressContainerInnerView;
	private AutoCompleteTextView originAddressEditText;
	private AutoCompleteTextView destinationAddressEditText;
	private ImageView originFavoriteImageView;
	private ImageView destinationFavoriteImageView;
	private ImageView originAddressIconImageView;
	private ImageView destinationAddressIconImageView;
	private ProgressBar originAddressProgressBar;
	private ProgressBar destinationAddressProgressBar;
	private View serviceOptionsOverlayView;
	private View serviceOptionsContainerView;
	private View visibleServiceOptionsContainerView;
	private Button openServiceOptionsButton;
	private View openServiceOptionsImageView;
	private TextView openServiceOptionsTextView;
	private ProgressBar serviceInfoProgressBar;
	private TextView serviceNormalCostTextView;
	private TextView servicePremiumCostTextView;
	private TextView serviceDistanceTextView;
	private TextView serviceDurationTextView;
	
	
	private SwitchCompat serviceNormalSwitch;
	private SwitchCompat servicePremiumSwitch;
	private SwitchCompat servicePlusSwitch;
	private SwitchCompat servicePerHoursSwitch;
	private ImageView serviceTypeHelpImageView;
	private Button serviceTipMinusButton;
	private Button serviceTipPlusButton;
	private Button servicePerHoursMinusButton;
	private Button servicePerHoursPlusButton;
	private View serviceRequestButtonContainerView;
	private Button serviceRequestButton;
	private View serviceRequestAlertContainerView;
	private TextView serviceRequestAlertTextView;
	
	private View servicePerHoursContainerView;
	private TextView serviceTipTextView;
	private TextView servicePerHoursTextView;
	private View serviceNormalCostContainerView;
	private View servicePremiumCostContainerView;

	private View showFullRouteButtonContainerView;
	private View showFullRouteButton;
	private ImageView showFullRouteImageView;
	
	private View menuContainerView;
	private View menuButton;
	
	private ImageView originAddressClearImageView;
	private ImageView destinationAddressClearImageView;

	/**
	 * True while the options panel is expanded. toggleServiceOptionsContainer flips it, and both
	 * onBackPressed and the request button collapse the panel first.
	 */
	private boolean serviceOptionsContainerOpen;
	/**
	 * True while the camera frames both markers. In this mode the centre pin is hidden, camera
	 * changes are not turned into new positions, and onMapMarkerDragging does nothing.
	 */
	private boolean showingFullRoute;
	/**
	 * Which endpoint the centre pin edits: true for origin, false for destination. Only
	 * activateAddressContainer changes it.
	 */
	private boolean isOriginActivated = true;
	/**
	 * Zoom remembered for each field so that switching fields restores it. It is set to 1 when the
	 * first load finds location disabled, and back to 16 when a provider is enabled.
	 */
	private float originZoom = 16;
	private float destinationZoom = 16;
	/**
	 * While true, the next camera change is consumed without moving a marker. It starts true, so
	 * the first change reported after creation is skipped, and marker taps set it again.
	 */
	private boolean ignoreCameraChange = true;

	/**
	 * Set when the first load finds the provider disabled. onProviderEnabled clears it and reruns
	 * initLocation once.
	 */
	private boolean waitingForLocation;
	/**
	 * Guards the one-time part of viewDidLoad.
	 */
	private boolean loaded;

	/**
	 * Mirrors the last start flag applied by onMapMarkerDragging. onBackPressed uses it to bring
	 * the hidden controls back.
	 */
	private boolean fixingMarkerInMap;

	/**
	 * Last camera target turned into an endpoint, handed to both autocomplete adapters through
	 * locationDelegate.getLocation. It is null until onLocationChanged first runs.
	 */
	private LatLng currentMapCameraPosition;

	/**
	 * One-shot flag set when a suggested place is picked. The next calculateRoute that finds both
	 * markers switches to full-route view, and calculateRoute clears the flag at its end whichever
	 * branch ran.
	 */
	private boolean showFullRoute;

	/**
	 * Tip steps of 1000 up to a maximum of 30000. For example, from 29000 one plus gives 30000,
	 * and a further plus is refused because 30000 is not below the maximum.
	 */
	private final static int SERVICE_TIP_INCREMENT = 1000;
	private final static int SERVICE_MAX_TIP = 30000;

	/**
	 * MapManager callbacks. They hide the overlay controls while the map is dragged and turn a
	 * settled camera position into the new position of the active endpoint.
	 */
	private MapManager.MapManagerListener mapManagerListener = new MapManager.MapManagerListener()
	{
		@Override
		public void onDraggingStart()
		{
			onMapMarkerDragging(true);
		}

		// Any open suggestion list of either field is closed while the map is moving.
		@Override
		public void onDragging()
		{
			originAddressEditText.dismissDropDown();
			destinationAddressEditText.dismissDropDown();
		}

		@Override
		public void onDraggingEnd(boolean cameraChanged)
		{
			// When the camera did move, onCameraPositionChanged restores the controls. This branch
			// covers a drag that left the camera where it was.
			if(!cameraChanged)
			{
				onMapMarkerDragging(false);
			}
		}

		@Override
		public void onCameraPositionChanged(CameraPosition cameraPosition)
		{
			// Once the Service is REQUESTED or STARTED, camera moves no longer edit the trip or
			// the controls.
			if(!Service.Status.REQUESTED.equals(serviceManager.getService().getStatus()) && !Service.Status.STARTED.equals(serviceManager.getService().getStatus()))
			{
				onMapMarkerDragging(false);
				// Consumes the single skip set at construction or by a marker tap. Later changes
				// are processed.
				if(ignoreCameraChange)
				{
					ignoreCameraChange = false;
				}
				else if(!showingFullRoute)
				{
					// The zoom is saved for the active field so that activateAddressContainer and
					// setMapMarker can restore it later.
					if(isOriginActivated)
					{
						originZoom = cameraPosition.zoom;
					}
					else
					{
						destinationZoom = cameraPosition.zoom;
					}
					onLocationChanged(cameraPosition);
				}
			}
		}
	};

	/**
	 * Only the enabling of a provider is acted on. The other callbacks are empty.
	 */
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle)
		{
		}

		@Override
		public void onProviderEnabled(String s)
		{
			// Restores the normal zoom that the first load lowered to 1. If that load was waiting
			// for location, it then retries centring on the user.
			originZoom = 16;
			destinationZoom = 16;
			if(waitingForLocation)
			{
				waitingForLocation = false;
				initLocation();
			}
		}

		@Override
		public void onProviderDisabled(String s)
		{
		}
	};

	/**
	 * Bridge between the autocomplete adapters and this view: it supplies the current map point
	 * and receives picked places and progress changes.
	 */
	private LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate locationDelegate = new LocationManager.GooglePlacesAutocompleteAdapter.GooglePlacesAdapterDelegate()
	{
		@Override
		public LatLng getLocation()
		{
			return currentMapCameraPosition;
		}

		@Override
		public void onItemSelected(final AutoCompleteTextView editText, Place place)
		{
			// A null place means no located suggestion was chosen. The keyboard and controls are
			// hidden, and a toast asks the user to move the map to the point instead.
			if(place == null)
			{
				drActivity.dismissKeyBoard();
				onMapMarkerDragging(true);
				Toast.makeText(drActivity, "Mueve el mapa hasta el punto deseado", Toast.LENGTH_LONG).show();
			}
			else
			{
				switch(editText.getId())
				{
					case R.id.origin_address_edit_text:
						// Suggestions without coordinates are ignored.
						if(place.getLocation() != null)
						{
							// The marker is placed at the place, the camera follows at this
							// field's zoom, and the star is synced to the field text.
							// showFullRoute makes the following calculateRoute open full-route
							// view if both markers exist.
							showFullRoute = true;
							mapManager.addMarker(place.getLocation(), originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
							originMapMarker.setVisible(false);
							mapManager.setCameraPosition(place.getLocation(), originZoom, null);
							checkForFavorite(true, editText.getText().toString());
							calculateRoute();
						}
						break;
					case R.id.destination_address_edit_text:
						// Same steps as for the origin, using the destination marker, icon, zoom
						// and star.
						if(place.getLocation() != null)
						{
							showFullRoute = true;
							mapManager.addMarker(place.getLocation(), destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
							destinationMapMarker.setVisible(false);
							mapManager.setCameraPosition(place.getLocation(), destinationZoom, null);
							checkForFavorite(false, editText.getText().toString());
							calculateRoute();
						}
						break;
				}
			}
		}

		@Override
		public void onProgressChanged(boolean visible, final AutoCompleteTextView editTextView)
		{
			// Shows the spinner in place of the icon for the field whose adapter is working. The
			// field is identified by comparing it with originAddressEditText.
			findingAddress(visible, editTextView.equals(originAddressEditText));
		}
	};

	/**
	 * Focusing a field makes it the active one. Each check skips the work when that field is
	 * already active.
	 */
	private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			switch(view.getId())
			{
				case R.id.origin_address_edit_text:
					if(hasFocus && !isOriginActivated)
					{
						activateAddressContainer(true, null);
					}
					break;
				case R.id.destination_address_edit_text:
					if(hasFocus && isOriginActivated)
					{
						activateAddressContainer(false, null);
					}
					break;
			}
		}
	};

	/**
	 * Single click handler for every button and field, dispatched by view id. calculateRoute and
	 * onBackPressed also call it directly with showFullRouteButton to toggle full-route view.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch(view.getId())
			{
				case R.id.origin_address_container:
				case R.id.origin_address_edit_text:
				case R.id.origin_favorite_button:
					// A tap on an inactive field, its container or its star first activates that
					// field. The star toggles the favorite only when its field is already active.
					if(!isOriginActivated)
					{
						activateAddressContainer(true, null);
					}
					else if(view.getId() == R.id.origin_favorite_button)
					{
						onFavoriteButtonClick((ImageView) view, true);
					}
					break;
				case R.id.destination_address_container:
				case R.id.destination_address_edit_text:
				case R.id.destination_favorite_button:
					if(isOriginActivated)
					{
						activateAddressContainer(false, null);
					}
					else if(view.getId() == R.id.destination_favorite_button)
					{
						onFavoriteButtonClick((ImageView) view, false);
					}
					break;
				// Clearing the text runs addressTextWatcher, which hides the clear button, empties
				// the Service address and rechecks the request conditions.
				case R.id.origin_address_clear_button:
					originAddressEditText.setText("");
					break;
				case R.id.destination_address_clear_button:
					destinationAddressEditText.setText("");
					break;
				case R.id.show_full_route_button:
					drActivity.dismissKeyBoard();
					// Entering full-route view: the active marker is shown because the pin image
					// is hidden, and the address bar, this button and the menu slide away. The
					// camera then frames both markers with 16 px padding inside the size of the
					// map container.
					if(!showingFullRoute)
					{
						showingFullRoute = true;
						if(isOriginActivated)
						{
							originMapMarker.setVisible(true);
						}
						else
						{
							destinationMapMarker.setVisible(true);
						}
						showFullRouteImageView.setImageResource(R.drawable.back_arrow);
						mapMarkerImageView.setVisibility(View.INVISIBLE);
						animateAddressContainerView(true);
						animateShowFullRouteButton(true, false, false);
						animateMenuButton(true, true);
						// Both marker positions are read here. calculateRoute calls this branch
						// under a test that both markers exist, and updateServiceInfo shows the
						// button under the same test.
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						boundsBuilder.include(originMapMarker.getPosition());
						boundsBuilder.include(destinationMapMarker.getPosition());
						LatLngBounds bounds = boundsBuilder.build();
						// Any exception from building or animating the camera update is printed,
						// and the camera stays where it is.
						try
						{
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapMarkerContainerView.getWidth(), mapMarkerContainerView.getHeight(), 16);
							mapManager.getMap().animateCamera(cameraUpdate, 300, null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						showingFullRoute = false;
						showFullRouteImageView.setImageResource(R.drawable.rutas);
						animateAddressContainerView(false);
						animateShowFullRouteButton(false, false, false);
						animateMenuButton(false, false);
						activateAddressContainer(isOriginActivated, null);
					}
					break;
				case R.id.menu_button:
					// Opening the drawer also hides the overlay controls. onDrawerSlide brings
					// them back when the drawer is fully closed and the options panel is shut.
					drActivity.dismissKeyBoard();
					openDrawer();
					onMapMarkerDragging(true);
					break;
				case R.id.service_options_overlay:
				case R.id.open_service_options_button:
					drActivity.dismissKeyBoard();
					toggleServiceOptionsContainer();
					break;
				// The panel is collapsed and the screen locked. If there is a payment manager with
				// a selection, its id is copied into the Service, and then the request is sent.
				case R.id.service_request_button:
					drActivity.dismissKeyBoard();
					if(serviceOptionsContainerOpen)
					{
						toggleServiceOptionsContainer();
					}
					drActivity.uiManager.lockScreen(true);
					if(paymentManager != null && paymentManager.getPaymentItem() != null)
					{
						serviceManager.getService().setPaymentId(paymentManager.getPaymentItem().getId());
					}
					serviceManager.request(new ApiCompletion.ServiceManagerSimpleCompletion()
					{
						@Override
						public void completion(int code)
						{
							// On completion the stored client is marked as looking for a taxi and
							// the Service as REQUESTED. The on-service view then receives the
							// current service, routes and rate.
							Client client = Preferences.getObject(drActivity, Client.class, "client");
							if(client != null)
							{
								client.setStatus(Client.Status.LOOKING_FOR_TAXI);
								Preferences.saveObject(drActivity, "client", client);
							}
							serviceManager.getService().setStatus(Service.Status.REQUESTED);
							drActivity.showView(new OnServiceView(drActivity, DRActivity.view, serviceManager.getService(), serviceManager.getRoutes(), serviceManager.getRate(), null, null), false, false, null);
						}
					});
					break;
				case R.id.service_type_help_image_view:
					drActivity.uiManager.showAlert("¡En desarrollo!", "Aquí debería abrirse una vista, en donde muy didacticamente, se explican los tipos de servicio.", "Entendido", null);
					break;
				// The tip decreases by one step only while it is positive. updateServiceOptions
				// shows the new amount, and the rate is not recalculated for tip changes.
				case R.id.service_tip_minus_button:
					if(serviceManager.getService().getTip() > 0)
					{
						serviceManager.getService().setTip(serviceManager.getService().getTip() - SERVICE_TIP_INCREMENT);
						updateServiceOptions();
					}
					break;
				case R.id.service_tip_plus_button:
					if(serviceManager.getService().getTip() < SERVICE_MAX_TIP)
					{
						serviceManager.getService().setTip(serviceManager.getService().getTip() + SERVICE_TIP_INCREMENT);
						updateServiceOptions();
					}
					break;
				// Through these buttons hours stay between 1 and 12: minus needs more than 1, and
				// plus needs less than 12. calculateRate(null) takes its per-hours branch because
				// these buttons are enabled only while the per-hours switch is on.
				case R.id.service_per_hours_minus_button:
					if(serviceManager.getService().getHours() > 1)
					{
						serviceManager.getService().setHours(serviceManager.getService().getHours() - 1);
						calculateRate(null);
					}
					break;
				case R.id.service_per_hours_plus_button:
					if(serviceManager.getService().getHours() < 12)
					{
						serviceManager.getService().setHours(serviceManager.getService().getHours() + 1);
						calculateRate(null);
					}
					break;
			}
		}
	};

	/**
	 * Keeps at least one of normal and premium selected. Turning one off while the other is off
	 * turns the other back on, which re-enters this listener for that switch first.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
		{
			switch(compoundButton.getId())
			{
				case R.id.service_normal_switch:
					if(!isChecked && !servicePremiumSwitch.isChecked())
					{
						servicePremiumSwitch.setChecked(true);
					}
					// Reads the switch rather than isChecked. After the nested call above, both
					// values are the same, so the Service gets the final state.
					serviceManager.getService().setNormal(serviceNormalSwitch.isChecked());
					// The cost row of an unselected type is dimmed to 30% opacity over 200 ms.
					drActivity.uiManager.alpha(serviceNormalCostContainerView, 200, !isChecked ? 0.3f : 1, null);
					break;
				case R.id.service_premium_switch:
					if(!isChecked && !serviceNormalSwitch.isChecked())
					{
						serviceNormalSwitch.setChecked(true);
					}
					serviceManager.getService().setPremium(servicePremiumSwitch.isChecked());
					drActivity.uiManager.alpha(servicePremiumCostContainerView, 200, !isChecked ? 0.3f : 1, null);
					break;
				case R.id.service_plus_switch:
					serviceManager.getService().setPlus(isChecked);
					break;
				// Per-hours mode hides the destination field and marker, makes the origin active
				// and ensures at least 1 hour. Leaving the mode shows the destination marker again
				// and sets hours to 0. Either way the route and rate are then recomputed.
				case R.id.service_per_hours_switch:
					drActivity.uiManager.alpha(servicePerHoursContainerView, 200, !isChecked ? 0.3f : 1, null);
					servicePerHoursMinusButton.setEnabled(isChecked);
					servicePerHoursPlusButton.setEnabled(isChecked);
					destinationAddressContainerView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					if(isChecked)
					{
						// Hours are set before calculateRoute because updateServiceOptions derives
						// this switch from hours > 0. With 0 hours still stored, it would switch
						// the mode back off.
						if(serviceManager.getService().getHours() == 0)
						{
							serviceManager.getService().setHours(1);
						}
						if(destinationMapMarker != null)
						{
							destinationMapMarker.setVisible(false);
						}
						if(!isOriginActivated)
						{
							activateAddressContainer(true, null);
						}
					}
					else
					{
						if(destinationMapMarker != null)
						{
							destinationMapMarker.setVisible(true);
						}
						serviceManager.getService().setHours(0);
					}
					calculateRoute();
					break;
			}
		}
	};

	/**
	 * Every edit in either field copies both field texts into the Service and shows each clear
	 * button only when its field is not empty. It then re-evaluates whether a request can be sent.
	 */
	private TextWatcher addressTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
		{
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
		{
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			serviceManager.getService().setOriginAddress(originAddressEditText.getText().toString());
			serviceManager.getService().setDestinationAddress(destinationAddressEditText.getText().toString());
			originAddressClearImageView.setVisibility(originAddressEditText.getText() == null || originAddressEditText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
			destinationAddressClearImageView.setVisibility(destinationAddressEditText.getText() == null || destinationAddressEditText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
			checkServiceInfo();
		}
	};

	/**
	 * A null Service is rejected with a RuntimeException. initView binds the views before
	 * initEvents attaches listeners to them, so that order is required.
	 */
	public RequestView(DRActivity activity, ViewGroup parentView, Service service, List<Route> routes)
	{
		super(activity, parentView, R.layout.view_request);

		if(service == null)
		{
			throw new RuntimeException("service cannot be null");
		}

		// Door-to-door is forced on, and calculateRate passes this flag to RateManager for
		// route-based rates.
		service.setDoorToDoor(true);

		this.initView(service, routes);
		this.initEvents();
		this.init();

		this.setDrawerEnabled(true);
	}

	/**
	 * Builds the map helpers around a single MapManager and then binds every view. paymentManager
	 * exists only when MainActivity.payment is set, so other code must test that flag or check for
	 * null before using it.
	 */
	private void initView(Service service, List<Route> routes)
	{
		mapManager = new MapManager(drActivity, this);
		mapManager.setMapManagerListener(mapManagerListener);
		mapMarkerManager = new MapMarkerManager(drActivity, mapManager.getMap());
		serviceManager = new ServiceManager(drActivity, service, routes, mapMarkerManager);
		ORIGIN_ADDRESS = serviceManager.getService().getOriginAddress();
		DESTINATION_ADDRESS = serviceManager.getService().getDestinationAddress();
		locationManager = new LocationManager(drActivity);
		favoritePlacesManager = new FavoritePlacesManager(drActivity, mapManager);
		routeManager = new RouteManager(drActivity, mapManager.getMap());

		mapMarkerContainerView = findViewById(R.id.map_marker_container);
		mapMarkerImageView = (ImageView) findViewById(R.id.map_marker_image_view);

		paymentContainerView = findViewById(R.id.payment_container_view);
		// The options button container and the payment panel appear only when MainActivity.payment
		// is set.
		findViewById(R.id.open_service_options_button_container).setVisibility(MainActivity.payment ? View.VISIBLE : View.GONE);
		if(MainActivity.payment)
		{
			paymentManager = new PaymentManager(drActivity, this, paymentContainerView, true);
			paymentManager.setPaymentListener(new PaymentManager.PaymentListener()
			{
				// A payment change runs checkServiceInfo again, which blocks the request until a
				// payment item is selected.
				@Override
				public void onPaymentChanged(PaymentItem paymentItem)
				{
					checkServiceInfo();
				}
			});
		}
		else
		{
			paymentContainerView.setVisibility(View.GONE);
		}

		addressContainerView = (ViewGroup) findViewById(R.id.address_container);
		originAddressContainerView = (ViewGroup) findViewById(R.id.origin_address_container);
		destinationAddressContainerView = (ViewGroup) findViewById(R.id.destination_address_container);
		originAddressContainerInnerView = (ViewGroup) findViewById(R.id.origin_address_container_inner);
		destinationAddressContainerInnerView = (ViewGroup) findViewById(R.id.destination_address_container_inner);
		originAddressEditText = (AutoCompleteTextView) findViewById(R.id.origin_address_edit_text);
		destinationAddressEditText = (AutoCompleteTextView) findViewById(R.id.destination_address_edit_text);
		originFavoriteImageView = (ImageView) findViewById(R.id.origin_favorite_button);
		destinationFavoriteImageView = (ImageView) findViewById(R.id.destination_favorite_button);

		originAddressIconImageView = (ImageView) findViewById(R.id.origin_address_icon_image_view);
		destinationAddressIconImageView = (ImageView) findViewById(R.id.destination_address_icon_image_view);
		originAddressProgressBar = (ProgressBar) findViewById(R.id.origin_address_progress_bar);
		destinationAddressProgressBar = (ProgressBar) findViewById(R.id.destination_address_progress_bar);

		serviceOptionsOverlayView = findViewById(R.id.service_options_overlay);

		serviceOptionsContainerView = findViewById(R.id.service_options_container);
		visibleServiceOptionsContainerView = findViewById(R.id.visible_service_options_container);
		openServiceOptionsButton = (Button) findViewById(R.id.open_service_options_button);
		openServiceOptionsImageView = findViewById(R.id.open_service_options_image_view);
		openServiceOptionsTextView = (TextView) findViewById(R.id.open_service_options_text_view);

		serviceInfoProgressBar = (ProgressBar) findViewById(R.id.service_info_progress_bar);
		serviceNormalCostTextView = (TextView) findViewById(R.id.service_normal_cost_text_view);
		servicePremiumCostTextView = (TextView) findViewById(R.id.service_premium_cost_text_view);
		serviceDistanceTextView = (TextView) findViewById(R.id.service_distance_text_view);
		serviceDurationTextView = (TextView) findViewById(R.id.service_duration_text_view);
		serviceNormalSwitch = (SwitchCompat) findViewById(R.id.service_normal_switch);
		servicePremiumSwitch = (SwitchCompat) findViewById(R.id.service_premium_switch);
		servicePlusSwitch = (SwitchCompat) findViewById(R.id.service_plus_switch);
		servicePerHoursSwitch = (SwitchCompat) findViewById(R.id.service_per_hours_switch);
		serviceTypeHelpImageView = (ImageView) findViewById(R.id.service_type_help_image_view);
		serviceTipMinusButton = (Button) findViewById(R.id.service_tip_minus_button);
		serviceTipPlusButton = (Button) findViewById(R.id.service_tip_plus_button);
		servicePerHoursMinusButton = (Button) findViewById(R.id.service_per_hours_minus_button);
		servicePerHoursPlusButton = (Button) findViewById(R.id.service_per_hours_plus_button);
		serviceRequestButtonContainerView = findViewById(R.id.service_request_button_container);
		serviceRequestButton = (Button) findViewById(R.id.service_request_button);
		serviceRequestAlertContainerView = findViewById(R.id.service_request_alert_container);
		serviceRequestAlertTextView = (TextView) findViewById(R.id.service_request_alert_text_view);
		servicePerHoursContainerView = findViewById(R.id.service_per_hours_container);
		serviceTipTextView = (TextView) findViewById(R.id.service_tip_text_view);
		servicePerHoursTextView = (TextView) findViewById(R.id.service_per_hours_text_view);
		serviceNormalCostContainerView = findViewById(R.id.service_normal_cost_container);
		servicePremiumCostContainerView = findViewById(R.id.service_premium_cost_container);

		showFullRouteButtonContainerView = findViewById(R.id.show_full_route_button_container);
		showFullRouteButton = findViewById(R.id.show_full_route_button);
		showFullRouteImageView = (ImageView) findViewById(R.id.show_full_route_image_view);

		menuContainerView = findViewById(R.id.menu_button_container);
		menuButton = findViewById(R.id.menu_button);
		
		originAddressClearImageView = (ImageView) findViewById(R.id.origin_address_clear_button);
		destinationAddressClearImageView = (ImageView) findViewById(R.id.destination_address_clear_button);

		originAddressEditText.setEnabled(true);
		destinationAddressEditText.setEnabled(true);

		// The centre pin starts hidden until setMapMarker shows it. The overlay starts GONE, and
		// the options arrow is set to 90 degrees with a zero-duration animation;
		// toggleServiceOptionsContainer later rotates it to 0 or 180.
		mapMarkerImageView.setVisibility(View.INVISIBLE);
		serviceOptionsOverlayView.setVisibility(View.GONE);
		openServiceOptionsImageView.animate().setDuration(0);
		openServiceOptionsImageView.animate().rotation(90);
		openServiceOptionsImageView.animate().start();
	}

	/**
	 * Attaches the shared listeners to every field, button and switch. It also creates both
	 * autocomplete adapters and installs the search-key, my-location and marker-tap handlers.
	 */
	private void initEvents()
	{
		menuButton.setOnClickListener(onClickListener);
		originAddressContainerView.setOnClickListener(onClickListener);
		destinationAddressContainerView.setOnClickListener(onClickListener);
		originAddressEditText.setOnFocusChangeListener(onFocusChangeListener);
		destinationAddressEditText.setOnFocusChangeListener(onFocusChangeListener);
		originGooglePlacesAutocompleteAdapter = new LocationManager.GooglePlacesAutocompleteAdapter(drActivity, originAddressEditText, locationDelegate);
		destinationGooglePlacesAutocompleteAdapter = new LocationManager.GooglePlacesAutocompleteAdapter(drActivity, destinationAddressEditText, locationDelegate);
		originAddressEditText.setOnClickListener(onClickListener);
		originAddressEditText.addTextChangedListener(addressTextWatcher);
		destinationAddressEditText.setOnClickListener(onClickListener);
		destinationAddressEditText.addTextChangedListener(addressTextWatcher);
		originFavoriteImageView.setOnClickListener(onClickListener);
		destinationFavoriteImageView.setOnClickListener(onClickListener);
		serviceOptionsOverlayView.setOnClickListener(onClickListener);
		openServiceOptionsButton.setOnClickListener(onClickListener);
		serviceNormalSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
		servicePremiumSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
		servicePlusSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
		servicePerHoursSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
		serviceTypeHelpImageView.setOnClickListener(onClickListener);
		serviceTipMinusButton.setOnClickListener(onClickListener);
		serviceTipPlusButton.setOnClickListener(onClickListener);
		servicePerHoursMinusButton.setOnClickListener(onClickListener);
		servicePerHoursPlusButton.setOnClickListener(onClickListener);
		serviceRequestButton.setOnClickListener(onClickListener);
		showFullRouteButton.setOnClickListener(onClickListener);
		originAddressClearImageView.setOnClickListener(onClickListener);
		destinationAddressClearImageView.setOnClickListener(onClickListener);

		// The keyboard search action runs findAddress for this field. Returning false leaves the
		// default editor handling in place.
		originAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					findAddress(true);
				}
				return false;
			}
		});
		destinationAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					findAddress(false);
				}
				return false;
			}
		});
		// When location is off, the GPS settings dialog is offered. Returning false keeps the
		// map's default my-location behaviour.
		mapManager.getMap().setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener()
		{
			@Override
			public boolean onMyLocationButtonClick()
			{
				if(!DRActivity.location.isProviderEnabled())
				{
					showGPSSettingsDialog();
				}
				return false;
			}
		});
		// Tapping the other field's marker switches the active field. Tapping any other titled
		// marker moves the active marker there and uses the marker title as the field address.
		// ignoreCameraChange is set so the camera move that follows does not geocode over that
		// title, and returning true suppresses the map's default marker handling.
		mapManager.getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick(Marker marker)
			{
				if(!showingFullRoute && marker.getTitle() != null)
				{
					ignoreCameraChange = true;
					if(marker.getTitle().equals("originMapMarker") && !isOriginActivated)
					{
						activateAddressContainer(true, null);
					}
					else if(marker.getTitle().equals("destinationMapMarker") && isOriginActivated)
					{
						activateAddressContainer(false, null);
					}
					else
					{
						mapManager.setCameraPosition(marker.getPosition(), 16, null);
						if(isOriginActivated)
						{
							originMapMarker = mapManager.addMarker(marker.getPosition(), originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
							originAddressEditText.setText(marker.getTitle());
							originAddressEditText.setSelection(originAddressEditText.getText().length());
						}
						else
						{
							destinationMapMarker = mapManager.addMarker(marker.getPosition(), destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
							destinationAddressEditText.setText(marker.getTitle());
							destinationAddressEditText.setSelection(destinationAddressEditText.getText().length());
						}
						checkForFavorite(isOriginActivated, marker.getTitle());
						calculateRoute();
					}
				}
				return true;
			}
		});
	}

	/**
	 * The first call checks the location provider and pads the map for the overlays. It then
	 * centres on the user or activates the origin, restores the incoming routes and addresses, and
	 * unlocks the screen. Every call then shows the controls, collapses the options panel and
	 * reapplies the window modes.
	 */
	@Override
	protected void viewDidLoad()
	{
		if(!loaded)
		{
			super.viewDidLoad();
			// With location disabled, the dialog is shown, both zooms drop to 1 and
			// waitingForLocation lets onProviderEnabled retry later.
			if(DRActivity.location != null && !(DRActivity.location.isProviderEnabled()))
			{
				waitingForLocation = true;
				showGPSSettingsDialog();
				originZoom = 1;
				destinationZoom = 1;
			}

			// The map and the pin container get the same padding: the address bar height on top
			// and the visible options strip at the bottom. This keeps the centre pin over the
			// point the map reports as its camera target.
			mapManager.getMap().setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());
			mapMarkerContainerView.setPadding(0, addressContainerView.getHeight(), 0, visibleServiceOptionsContainerView.getHeight());

			// Without DRActivity.location, no location listener is set and the origin field is
			// simply activated.
			if(DRActivity.location != null)
			{
				DRActivity.location.setLocationListener(locationListener);
				initLocation();
			}
			else
			{
				activateAddressContainer(true, null);
			}
			// updateService places markers from the incoming routes and recalculates. The saved
			// addresses are written afterwards so they end up in the fields.
			updateService(serviceManager.getService(), serviceManager.getRoutes());
			originAddressEditText.setText(ORIGIN_ADDRESS);
			destinationAddressEditText.setText(DESTINATION_ADDRESS);

			drActivity.uiManager.unlockScreen();
			loaded = true;
		}
		onMapMarkerDragging(false);
		if(serviceOptionsContainerOpen)
		{
			toggleServiceOptionsContainer();
		}
		init();
		drActivity.dismissKeyBoard();
	}

	/**
	 * A usable fix must be non-null with both latitude and longitude non-zero. The camera then
	 * centres on it, the origin is activated, and once its pin animation ends the destination is
	 * activated, so the user starts on the destination field. Without a usable fix only the origin
	 * is activated.
	 */
	private void initLocation()
	{
		LatLng currentLocation = DRActivity.location.getCurrentLocation();
		if(currentLocation != null && currentLocation.latitude != 0 && currentLocation.longitude != 0)
		{
			mapManager.setCameraPosition(currentLocation, originZoom, new Runnable()
			{
				@Override
				public void run()
				{
					activateAddressContainer(true, new Runnable()
					{
						@Override
						public void run()
						{
							activateAddressContainer(false, null);
						}
					});
				}
			});
		}
		else
		{
			activateAddressContainer(true, null);
		}
	}

	/**
	 * Forces portrait orientation. SOFT_INPUT_ADJUST_NOTHING keeps the keyboard from resizing or
	 * panning the window, so the map and overlays stay in place.
	 */
	private void init()
	{
		drActivity.setPortraitMode();
		drActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	/**
	 * Destroys the helpers and drops the references. The updateAddress callback checks
	 * serviceManager for null, so an address that arrives after unload is ignored.
	 */
	@Override
	public void viewDidUnload()
	{
		super.viewDidUnload();

		if(serviceManager != null)
		{
			serviceManager.destroy();
			serviceManager = null;
		}
		if(favoritePlacesManager != null)
		{
			favoritePlacesManager.destroy();
			favoritePlacesManager = null;
		}
		if(mapManager != null)
		{
			mapManager.destroy();
			mapManager = null;
		}
		if(routeManager != null)
		{
			routeManager.destroy();
			routeManager = null;
		}
		if(locationManager != null)
		{
			locationManager = null;
		}
	}

	/**
	 * The controls come back only when the drawer is fully closed (offset 0) and the options panel
	 * is not open.
	 */
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{
		super.onDrawerSlide(drawerView, slideOffset);
		if(slideOffset == 0 && !serviceOptionsContainerOpen)
		{
			onMapMarkerDragging(false);
		}
	}

	/**
	 * Offers to open the system location settings. Cancel only closes the dialog.
	 */
	private void showGPSSettingsDialog()
	{
		drActivity.uiManager.showAlert("GPS desactivado", "El servicio de localización está desactivado.", "Configuración", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				drActivity.startActivity(intent);
			}
		}, "Cancelar", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});
	}

	/**
	 * true hides the address bar, options panel, full-route button and menu while the user
	 * positions the map; false brings them back. This does nothing in full-route view or once the
	 * Service is requested or started.
	 */
	private void onMapMarkerDragging(boolean start)
	{
		if(!showingFullRoute && !Service.Status.REQUESTED.equals(serviceManager.getService().getStatus()) && !Service.Status.STARTED.equals(serviceManager.getService().getStatus()))
		{
			animateAddressContainerView(start);
			animateServiceOptionsView(start);
			animateShowFullRouteButton(start, true, start);
			animateMenuButton(start, start);
			fixingMarkerInMap = start;
		}
	}

	/**
	 * Hiding fades the address bar and slides it up by its own height. Showing returns it to full
	 * opacity and zero offset.
	 */
	private void animateAddressContainerView(boolean hide)
	{
		if(hide)
		{
			drActivity.uiManager.alpha(addressContainerView, 200, 0, null);
			drActivity.uiManager.translateY(addressContainerView, 300, -addressContainerView.getHeight(), null);
		}
		else
		{
			drActivity.uiManager.alpha(addressContainerView, 200, 1, null);
			drActivity.uiManager.translateY(addressContainerView, 300, 0, null);
		}
	}
	
	/**
	 * up slides the menu left by its own width, and hide fades it out. The two flags are
	 * independent; for example, full-route view passes (true, true) and leaving it passes (false,
	 * false).
	 */
	private void animateMenuButton(boolean up, boolean hide)
	{
		drActivity.uiManager.alpha(menuContainerView, 200, hide ? 0 : 1, null);
		drActivity.uiManager.translateX(menuContainerView, 300, up ? -menuContainerView.getWidth() : 0, null);
	}

	/**
	 * x chooses the axis. During drags the button slides left by its width. For full-route view it
	 * slides up by its height plus the address bar height. hide fades it independently of the
	 * slide.
	 */
	private void animateShowFullRouteButton(boolean out, boolean x, boolean hide)
	{
		drActivity.uiManager.alpha(showFullRouteButtonContainerView, 200, hide ? 0 : 1, null);
		if(x)
		{
			drActivity.uiManager.translateX(showFullRouteButtonContainerView, 300, out ? -showFullRouteButtonContainerView.getWidth() : 0, null);
		}
		else
		{
			drActivity.uiManager.translateY(showFullRouteButtonContainerView, 300, out ? -showFullRouteButtonContainerView.getHeight() - addressContainerView.getHeight() : 0, null);
		}
	}

	/**
	 * Hiding slides the options panel down by its full height. Showing leaves only the visible
	 * strip, offset by the full height minus the strip height; for example, a 400 px panel with a
	 * 100 px strip rests at 300.
	 */
	private void animateServiceOptionsView(boolean hide)
	{
		if(hide)
		{
			drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 0, null);
			drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight(), null);
		}
		else
		{
			drActivity.uiManager.alpha(serviceOptionsContainerView, 200, 1, null);
			drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight() - visibleServiceOptionsContainerView.getHeight(), null);
		}
	}

	/**
	 * Opening shows the overlay, rotates the arrow to 180 and slides the panel to 0. Closing fades
	 * the overlay and sets it GONE once the fade ends, rotates the arrow to 0 and returns the
	 * panel to the strip offset.
	 */
	private void toggleServiceOptionsContainer()
	{
		if(serviceOptionsContainerOpen)
		{
			serviceOptionsContainerOpen = false;
			openServiceOptionsTextView.setText("mostrar opciones");
			drActivity.uiManager.alpha(serviceOptionsOverlayView, 200, 0, new UIManager.UIManagerAnimationDelegate()
			{
				@Override
				public void onAnimationFinished(boolean success)
				{
					serviceOptionsOverlayView.setVisibility(View.GONE);
				}
			});
			drActivity.uiManager.rotate(openServiceOptionsImageView, 300, 0, null);
			drActivity.uiManager.translateY(serviceOptionsContainerView, 300, serviceOptionsContainerView.getHeight() - visibleServiceOptionsContainerView.getHeight(), null);
		}
		else
		{
			serviceOptionsContainerOpen = true;
			openServiceOptionsTextView.setText("ocultar opciones");
			serviceOptionsOverlayView.setVisibility(View.VISIBLE);
			drActivity.uiManager.alpha(serviceOptionsOverlayView, 200, 1, null);
			drActivity.uiManager.rotate(openServiceOptionsImageView, 300, 180, null);
			drActivity.uiManager.translateY(serviceOptionsContainerView, 300, 0, null);
		}
	}

	/**
	 * The star's tag holds the Boolean favorite state set here or by checkForFavorite. A missing
	 * or non-Boolean tag fails the cast or unboxing, is caught, and counts as not favorite.
	 */
	private void onFavoriteButtonClick(ImageView favoriteButtonImageView, boolean origin)
	{
		boolean isFavorite = false;
		try
		{
			isFavorite = (Boolean) favoriteButtonImageView.getTag();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Removal goes by the field text. Adding stores the current camera target together with
		// the field text, so it records the point under the centre pin.
		if(isFavorite)
		{
			if(origin)
			{
				favoritePlacesManager.removeFavorite(originAddressEditText.getText().toString());
				originFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
				originFavoriteImageView.setTag(false);
			}
			else
			{
				favoritePlacesManager.removeFavorite(destinationAddressEditText.getText().toString());
				destinationFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_off);
				destinationFavoriteImageView.setTag(false);
			}
		}
		else
		{
			if(origin)
			{
				favoritePlacesManager.addFavorite(mapManager.getMap().getCameraPosition().target, originAddressEditText.getText().toString());
				originFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);
				originFavoriteImageView.setTag(true);
			}
			else
			{
				favoritePlacesManager.addFavorite(mapManager.getMap().getCameraPosition().target, destinationAddressEditText.getText().toString());
				destinationFavoriteImageView.setImageResource(android.R.drawable.btn_star_big_on);
				destinationFavoriteImageView.setTag(true);
			}
		}
	}
	
	/**
	 * Makes one field active. It grows to full size and opacity, while the other shrinks to 90%
	 * with its contents at 30% opacity. The pin takes this field's icon and the camera moves to
	 * its marker, or stays at the current target when there is no marker yet. completion runs once
	 * the pin is in place.
	 */
	private void activateAddressContainer(boolean origin, final Runnable completion)
	{
		if(origin)
		{
			drActivity.uiManager.size(originAddressContainerView, 300, 1, 1, null);
			drActivity.uiManager.alpha(originAddressContainerView, 300, 1, null);
			drActivity.uiManager.alpha(originAddressContainerInnerView, 300, 1, null);
			drActivity.uiManager.size(destinationAddressContainerView, 300, 0.9f, 0.9f, null);
			drActivity.uiManager.alpha(destinationAddressContainerView, 300, 0.9f, null);
			drActivity.uiManager.alpha(destinationAddressContainerInnerView, 300, 0.3f, null);
			
			LatLng location;
			if(originMapMarker != null)
			{
				location = originMapMarker.getPosition();
			}
			else
			{
				location = mapManager.getMap().getCameraPosition().target;
			}

			// The destination marker stays hidden in per-hours mode, where there is no
			// destination.
			if(destinationMapMarker != null && !servicePerHoursSwitch.isChecked())
			{
				destinationMapMarker.setVisible(true);
			}
			isOriginActivated = true;
			setMapMarker(originMapMarker == null, location, R.drawable.punterousuario, new Runnable()
			{
				@Override
				public void run()
				{
					// With no origin marker yet, the camera target becomes the origin through
					// onLocationChanged, which creates the marker, geocodes the address and
					// recalculates. An existing marker is hidden because the pin takes its place.
					if(originMapMarker == null)
					{
						onLocationChanged(mapManager.getMap().getCameraPosition());
					}
					else
					{
						originMapMarker.setVisible(false);
					}
					if(completion != null)
					{
						completion.run();
					}
				}
			});
			originAddressEditText.setFocusableInTouchMode(true);
			originAddressEditText.setFocusable(true);
			destinationAddressEditText.setFocusable(false);
			originAddressEditText.requestFocus();
		}
		else
		{
			drActivity.uiManager.size(originAddressContainerView, 300, 0.9f, 0.9f, null);
			drActivity.uiManager.alpha(originAddressContainerView, 300, 0.9f, null);
			drActivity.uiManager.alpha(originAddressContainerInnerView, 300, 0.3f, null);
			drActivity.uiManager.size(destinationAddressContainerView, 300, 1, 1, null);
			drActivity.uiManager.alpha(destinationAddressContainerView, 300, 1, null);
			drActivity.uiManager.alpha(destinationAddressContainerInnerView, 300, 1, null);
			
			LatLng location;
			if(destinationMapMarker != null)
			{
				location = destinationMapMarker.getPosition();
			}
			else
			{
				location = mapManager.getMap().getCameraPosition().target;
			}

			// The origin marker is shown only when both markers exist.
			if(originMapMarker != null && destinationMapMarker != null)
			{
				originMapMarker.setVisible(true);
			}
			isOriginActivated = false;
			setMapMarker(destinationMapMarker == null, location, R.drawable.punterodestino, new Runnable()
			{
				@Override
				public void run()
				{
					// A missing destination marker is created at the camera target here without
					// geocoding or route calculation. The field and route change only when the map
					// is next settled.
					if(destinationMapMarker == null)
					{
						destinationMapMarker = mapManager.addMarker(mapManager.getMap().getCameraPosition().target, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
					}
					destinationMapMarker.setVisible(false);
					if(completion != null)
					{
						completion.run();
					}
				}
			});
			originAddressEditText.setFocusable(false);
			destinationAddressEditText.setFocusableInTouchMode(true);
			destinationAddressEditText.setFocusable(true);
			destinationAddressContainerView.requestFocus();
		}
	}

	/**
	 * On the first placement the camera jumps to the location, and the pin is moved down by its
	 * own height and scaled to 0 at once, then animated back in over 150 ms. Otherwise the pin
	 * reappears when the camera move ends. completion runs last in both cases.
	 */
	private void setMapMarker(boolean firstTime, LatLng location, int resId, final Runnable completion)
	{
		mapMarkerImageView.setVisibility(View.INVISIBLE);
		mapMarkerImageView.setImageResource(resId);
		if(firstTime)
		{
			mapManager.setCameraPosition(location, isOriginActivated ? originZoom : destinationZoom, null);
			drActivity.uiManager.translateY(mapMarkerImageView, 0, mapMarkerImageView.getHeight(), null);
			drActivity.uiManager.size(mapMarkerImageView, 0, 0, 0, new UIManager.UIManagerAnimationDelegate()
			{
				@Override
				public void onAnimationFinished(boolean success)
				{
					mapMarkerImageView.setVisibility(View.VISIBLE);
					drActivity.uiManager.translateY(mapMarkerImageView, 150, 0, null);
					drActivity.uiManager.size(mapMarkerImageView, 150, 1, 1, new UIManager.UIManagerAnimationDelegate()
					{
						@Override
						public void onAnimationFinished(boolean success)
						{
							if(completion != null)
							{
								completion.run();
							}
						}
					});
				}
			});
		}
		else
		{
			mapManager.setCameraPosition(location, isOriginActivated ? originZoom : destinationZoom, new Runnable()
			{
				@Override
				public void run()
				{
					mapMarkerImageView.setVisibility(View.VISIBLE);
					if(completion != null)
					{
						completion.run();
					}
				}
			});
		}
	}

	/**
	 * Turns a settled camera target into the active endpoint. It moves or creates that marker,
	 * starts reverse geocoding into its field, hides the active marker, shows the other one,
	 * stores the coordinates in the Service and recalculates the route.
	 */
	private void onLocationChanged(CameraPosition cameraPosition)
	{
		currentMapCameraPosition = cameraPosition.target;

		if(isOriginActivated)
		{
			originMapMarker = mapManager.addMarker(cameraPosition.target, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
			updateAddress(cameraPosition.target, originAddressEditText);
			originMapMarker.setVisible(false);
			// The destination marker stays hidden in per-hours mode.
			if(destinationMapMarker != null && !servicePerHoursSwitch.isChecked())
			{
				destinationMapMarker.setVisible(true);
			}
			serviceManager.getService().setOriginLatitude(originMapMarker.getPosition().latitude);
			serviceManager.getService().setOriginLongitude(originMapMarker.getPosition().longitude);
		}
		else
		{
			destinationMapMarker = mapManager.addMarker(cameraPosition.target, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
			updateAddress(cameraPosition.target, destinationAddressEditText);
			if(originMapMarker != null)
			{
				originMapMarker.setVisible(true);
			}
			destinationMapMarker.setVisible(false);
			serviceManager.getService().setDestinationLatitude(destinationMapMarker.getPosition().latitude);
			serviceManager.getService().setDestinationLongitude(destinationMapMarker.getPosition().longitude);
		}

		calculateRoute();
	}

	/**
	 * Shows the field's spinner, then asks LocationManager for the address. The callback writes it
	 * with the cursor at the end, hides the spinner and syncs the star. It also checks
	 * serviceManager, which viewDidUnload sets to null.
	 */
	private void updateAddress(LatLng location, final AutoCompleteTextView editText)
	{
		findingAddress(true, editText.getId() == R.id.origin_address_edit_text);
		locationManager.findAddress(location, new LocationManager.AddressCallback()
		{
			@Override
			public void addressFound(String address)
			{
				if(address != null && serviceManager != null)
				{
					editText.setText(address);
					editText.setSelection(editText.getText().length());
					findingAddress(false, editText.getId() == R.id.origin_address_edit_text);
					checkForFavorite(editText.getId() == R.id.origin_address_edit_text, editText.getText().toString());
				}
			}
		});
	}

	/**
	 * Enables this field's adapter and sets the text to itself. setText on an AutoCompleteTextView
	 * runs its filtering again, and the cursor is moved to the end.
	 */
	private void findAddress(boolean origin)
	{
		AutoCompleteTextView textView = origin ? originAddressEditText : destinationAddressEditText;
		(origin ? originGooglePlacesAutocompleteAdapter : destinationGooglePlacesAutocompleteAdapter).setEnabled(true);
		textView.setText(textView.getText());
		textView.setSelection(textView.getText().length());
	}

	private void findingAddress(boolean finding, boolean origin)
	{
		if(origin)
		{
			originAddressIconImageView.setVisibility(finding ? View.GONE : View.VISIBLE);
			originAddressProgressBar.setVisibility(finding ? View.VISIBLE : View.GONE);
		}
		else
		{
			destinationAddressIconImageView.setVisibility(finding ? View.GONE : View.VISIBLE);
			destinationAddressProgressBar.setVisibility(finding ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Syncs both the star icon and the Boolean tag that onFavoriteButtonClick reads.
	 */
	private void checkForFavorite(boolean origin, String address)
	{
		ImageView imageView = origin ? originFavoriteImageView : destinationFavoriteImageView;
		boolean isFavorite = favoritePlacesManager.checkForFavorite(address);
		imageView.setImageResource(isFavorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
		imageView.setTag(isFavorite);
	}

	/**
	 * First clears the rate, routes and drawn routes and shows "..." placeholders, so old costs
	 * are not shown while a new result is pending. Per-hours mode needs only the origin and rates
	 * by hours. Otherwise a route is requested only when both markers exist; with neither, the
	 * placeholders remain.
	 */
	private void calculateRoute()
	{
		serviceManager.setRate(null);
		serviceManager.setRoutes(new ArrayList<Route>());
		routeManager.clearRoutes();
		updateServiceInfo(true);
		
		if(servicePerHoursSwitch.isChecked())
		{
			if(originMapMarker != null)
			{
				serviceManager.getService().setOriginLatitude(originMapMarker.getPosition().latitude);
				serviceManager.getService().setOriginLongitude(originMapMarker.getPosition().longitude);
			}
			calculateRate(null);
		}
		else if(originMapMarker != null && originMapMarker.getPosition() != null && destinationMapMarker != null && destinationMapMarker.getPosition() != null)
		{
			// A pending showFullRoute opens full-route view now that both markers are known.
			if(showFullRoute)
			{
				onClickListener.onClick(showFullRouteButton);
			}
			
			serviceInfoProgressBar.setVisibility(View.VISIBLE);
			// The routes were just cleared, so the index is 0 + 1 = 1, which is odd and picks
			// button_background_3.
			routeManager.calculateRoute(originMapMarker.getPosition(), destinationMapMarker.getPosition(), true, true, getRouteColor(serviceManager.getRoutes().size() + 1), new RouteManager.RouteCompletion()
			{
				@Override
				public void onRoutesGenerated(com.renneren.location.Route route)
				{
					if(route != null)
					{
						// The result is copied into the entity Route used by the Service and the
						// rate calculation.
						Route newRoute = new Route();
						newRoute.setOriginAddress(route.getOriginAddress());
						newRoute.setDestinationAddress(route.getDestinationAddress());
						newRoute.setOriginLatitude(route.getOriginCoordinate().latitude);
						newRoute.setOriginLongitude(route.getOriginCoordinate().longitude);
						newRoute.setDestinationLatitude(route.getDestinationCoordinate().latitude);
						newRoute.setDestinationLongitude(route.getDestinationCoordinate().longitude);
						newRoute.setDistance((float)route.getTotalDistanceInKilometers());
						// Seconds divided by 60 give minutes. updateServiceInfo multiplies the
						// stored duration by 60 again to format it.
						newRoute.setDuration(route.getTotalDurationInSeconds() / 60);
						newRoute.setSteps(route.getSteps());
						serviceManager.addRoute(newRoute);
					}

					// Also runs when no route came back. The list is then empty, and since
					// per-hours mode is off in this branch, the rate is set to null.
					calculateRate(serviceManager.getRoutes());
				}
			});
		}
		showFullRoute = false;
	}
	
	/**
	 * Alternates route colours: an even index gives button_background_2 and an odd index gives
	 * button_background_3.
	 */
	private int getRouteColor(int index)
	{
		return drActivity.getResources().getColor(index % 2 == 0 ? R.color.button_background_2 : R.color.button_background_3); 
	}

	/**
	 * A non-empty route list is rated using the server time and the door-to-door flag. Failing
	 * that, per-hours mode rates by hours, and otherwise the rate is null. Afterwards the info is
	 * refreshed and the route spinner hidden.
	 */
	private void calculateRate(List<Route> routes)
	{
		Rate rate = null;
		if(routes != null && !routes.isEmpty())
		{
			rate = RateManager.calculateRate(routes, DRActivity.getServerTime(), false, serviceManager.getService().isDoorToDoor());
		}
		else if(servicePerHoursSwitch.isChecked())
		{
			rate = RateManager.calculateRate(serviceManager.getService().getHours());
		}
		serviceManager.setRate(rate);
		updateServiceInfo(false);
		serviceInfoProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the full-route button only when there is a route to frame, rechecks the request
	 * conditions, and fills the cost, distance and duration rows. Before filling them it waits for
	 * the calculation to finish.
	 */
	private void updateServiceInfo(boolean calculating)
	{
		if(!servicePerHoursSwitch.isChecked() && originMapMarker != null && originMapMarker.getPosition() != null && destinationMapMarker != null && destinationMapMarker.getPosition() != null)
		{
			setShowFullRouteButtonEnabled(true);
		}
		else
		{
			setShowFullRouteButtonEnabled(false);
		}
		
		checkServiceInfo();

		if(calculating)
		{
			serviceNormalCostTextView.setText("...");
			servicePremiumCostTextView.setText("...");
			serviceDistanceTextView.setText("...");
			serviceDurationTextView.setText("...");
		}
		else
		{
			serviceNormalCostTextView.setText("$" + NumberFormat.getInstance().format(serviceManager.getService().getCost()));
			// The premium price is the stored cost times 1.133, passed through BasicRate.round.
			// For example, a cost of 10000 gives 11330 before rounding.
			servicePremiumCostTextView.setText("$" + NumberFormat.getInstance().format(BasicRate.round(serviceManager.getService().getCost() * 1.133)));
			// Distance keeps at most two decimals; for example, 3.456 is shown as "3.46 Km.".
			serviceDistanceTextView.setText(new DecimalFormat("#.##").format(serviceManager.getService().getDistance()) + " Km.");
			serviceDurationTextView.setText(com.renneren.location.Route.getDurationString(serviceManager.getService().getDuration() * 60));
		}
		updateServiceOptions();
	}

	/**
	 * Pushes the Service state into the switches and labels. The per-hours switch is derived from
	 * hours > 0, and setChecked fires onCheckedChangeListener only when a switch actually changes
	 * state.
	 */
	private void updateServiceOptions()
	{
		servicePerHoursSwitch.setChecked(serviceManager.getService().getHours() > 0);
		drActivity.uiManager.alpha(servicePerHoursContainerView, 200, servicePerHoursSwitch.isChecked() ? 1 : 0.3f, null);
		serviceNormalSwitch.setChecked(serviceManager.getService().isNormal());
		servicePremiumSwitch.setChecked(serviceManager.getService().isPremium());
		servicePlusSwitch.setChecked(serviceManager.getService().isPlus());
		serviceTipTextView.setText("$" + NumberFormat.getInstance().format(serviceManager.getService().getTip()));
		servicePerHoursTextView.setText(serviceManager.getService().getHours() + " h.");
	}

	/**
	 * Exactly one of the request button and the alert text is shown at a time.
	 */
	private void setServiceRequestButtonEnabled(boolean enabled)
	{
		serviceRequestButtonContainerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		serviceRequestAlertContainerView.setVisibility(enabled ? View.GONE : View.VISIBLE);
	}
	
	private void setShowFullRouteButtonEnabled(boolean enabled)
	{
		showFullRouteButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Checks in order: origin marker, origin text, then either per-hours mode (which accepts at
	 * once) or the destination marker, destination text and payment selection. The first failure
	 * sets the alert and hides the request button. For example, with both points set, an empty
	 * destination field blocks the request even if payment is chosen.
	 */
	private void checkServiceInfo()
	{
		if(originMapMarker != null && originMapMarker.getPosition() != null)
		{
			if(originAddressEditText.getText().toString().isEmpty())
			{
				serviceRequestAlertTextView.setText("¡La dirección de inicio no debe estar vacía!");
				setServiceRequestButtonEnabled(false);
			}
			else if(servicePerHoursSwitch.isChecked())
			{
				serviceRequestAlertTextView.setText("");
				setServiceRequestButtonEnabled(true);
			}
			else if(destinationMapMarker != null && destinationMapMarker.getPosition() != null)
			{
				if(destinationAddressEditText.getText().toString().isEmpty())
				{
					serviceRequestAlertTextView.setText("¡La dirección de destino no debe estar vacía!");
					setServiceRequestButtonEnabled(false);
				}
				else if(MainActivity.payment && paymentManager.getPaymentItem() == null)
				{
					serviceRequestAlertTextView.setText("¡Debes seleccionar un método de pago!");
					setServiceRequestButtonEnabled(false);
				}
				else
				{
					serviceRequestAlertTextView.setText("");
					setServiceRequestButtonEnabled(true);
				}
			}
			else
			{
				serviceRequestAlertTextView.setText("¡Debes indicar el punto de destino!");
				setServiceRequestButtonEnabled(false);
			}
		}
		else
		{
			serviceRequestAlertTextView.setText("¡Debes indicar el punto de inicio!");
			setServiceRequestButtonEnabled(false);
		}
	}

	/**
	 * The origin comes from the first route's start and the destination from the last route's end.
	 * A two-leg list A→B, B→C places markers at A and C. calculateRoute then clears the list and
	 * requests a single route between them.
	 */
	public void updateService(Service service, List<Route> routes)
	{
		LatLng originPosition = null;
		LatLng destinationPosition = null;

		if(routes != null && !routes.isEmpty())
		{
			originPosition = new LatLng(routes.get(0).getOriginLatitude(), routes.get(0).getOriginLongitude());
			destinationPosition = new LatLng(routes.get(routes.size() - 1).getDestinationLatitude(), routes.get(routes.size() - 1).getDestinationLongitude());
		}

		if(originPosition != null)
		{
			originMapMarker = mapManager.addMarker(originPosition, originMapMarker, "originMapMarker", R.drawable.punterousuario, false);
		}
		if(destinationPosition != null)
		{
			destinationMapMarker = mapManager.addMarker(destinationPosition, destinationMapMarker, "destinationMapMarker", R.drawable.punterodestino, false);
		}

		calculateRoute();
	}

	/**
	 * Undoes the topmost open state in this order: drawer, options panel, full-route view,
	 * pin-fixing mode. Returns true only when none of them applied.
	 */
	@Override
	public boolean onBackPressed()
	{
		boolean out = true;
		if(drActivity.isDrawerOpen())
		{
			closeDrawer();
			out = false;
		}
		else if(serviceOptionsContainerOpen)
		{
			toggleServiceOptionsContainer();
			out = false;
		}
		else if(showingFullRoute)
		{
			onClickListener.onClick(showFullRouteButton);
			out = false;
		}
		else if(fixingMarkerInMap)
		{
			onMapMarkerDragging(false);
			out = false;
		}
		return out;
	}
}
