/*
 * Runs SimpleRequestView against the test server. It checks how the origin address follows the
 * device and then the camera, place search results and errors, nearby taxi markers, favourites
 * that persist across a relaunch, and the request with its failures. It also covers cancelling
 * from OnServiceView, the two-minute timeout, and the prompt shown when location is off. Most
 * tests place the device at TAXI_LAT/TAXI_LNG, where the server's taxi is parked, so a taxi is in
 * range. One test moves that taxi, and the @After method puts it back.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renneren.client.entity.Client;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SimpleRequestView: the origin, nearby taxis, favourites, the request and its cancellation. */
public class SimpleRequestTest extends AppTest {

	/**
	 * Puts the server's taxi back at its starting spot after each test, because
	 * nearbyTaxisAreRefreshed moves it up to 5.5 km away.
	 */
	@After
	public void parkTaxi() {
		server.setTaxiLocation(TAXI, TAXI_LAT, TAXI_LNG);
	}

	private String address() {
		return text(R.id.origin_address_edit_text);
	}

	/**
	 * The tolerance of 1e-4 degrees is roughly 11 m. A null position counts as not near, so
	 * waitFor keeps polling until the marker or camera exists.
	 */
	private static boolean near(LatLng p, double lat, double lng) {
		return p != null && Math.abs(p.latitude - lat) < 1e-4 && Math.abs(p.longitude - lng) < 1e-4;
	}

