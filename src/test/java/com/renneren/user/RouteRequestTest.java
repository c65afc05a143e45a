package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.renneren.client.entity.Client;
import com.renneren.entity.Route;
import com.renneren.settings.Preferences;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.manager.RateManager;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.servicerequest.RequestView;
import com.renneren.util.BasicRate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A request with route and fare on RequestView (AppDefines.simpleRequest false). */
public class RouteRequestTest extends AppTest {

	static final LatLng PARQUE_93 = new LatLng(4.6765, -74.0482), UNICENTRO = new LatLng(4.7023, -74.0419), AIRPORT = new LatLng(4.7016, -74.1469);

	@Test
	public void routeAndFareRequestOpensTheRideWithThem() {
		Client client = storeClient("ruta.tarifa@example.com");
		launchRequestView(PARQUE_93);
		assertTrue(current() instanceof RequestView);
		serverClock(10); // a Wednesday morning: no night surcharge
		// The device's geocoder names the origin, not the destination pin placed with it. With the
		// origin cleared too, the origin's address is checked first.
		click(R.id.origin_address_clear_button);
		assertEquals("¡La dirección de inicio no debe estar vacía!", text(R.id.service_request_alert_text_view));
		type(R.id.origin_address_edit_text, "Calle 93A #13-48");
		assertEquals("¡La dirección de destino no debe estar vacía!", text(R.id.service_request_alert_text_view));

		// Destination by search: the route is drawn, the whole route shown, the fare computed.
		search(R.id.destination_address_edit_text, "unicentro");
		waitForRoute();
		assertEquals("$6,500", text(R.id.service_normal_cost_text_view));
		assertEquals("$7,400", text(R.id.service_premium_cost_text_view));
		assertEquals("2.95 Km.", text(R.id.service_distance_text_view));
		assertEquals("7 min", text(R.id.service_duration_text_view));
		assertEquals(View.VISIBLE, view(R.id.service_request_button_container).getVisibility());
		List<Polyline> lines = polylines();
		assertEquals(1, lines.size());
		assertEquals(PARQUE_93, lines.get(0).getPoints().get(0));
		assertEquals(UNICENTRO, lines.get(0).getPoints().get(1));

		// Back from the whole route to the destination field; the user keeps it as a favourite.
		assertEquals(View.INVISIBLE, view(R.id.map_marker_image_view).getVisibility());
		click(R.id.show_full_route_button);
		waitFor(() -> map().getCameraPosition().target.equals(UNICENTRO) && view(R.id.map_marker_image_view).getVisibility() == View.VISIBLE);
		click(R.id.destination_favorite_button);
		String favourite = text(R.id.destination_address_edit_text);
		assertTrue(Preferences.getValue(activity, "FAVORITE_PLACES").contains(favourite));

		// Destination by dragging the map 240 m north: the geocoder names the new point after the
		// nearest place (Unicentro, "Av. Cra. 15 #124-30, Bogotá"), the fare follows.
		drag(0, 200);
		waitFor(() -> text(R.id.destination_address_edit_text).equals("Av. Cra. 15 #124-"));
		waitForRoute();
		assertFalse("$6,500".equals(text(R.id.service_normal_cost_text_view)));

		// Destination by the favourite's star on the map.
		tap(UNICENTRO);
		waitForRoute();
		assertEquals(favourite, text(R.id.destination_address_edit_text));
		assertEquals("$6,500", text(R.id.service_normal_cost_text_view));

		// Options: normal off turns premium on; plus finds no taxi near the origin; tip 1000.
		click(R.id.service_normal_switch);
		assertTrue(((CompoundButton) view(R.id.service_premium_switch)).isChecked());
		click(R.id.service_plus_switch);
		click(R.id.service_tip_plus_button);
		click(R.id.service_tip_plus_button);
		click(R.id.service_tip_minus_button);
		assertEquals("$1,000", text(R.id.service_tip_text_view));
		click(R.id.service_request_button);
		answerAlert("no hay vehículos en el área", AlertDialog.BUTTON_NEUTRAL);
		click(R.id.service_plus_switch);
		click(R.id.service_request_button);

		waitFor(() -> current() instanceof OnServiceView);
		JSONObject service = server.service(server.lastServiceId(client.getId()));
		assertEquals(6500L, service.get("cost"));
		assertEquals(1000L, service.get("tip"));
		assertEquals(false, service.get("normal"));
		assertEquals(true, service.get("premium"));
		assertEquals(favourite, service.get("destinationAddress"));
		assertEquals(UNICENTRO.latitude, (double) service.get("destinationLatitude"), 1e-9);
		assertEquals(UNICENTRO.longitude, (double) service.get("destinationLongitude"), 1e-9);
		assertEquals(Client.Status.LOOKING_FOR_TAXI, Preferences.getObject(activity, Client.class, "client").getStatus());
		assertEquals("$7,400", text(R.id.service_cost_text_view));
		assertEquals("2.95 Km.", text(R.id.service_distance_text_view));
		waitFor(() -> !polylines().isEmpty());
	}

