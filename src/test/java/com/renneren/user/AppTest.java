package com.renneren.user;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renneren.backend.ReplacementServer;
import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;
import com.renneren.user.firebase.MessagingService;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.util.JSONSerializer;

import java.util.Map;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;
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
		for (Map<String, String> data : server.takePushes(clientId))
			Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's window shows and has focus, as on a device: text fields can then drop down suggestions. */
	protected void focusWindow() {
		Object root = activity.getWindow().getDecorView().getViewRootImpl();
		ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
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
}
