package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.messaging.RemoteMessage;
import com.renneren.backend.ReplacementServer;
import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.device.DeviceGeocoder;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.firebase.MessagingService;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.servicerequest.RequestView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests that drive the app as its user does. The replacement server runs in-process on
 * a free port, and the server setting points at it before AppDefines is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceGeocoder.class)
public abstract class AppTest {

	protected static final ReplacementServer server;
	static {
		try {
			server = ReplacementServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("renneren.server", server.getUrl());
	}

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void setUpDevice() {
		// Static in the app: the screen of an earlier test must not count as this test's.
		DRActivity.currentView = null;
		// The support library keeps one LocalBroadcastManager per process, bound to the first
		// Application; each test has a new one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	@After
	public void stopTimers() {
		MessagingService.stopGeneralTimer();
	}

	/** Launches MainActivity and lets the splash and the status routing pass. */
	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> DRActivity.currentView != null);
		return activity;
	}

	/** Runs the main looper, in steps of 100 ms of its clock, until the condition holds (real time out 20 s). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static DRView current() {
		return DRActivity.currentView;
	}

	/** A client the server knows, logged in and stored on the device as its login leaves it. */
	protected static Client storeClient(String email) {
		server.addClient("Ana Pérez", email, "3001234567", "secreta");
		String reply = Communicator.sendSyncPostRequest(Strings.SESSION_IN, false, "email=" + email + "&pass=secreta&appType=ANDROID");
		Client client = JSONSerializer.toObject(reply, Client.class);
		Preferences.setPrefsName(RuntimeEnvironment.getApplication());
		Preferences.saveObject(RuntimeEnvironment.getApplication(), "client", client);
		return client;
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) current().findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** The alert showing now, or null. */
	protected static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	protected static String alertText() {
		AlertDialog alert = alert();
		return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits for an alert whose text holds the words, and answers it with the given button. */
	protected static void answerAlert(String words, int button) {
		waitFor(() -> alertText() != null && alertText().contains(words));
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's GPS is on and reports this position. */
	protected static void placeDevice(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	/** Plays FCM: hands the app every push the server has queued for the client, in order. */
	protected static void deliverPushes(int clientId) {
		deliver(server.takePushes(clientId));
	}

	/** Plays FCM with the given pushes: also late or repeated deliveries kept back earlier. */
	protected static void deliver(List<Map<String, String>> pushes) {
		for (Map<String, String> data : pushes)
			Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- A ride: a simple request at taxi 101's spot, played on the driver's side by its driver 201

	protected static final int TAXI = 101, DRIVER = 201;
	protected static final double TAXI_LAT = 4.6533, TAXI_LNG = -74.0602;

	/** Plays the driver's app: one ServiceApiManager call, waited for; returns its status. */
	protected static int driver(Consumer<ApiCompletion.ServiceManagerSimpleCompletion> call) {
		int[] status = {Integer.MIN_VALUE};
		call.accept(code -> status[0] = code);
		waitFor(() -> status[0] != Integer.MIN_VALUE);
		return status[0];
	}

	/** The stored client, at taxi 101's spot, requests a ride on SimpleRequestView: OnServiceView searching. Returns the service id. */
	protected int requestRide(Client client) {
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		waitFor(() -> current().findViewById(R.id.service_request_button_container).getVisibility() == View.VISIBLE);
		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		return server.lastServiceId(client.getId());
	}

	/** The rides the test started. */
	protected final List<Integer> rides = new ArrayList<>();

	/** Ends every ride the test started, so that its taxi is free for the next. */
	@After
	public void endRides() {
		ServiceApiManager api = ServiceApiManager.getInstance();
		for (int id : rides) {
			Object status = server.service(id).get("status");
			if ("REQUESTED".equals(status)) driver(c -> api.cancel(id, Service.CancellationReason.OTHER, c, null));
			if ("RESERVED".equals(status)) driver(c -> api.driverCancel(id, Service.CancellationReason.OTHER, c, null));
			if ("STARTED".equals(status)) driver(c -> api.finish(id, ServiceApiManager.DRIVER, true, 5000, false, c, null));
		}
	}

	/** A simple ride, confirmed by taxi 101's driver: OnServiceView RESERVED, its alert dismissed. */
	protected int reservedRide(Client client) {
		int id = requestRide(client);
		rides.add(id);
		confirmRide(client, id);
		dismissAlert();
		return id;
	}

	/** Taxi 101's driver confirms the ride and the push arrives: OnServiceView shows the driver, alert "En camino". */
	protected void confirmRide(Client client, int serviceId) {
		driver(c -> ServiceApiManager.getInstance().confirm(serviceId, TAXI, DRIVER, c, null));
		deliverPushes(client.getId());
		waitFor(() -> alertText() != null && alertText().contains("de placa"));
	}

	/** The driver starts the ride and the push arrives: OnServiceView on board, client ON_SERVICE. */
	protected void startRide(Client client, int serviceId) {
		driver(c -> ServiceApiManager.getInstance().start(serviceId, c, null));
		deliverPushes(client.getId());
		waitFor(() -> Preferences.getObject(activity, Client.class, "client").getStatus() == Client.Status.ON_SERVICE);
	}

	// ---- Shared steps: texts, the drawer, rides sent through ServiceApiManager, RequestView and its map

	@After
	public void simpleFlow() {
		AppDefines.simpleRequest = true;
	}

	protected static void dismissAlert() {
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected static String rowText(ViewGroup rows, int row, int id) {
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	protected Client.Status status() {
		return Preferences.getObject(activity, Client.class, "client").getStatus();
	}

	/** Opens the drawer from the request view and picks the entry, then waits for the screen to settle. */
	protected void openFromDrawer(int entry) {
		click(R.id.menu_button);
		activity.findViewById(entry).performClick();
		waitFor(() -> !(current() instanceof SimpleRequestView) && current().view.getAlpha() == 1 && DRActivity.loadingView.getVisibility() != View.VISIBLE);
	}

	/** A ServiceApiManager call that must succeed. */
	protected static void call(Consumer<ApiCompletion.ServiceManagerSimpleCompletion> call) {
		assertEquals(1, driver(call));
	}

	/** The first free taxi of the fleet. */
	protected static int freeTaxi() {
		int taxi;
		for (taxi = 101; !"FREE".equals(server.taxi(taxi).get("status")); taxi++) ;
		return taxi;
	}

	/** A service the client asks for through ServiceApiManager (RequestView's call) where the taxi stands, with the details given; its id. */
	protected static int request(Client client, int taxi, Consumer<Service> details) {
		Service service = new Service();
		service.setType(Service.Type.BASIC);
		service.setClientId(client.getId());
		service.setOriginLatitude(((Number) server.taxi(taxi).get("latitude")).doubleValue());
		service.setOriginLongitude(((Number) server.taxi(taxi).get("longitude")).doubleValue());
		details.accept(service);
		long[] id = {0};
		ServiceApiManager.getInstance().request(service, new ArrayList<Route>(), null, null, json -> id[0] = (Long) json.get("id"), null);
		waitFor(() -> id[0] != 0);
		return (int) id[0];
	}

	/** The taxi's driver confirms, starts and finishes the service at that cost. */
	protected static void completeRide(int serviceId, int taxi, int cost) {
		int driver = ((Number) server.taxi(taxi).get("driverId")).intValue();
		call(c -> ServiceApiManager.getInstance().confirm(serviceId, taxi, driver, c, null));
		call(c -> ServiceApiManager.getInstance().start(serviceId, c, null));
		call(c -> ServiceApiManager.getInstance().finish(serviceId, ServiceApiManager.DRIVER, true, cost, false, c, null));
	}

	protected GoogleMap map() {
		return ((MapView) view(R.id.map_view)).getMap();
	}

	protected List<Marker> markers() {
		return ReflectionHelpers.getField(map(), "markers");
	}

	/** The marker with that title (null: the untitled one), or null. */
	protected Marker marker(String title) {
		for (Marker m : markers()) if (Objects.equals(title, m.getTitle())) return m;
		return null;
	}

	protected List<Polyline> polylines() {
		return ReflectionHelpers.getField(map(), "polylines");
	}

	/**
	 * RequestView (AppDefines.simpleRequest false) on a device at the spot, once settled: the origin pin
	 * placed there and named by the device's geocoder, then the destination pin placed with it.
	 */
	protected void launchRequestView(LatLng spot) {
		AppDefines.simpleRequest = false;
		placeDevice(spot.latitude, spot.longitude);
		launch();
		waitFor(() -> current() instanceof RequestView && marker("destinationMapMarker") != null && view(R.id.origin_address_progress_bar).getVisibility() == View.GONE
				&& current().view.getAlpha() == 1 && DRActivity.loadingView.getVisibility() != View.VISIBLE);
	}

	/** Waits until RequestView has drawn the route it asked for and shows its fare: the route a request sends is stored. */
	protected void waitForRoute() {
		waitFor(() -> !polylines().isEmpty() && text(R.id.service_normal_cost_text_view).startsWith("$"));
	}

	/**
	 * Types into an address field, presses Search and picks the first prediction; waits until the
	 * screen has it (located, unlocked). Returns the prediction's row as the list shows it.
	 */
	protected View search(int id, String words) {
		AutoCompleteTextView field = view(id);
		field.setText(words);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
		View row = field.getAdapter().getView(0, null, null);
		field.getOnItemClickListener().onItemClick(null, field, 0, 0);
		waitFor(() -> DRActivity.loadingView.getVisibility() != View.VISIBLE);
		return row;
	}

	/** A leg from the server's Directions, converted as RequestView.calculateRoute does. */
	protected static Route leg(LatLng from, LatLng to) {
		Route[] leg = new Route[1];
		new com.renneren.location.RouteManager(from, to, null).generateRoutes((status, success, routes, completion) -> {
			com.renneren.location.Route route = routes.get(0);
			Route r = new Route();
			r.setOriginLatitude(route.getOriginCoordinate().latitude);
			r.setOriginLongitude(route.getOriginCoordinate().longitude);
			r.setDestinationLatitude(route.getDestinationCoordinate().latitude);
			r.setDestinationLongitude(route.getDestinationCoordinate().longitude);
			r.setDistance((float) route.getTotalDistanceInKilometers());
			r.setDuration(route.getTotalDurationInSeconds() / 60);
			leg[0] = r;
		}, false, null);
		waitFor(() -> leg[0] != null);
		return leg[0];
	}

	/** A finger drags the map by a screen distance: the camera target moves the other way. */
	protected void drag(float dx, float dy) {
		View wrapper = view(R.id.map_view_touchable_wrapper);
		float x = wrapper.getWidth() / 2f, y = wrapper.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the map at a place. */
	protected void tap(LatLng place) {
		android.graphics.Point p = map().getProjection().toScreenLocation(place);
		press(view(R.id.map_view_touchable_wrapper), p.x, p.y);
	}

	/** A finger taps the view's centre on the screen: the window gets the touch, so a view drawn over it takes it instead. */
	protected void touch(int id) {
		View target = view(id);
		waitFor(() -> target.isLaidOut());
		int[] at = new int[2];
		target.getLocationInWindow(at);
		press(activity.getWindow().getDecorView(), at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
	}

	/** A down and up at one point of the view. */
	private static void press(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