	@Test
	public void perHoursRequestGoesWithoutARoute() {
		Client client = storeClient("por.horas@example.com");
		launchRequestView(PARQUE_93);
		assertEquals("Calle 93A #13-", text(R.id.origin_address_edit_text));
		click(R.id.service_per_hours_switch);
		assertEquals(View.GONE, view(R.id.destination_address_container).getVisibility());
		assertEquals("$20,000", text(R.id.service_normal_cost_text_view));
		click(R.id.service_per_hours_minus_button);
		for (int i = 0; i < 12; i++)
			click(R.id.service_per_hours_plus_button);
		assertEquals("12 h.", text(R.id.service_per_hours_text_view));
		click(R.id.service_per_hours_minus_button);
		assertEquals("$220,000", text(R.id.service_normal_cost_text_view));
		// No destination is asked for in this mode.
		assertEquals(View.VISIBLE, view(R.id.service_request_button_container).getVisibility());

		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		JSONObject service = server.service(server.lastServiceId(client.getId()));
		assertEquals(11L, service.get("hours"));
		assertEquals(220000L, service.get("cost"));
		assertEquals("$220,000", text(R.id.service_cost_text_view));
	}

	@Test
	public void routeErrorShowsItsAlert() {
		storeClient("sin.ruta@example.com");
		launchRequestView(new LatLng(4.1420, -73.6266)); // Villavicencio, far from the places the server knows
		drag(0, 100);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No hemos encontrado una ruta para tu recorrido, int\u00e9ntalo nuevamente.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The fare rules the jobs rest on, fed with legs as RequestView and OnServiceView build them. */
	@Test
	public void fareRules() {
		// Minimum: a leg that goes nowhere (origin and destination pins together) still costs the
		// minimum, with the quality factor for a premium taxi. The build's company (MEGA_TAXI_VIP)
		// rounds to 100, 50 down.
		serverClock(10);
		assertEquals(4400, fare(false, leg(PARQUE_93, PARQUE_93)));
		assertEquals(5000, fare(true, leg(PARQUE_93, PARQUE_93)));
		// A premium leg of 800 m, dearer than the plain minimum, still costs the premium minimum.
		assertEquals(5000, fare(true, leg(PARQUE_93, new LatLng(4.6837, -74.0482))));
		assertEquals(2400, BasicRate.round(2450));
		assertEquals(2500, BasicRate.round(2466.8));

		// Night surcharge by the server's clock, whatever the device's.
		assertEquals(6500, fare(false, leg(PARQUE_93, UNICENTRO)));
		serverClock(22);
		assertEquals(8600, fare(false, leg(PARQUE_93, UNICENTRO)));
		// Holidays by the day's own year: Ascension Monday 2024 and 8 December are; Holy Thursday
		// 2019's date, 18 April, is an ordinary day in 2024.
		serverClock(2024, Calendar.MAY, 13, 10);
		assertEquals(8600, fare(false, leg(PARQUE_93, UNICENTRO)));
		serverClock(2025, Calendar.DECEMBER, 8, 10);
		assertEquals(8600, fare(false, leg(PARQUE_93, UNICENTRO)));
		serverClock(2024, Calendar.APRIL, 18, 10);
		assertEquals(6500, fare(false, leg(PARQUE_93, UNICENTRO)));

		// Airport: charged on the leg that reaches it, not again on the leg that leaves it.
		serverClock(10);
		assertEquals(18300, fare(false, leg(PARQUE_93, UNICENTRO), leg(UNICENTRO, AIRPORT)));
		assertEquals(13500, fare(false, leg(PARQUE_93, UNICENTRO), leg(UNICENTRO, AIRPORT), leg(AIRPORT, PARQUE_93)));

		// Night: a later leg is not charged again when any earlier leg already was (here the
		// second, priced on its own first; the first was not).
		serverClock(22);
		Route charged = leg(UNICENTRO, AIRPORT);
		fare(false, charged);
		assertEquals(13500, fare(false, leg(PARQUE_93, UNICENTRO), charged, leg(AIRPORT, PARQUE_93)));
	}

	/** The fare of the last leg, as the job prices a route list. */
	private static int fare(boolean premium, Route... legs) {
		return RateManager.calculateRate(Arrays.asList(legs), DRActivity.getServerTime(), premium, true).getCost();
	}

	/** The server's clock, as the version check left it: a Wednesday at the hour given. */
	private static void serverClock(int hour) {
		serverClock(2024, Calendar.MAY, 15, hour);
	}

	/** The server's clock, as the version check left it: that day at the hour given. */
	private static void serverClock(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hour, 0, 0);
		ReflectionHelpers.setStaticField(DRActivity.class, "serverTime", c.getTimeInMillis());
		ReflectionHelpers.setStaticField(DRActivity.class, "loadServerTime", System.currentTimeMillis());
	}
}