	private boolean requestable() {
		return view(R.id.service_request_button_container).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns the resource id the favourite button's drawable was created from, so tests can
	 * compare it with the platform's btn_star_big_on and btn_star_big_off.
	 */
	private int star() {
		return shadowOf(((ImageView) view(R.id.origin_favorite_button)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void originFollowsTheDeviceThenTheCamera() {
		storeClient("simple.origin@example.com");
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		waitFor(this::requestable);
		assertEquals("Cra. 11 #82-", address()); // the reverse geocode of Centro Comercial Andino's "Cra. 11 #82-71, Bogotá", cut at the dash
		assertTrue(near(map().getCameraPosition().target, TAXI_LAT, TAXI_LNG));
		assertTrue(near(marker("originMapMarker").getPosition(), TAXI_LAT, TAXI_LNG));

		drag(-1118, 2162); // about 2.6 km north-east, to Parque de la 93
		waitFor(() -> address().equals("Calle 93A #13-"));
		assertEquals(View.GONE, view(R.id.origin_address_progress_bar).getVisibility()); // the address is in: the spinner gives way to the icon
		assertEquals(View.VISIBLE, view(R.id.origin_address_icon_image_view).getVisibility());
		// The camera target is only near Parque de la 93 (4.6764 against 4.6765), but the origin
		// marker must sit exactly on the target.
		LatLng target = map().getCameraPosition().target;
		assertTrue(near(target, 4.6764, -74.0482));
		assertEquals(target, marker("originMapMarker").getPosition());
		assertTrue(requestable());
	}

	@Test
	public void originFromAPlacesPrediction() {
		Client client = storeClient("simple.search@example.com");
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		waitFor(this::requestable);

		// The search helper returns the first suggestion view. Choosing it moves the camera to the
		// prediction's coordinates.
		View suggestion = search(R.id.origin_address_edit_text, "parque 93");
		assertEquals("Parque de la 93, Calle 93A #13-48, Bogotá", ((TextView) suggestion.findViewById(R.id.address)).getText().toString());
		waitFor(() -> near(map().getCameraPosition().target, 4.6765, -74.0482));
		assertEquals("Parque de la 93, Calle 93A #13-48, Bogotá", address());
		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		JSONObject service = server.service(server.lastServiceId(client.getId()));
		// The request carries the prediction's full text and coordinates, not the shortened
		// reverse-geocoded form.
		assertEquals("Parque de la 93, Calle 93A #13-48, Bogotá", service.get("originAddress"));
		assertEquals(4.6765, (double) service.get("originLatitude"), 1e-9);
		assertEquals(-74.0482, (double) service.get("originLongitude"), 1e-9);
	}

	@Test
	public void searchWithoutResultOffersToPickOnTheMap() {
		storeClient("simple.noresult@example.com");
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		waitFor(this::requestable);

		View suggestion = search(R.id.origin_address_edit_text, "Hacienda inexistente");
		assertEquals("Sin resultados", ((TextView) suggestion.findViewById(R.id.name)).getText().toString());
		assertEquals("Fijar posición en el mapa", ((TextView) suggestion.findViewById(R.id.address)).getText().toString());
		// With no result, the search offers to pick the point on the map. It clears the address,
		// hides the request button and fades the address bar to alpha 0.
		assertEquals("Mueve el mapa hasta el punto deseado", ShadowToast.getTextOfLatestToast());
		assertEquals("", address());
		assertFalse(requestable());
		waitFor(() -> view(R.id.address_container).getAlpha() == 0);
		// Tapping the camera's own target leaves the map where it was, and that brings the address
		// bar back to alpha 1.
		tap(map().getCameraPosition().target); // a tap, no drag: the map has not moved, so the address bar comes back
		waitFor(() -> view(R.id.address_container).getAlpha() == 1);
	}

	@Test
	public void searchWithoutNetworkOffersNothingAndCanBeRepeated() throws Exception {
		storeClient("simple.offline@example.com");
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		waitFor(this::requestable);
		search(R.id.origin_address_edit_text, "parque 93");
		Thread.sleep(400); // the app skips a lookup within 300 ms (real time) of the last one

		// Unreachable: the lookup fails, the list empties and the search ends.
		AutoCompleteTextView field = view(R.id.origin_address_edit_text);
		// Stopping the server makes the next lookup fail. The finally block restarts the server
		// even if an assertion fails, so the next search and later tests still reach it.
		server.stop();
		try {
			field.setText("unicentro");
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			// A failed lookup leaves the suggestion adapter empty and hides the address spinner
			// instead of leaving it spinning.
			waitFor(() -> field.getAdapter().getCount() == 0);
			assertEquals(View.GONE, view(R.id.origin_address_progress_bar).getVisibility());
		} finally {
			server.restart();
		}
		// Waits past the 300 ms throttle again; otherwise the repeated search would be skipped.
		Thread.sleep(400);
		View suggestion = search(R.id.origin_address_edit_text, "unicentro");
		assertEquals("Centro Comercial Unicentro, Av. Cra. 15 #124-30, Bogotá", ((TextView) suggestion.findViewById(R.id.address)).getText().toString());
	}

	@Test
	public void nearbyTaxisAreRefreshed() {
		storeClient("simple.taxis@example.com");
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		// Each nearby taxi marker is titled with its ETA; from the device's own spot that is "3
		// min.".
		waitFor(() -> marker("3 min.") != null);
		Marker car = marker("3 min.");
		assertTrue(near(car.getPosition(), TAXI_LAT, TAXI_LNG));

		// Moving the taxi 0.0045 degrees of latitude (about 500 m) shortens its ETA to "1 min.".
		// The same Marker object is moved and retitled, not replaced, so it stays among the map's
		// markers.
		server.setTaxiLocation(TAXI, TAXI_LAT + 0.0045, TAXI_LNG); // 500 m north
		waitFor(() -> near(car.getPosition(), TAXI_LAT + 0.0045, TAXI_LNG) && "1 min.".equals(car.getTitle()));
		assertTrue(markers().contains(car));

		// Moving the taxi 0.05 degrees of latitude (about 5.5 km) takes it out of range, and its
		// marker is removed.
		server.setTaxiLocation(TAXI, TAXI_LAT + 0.05, TAXI_LNG); // 5.5 km away: out of range
		waitFor(() -> !markers().contains(car));
	}

	@Test
	public void favouritePlaces() {
		storeClient("simple.favourite@example.com");
		placeDevice(TAXI_LAT, TAXI_LNG);
		launch();
		waitFor(this::requestable);
		assertEquals(android.R.drawable.btn_star_big_off, star());

		// Toggling the star adds a map marker titled with the origin address at the device
		// position, and toggling it again removes that marker.
		click(R.id.origin_favorite_button);
		assertEquals(android.R.drawable.btn_star_big_on, star());
		assertTrue(near(marker("Cra. 11 #82-").getPosition(), TAXI_LAT, TAXI_LNG));
		click(R.id.origin_favorite_button);
		assertEquals(android.R.drawable.btn_star_big_off, star());
		assertNull(marker("Cra. 11 #82-"));

		click(R.id.origin_favorite_button);
		// The favourite saved before destroying the activity must survive the relaunch: both the
		// lit star and its marker come back.
		controller.pause().stop().destroy();
		launch();
		waitFor(() -> requestable() && star() == android.R.drawable.btn_star_big_on);
		assertTrue(near(marker("Cra. 11 #82-").getPosition(), TAXI_LAT, TAXI_LNG));
	}

	@Test
	public void requestATaxi() {
		Client client = storeClient("simple.request@example.com");
		// The requestRide helper leaves the app on OnServiceView, and it returns the id of the
		// service the server created.
		int serviceId = requestRide(client);
		assertEquals(Client.Status.LOOKING_FOR_TAXI, status());
		assertEquals(View.VISIBLE, view(R.id.finding_container_view).getVisibility());
		assertEquals(View.GONE, view(R.id.driver_and_vehicle_info_container).getVisibility());
		JSONObject service = server.service(serviceId);
		assertEquals("REQUESTED", service.get("status"));
		assertEquals("Cra. 11 #82-", service.get("originAddress"));
		assertEquals(TAXI_LAT, (double) service.get("originLatitude"), 1e-9);
		// The verification code the app holds for the service must match the one stored on the
		// server.
		assertEquals((long) ((OnServiceView) current()).serviceManager.getService().getVerificationCode(), service.get("verificationCode"));
	}

	@Test
	public void requestChecksAndFailures() {
		storeClient("simple.checks@example.com");
		// The device is placed far from the parked taxi, so the first request is refused with the
		// "no vehicles in the area" alert.
		placeDevice(4.5313, -74.1179); // Portal de Usme: no taxi within reach
		launch();
		waitFor(this::requestable);

		// Clearing the origin hides the request button and shows the empty-origin message. Typing
		// any address restores the button.
		click(R.id.origin_address_clear_button);
		assertFalse(requestable());
		assertEquals("¡La dirección de inicio no debe estar vacía!", text(R.id.service_request_alert_text_view));
		type(R.id.origin_address_edit_text, "Portal de Usme");
		assertTrue(requestable());

		click(R.id.service_request_button);
		answerAlert("no hay vehículos en el área", AlertDialog.BUTTON_NEUTRAL);
		assertTrue(current() instanceof SimpleRequestView);

		// The account is gone from the server (deleted from another device): the server refuses the request.
		Client client = Preferences.getObject(activity, Client.class, "client");
		// Deletes the stored client's account on the server directly, so the next request is
		// refused for the account and not for a lack of taxis.
		Communicator.sendSyncPostRequest(AppDefines.SESSION_API_URL + "delete_client_account", true, "{\"clientId\":" + client.getId() + "}");
		drag(0, 12000); // north, to where taxis are
		waitFor(() -> !address().equals("Portal de Usme"));
		click(R.id.service_request_button);
		answerAlert("No ha sido posible la conexión con el servidor", AlertDialog.BUTTON_NEUTRAL);
		assertTrue(current() instanceof SimpleRequestView);
		// Neither refused request left a service on the server for this client.
		assertEquals(0, server.lastServiceId(client.getId()));
	}

	@Test
	public void cancelWithAReason() {
		Client client = storeClient("simple.cancel@example.com");
		int serviceId = requestRide(client);
		click(R.id.service_cancel_button);
		// While a taxi is still being sought, the cancel dialog shows takes_too_long and hides
		// takes_too_long_to_arrive.
		assertEquals(View.VISIBLE, view(R.id.takes_too_long_radio_button).getVisibility());
		assertEquals(View.GONE, view(R.id.takes_too_long_to_arrive_radio_button).getVisibility());
		click(R.id.found_one_radio_button);
		touch(R.id.accept_button);
		waitFor(() -> current() instanceof SimpleRequestView && alertText() != null);
		assertEquals("El servicio ha sido cancelado satisfactoriamente.", alertText());
		// The chosen radio button is stored on the server as the cancellation reason (found_one
		// becomes FOUND_ONE), along with the CANCELED_BY_CLIENT status.
		assertEquals("CANCELED_BY_CLIENT", server.service(serviceId).get("status"));
		assertEquals("FOUND_ONE", server.service(serviceId).get("cancellationReason"));
	}

	@Test
	public void requestWaitingTwoMinutesOffersToKeepSearchingOrCancel() {
		Client client = storeClient("simple.timeout@example.com");
		int serviceId = requestRide(client);
		OnServiceView ride = (OnServiceView) current();

		// Backdating the creation time by 121 s, just past two minutes, makes the screen show the
		// timeout alert.
		ride.serviceManager.getService().setCreationTime(System.currentTimeMillis() - 121000);
		// Keep searching leaves the service REQUESTED and resets the creation time to about now,
		// so the alert does not fire again at once.
		answerAlert("No hemos encontrado un vehículo disponible en este momento.", AlertDialog.BUTTON_POSITIVE); // Seguir buscando
		assertEquals("REQUESTED", server.service(serviceId).get("status"));
		assertTrue(System.currentTimeMillis() - ride.serviceManager.getService().getCreationTime() < 60000);

		// On the second timeout the neutral button cancels the ride and records TAKES_TOO_LONG as
		// the reason.
		ride.serviceManager.getService().setCreationTime(System.currentTimeMillis() - 121000);
		answerAlert("No hemos encontrado un vehículo disponible en este momento.", AlertDialog.BUTTON_NEUTRAL); // Cancelar
		waitFor(() -> current() instanceof SimpleRequestView);
		assertEquals("CANCELED_BY_CLIENT", server.service(serviceId).get("status"));
		assertEquals("TAKES_TOO_LONG", server.service(serviceId).get("cancellationReason"));
	}

	@Test
	public void gpsOffAsksForTheSettings() {
		storeClient("simple.gps@example.com");
		// Both the GPS and network providers are disabled, so the app finds location off at
		// launch.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		launch();
		waitFor(() -> "El servicio de localización está desactivado.".equals(alertText()));
		assertEquals("Configuración", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		answerAlert("desactivado", AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the system's location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
