/*
 * Drives the rider's app through a ride that is already under way and checks both the screens and
 * the server's record of the ride. Each test stores a client and brings its ride to the state it
 * needs: reserved, or confirmed and started by taxi 101's driver through startedRideTo. It then
 * clicks, types or moves the device, and waits until the view stack, the alerts and the server
 * agree. The server is read back by ride id, and the activity is restarted through controller and
 * launch.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.ChatMessage;
import com.renneren.settings.AppDefines;
import com.renneren.ui.view.ChatManager;
import com.renneren.ui.view.DRView;
import com.renneren.ui.view.chat.ChatView;
import com.renneren.user.ui.view.Inquiry.InquiryView;
import com.renneren.user.ui.view.controlcard.ControlCardView;
import com.renneren.user.ui.view.onservice.ChangeDestinationView;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What the rider does on OnServiceView while a ride is on. */
public class DuringRideTest extends AppTest {

	/**
	 * Fixed map points: ANDINO is a point part way along the ride to PARQUE_93, PARQUE_93 is that
	 * ride's destination, and MUSEO is where the changed destination's marker must end after the
	 * museum search.
	 */
	static final LatLng ANDINO = new LatLng(4.6669, -74.0530), PARQUE_93 = new LatLng(4.6765, -74.0482), MUSEO = new LatLng(4.6018, -74.0721);

	/**
	 * Looks the id up only inside the given container, which matters where two containers hold
	 * views with the same id, such as the cost of the previous and the new leg on the
	 * change-destination screen.
	 */
	private String text(int container, int id) {
		return ((TextView) view(container).findViewById(id)).getText().toString();
	}

	/**
	 * The stored client, at taxi 101's spot, asks on RequestView for a ride to the place the words
	 * find, or per hours without words; the ride is confirmed and started by taxi 101's driver.
	 */
	private int startedRideTo(Client client, String words) {
		// With words null, the per-hours switch takes the place of the destination search, so
		// there is no destination and no route to wait for.
		launchRequestView(new LatLng(TAXI_LAT, TAXI_LNG));
		if (words == null) click(R.id.service_per_hours_switch);
		else {
			search(R.id.destination_address_edit_text, words);
			waitForRoute();
		}
		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		// The id comes from the server once OnServiceView is on top. It is recorded in rides
		// before the driver confirms and starts the ride, and the alert shown after confirmation
		// is dismissed between the two.
		int id = server.lastServiceId(client.getId());
		rides.add(id);
		confirmRide(client, id);
		dismissAlert();
		startRide(client, id);
		return id;
	}

	/**
	 * Keeps only the digits, so "$12,300" gives 12300 whatever grouping mark the locale uses; text
	 * with no digit throws NumberFormatException.
	 */
	private static int cost(String text) {
		return Integer.parseInt(text.replaceAll("[^0-9]", ""));
	}

	/** The driver writes in the chat of the ride. */
	private static void driverWrites(int serviceId, String body) {
		ChatMessage message = new ChatMessage();
		message.setServiceId(serviceId);
		message.setFrom(ChatMessage.From.DRIVER);
		message.setBody(body);
		// A one-element array lets the lambda record the result, and only a send reported as ok
		// ends the wait.
		boolean[] sent = {false};
		ChatManager.send(message, (ok, messageId) -> sent[0] = ok);
		waitFor(() -> sent[0]);
	}

	/** The bodies of the chat's bubbles, in order. */
	private List<String> bubbles() {
		// Every child of the list must hold a message_text_view or the cast chain throws; the
		// order of the children is taken as the order of the messages.
		ViewGroup list = view(R.id.chat_list_container);
		List<String> bodies = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			bodies.add(((TextView) list.getChildAt(i).findViewById(R.id.message_text_view)).getText().toString());
		return bodies;
	}

	/**
	 * The rider gets a message while the chat is closed, opens the chat and answers, gets another
	 * message in the open chat, and leaves. After a restart, all three messages are loaded again.
	 */
	@Test
	public void chatWithTheDriver() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener only sees players created after it is set, so it is installed before the
		// push arrives; it keeps each player's shadow so the notification sound can be found by
		// its resource id.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Client client = storeClient("chat.driver@example.com");
		int id = reservedRide(client);
		DRView ride = current();

		// The chat is closed: the driver's message shows as the badge, with its sound.
		driverWrites(id, "Voy llegando");
		deliverPushes(client.getId());
		assertEquals(View.VISIBLE, view(R.id.chat_badge_image_view).getVisibility());
		assertEquals(R.drawable.m1, shadowOf(((ImageView) view(R.id.chat_badge_image_view)).getDrawable()).getCreatedFromResId());
		assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.activity && p.getState() == ShadowMediaPlayer.State.STARTED));
		// The sound must be seen first as started and then in the END state, so a player that is
		// never released fails the wait.
		waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.activity && p.getState() == ShadowMediaPlayer.State.END)); // played, then released

		click(R.id.chat_button);
		assertTrue(current() instanceof ChatView);
		waitFor(() -> bubbles().size() == 1);
		assertEquals("Voy llegando", bubbles().get(0));

		// The rider answers: the message reaches the server as typed and is marked sent.
		((TextView) view(R.id.message_text_edit)).setText("Ya salgo: 2 adultos + 1 niño & maletas");
		click(R.id.send_button);
		waitFor(() -> bubbles().size() == 2);
		// The view's private chatMessages list is read by reflection; the rider's message sits at
		// index 1 and must reach status SENT.
		List<ChatMessage> messages = ReflectionHelpers.getField(current(), "chatMessages");
		waitFor(() -> ReflectionHelpers.getField(messages.get(1), "status") == ChatMessage.Status.SENT);
		assertEquals("Ya salgo: 2 adultos + 1 niño & maletas", bubbles().get(1));
		// The edit box must be empty once the message has gone.
		assertEquals("", text(R.id.message_text_edit));

		// With the chat open, the next message shows in it.
		driverWrites(id, "Estoy en la esquina");
		deliverPushes(client.getId());
		waitFor(() -> bubbles().size() == 3);
		assertEquals("Estoy en la esquina", bubbles().get(2));

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Going back must return the same OnServiceView instance, and since the message was read
		// in the open chat, no badge is left.
		assertSame(ride, current());
		assertEquals(View.GONE, view(R.id.chat_badge_image_view).getVisibility());

		// The app restarts: the history loads from the server.
		controller.pause().stop().destroy();
		// The plate check proves the ride was restored before the chat opens, so the three bubbles
		// after the restart can only come from the server.
		launch();
		waitFor(() -> current() instanceof OnServiceView && "WOR512".equals(text(R.id.vehicle_plate_text_view)));
		click(R.id.chat_button);
		waitFor(() -> bubbles().size() == 3);
		assertEquals(Arrays.asList("Voy llegando", "Ya salgo: 2 adultos + 1 niño & maletas", "Estoy en la esquina"), bubbles());
	}

	@Test
	public void controlCardOfTheDriver() throws Exception {
		reservedRide(storeClient("tarjeta.control@example.com"));
		DRView ride = current();

		// The first tap on the driver's info fails because the server is down. The retry on the
		// alert's positive button runs after the restart and must open the control card with the
		// driver's data.
		server.stop();
		try {
			click(R.id.driver_and_vehicle_info_container);
			waitFor(() -> alertText() != null);
			assertEquals("No ha sido posible procesar tu solicitud, intentalo nuevamente.", alertText());
		} finally {
			// Restarted in finally so that a failed check here does not leave the server down.
			server.restart();
		}
		answerAlert("intentalo nuevamente", AlertDialog.BUTTON_POSITIVE); // Reintentar
		waitFor(() -> current() instanceof ControlCardView);
		assertEquals("WOR512", text(R.id.plate_text_view));
		assertEquals("Carlos Andrés Rojas", text(R.id.driver_name_text_view));
		assertEquals("TC-79456123", text(R.id.control_card_number_text_view));
		assertEquals("O+", text(R.id.rh_text_view));
		assertEquals("Sánitas", text(R.id.eps_text_view));
		assertEquals("Sura", text(R.id.arl_text_view));
		assertEquals("1", text(R.id.order_text_view));
		assertEquals("2027/06/30", text(R.id.due_date_text_view));
		assertEquals("Empresa Ejemplo S.A.S.", text(R.id.company_name_text_view));
		assertEquals("900000000-0", text(R.id.nit_text_view));
		ImageView photo = view(R.id.driver_photo_image_view);
		// The photo arrives later than the text, so the test waits until a bitmap is set.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ride, current());
	}

	@Test
	public void callTheDriver() {
		reservedRide(storeClient("llamada@example.com"));

		// While the permission is held, the button starts an ACTION_CALL intent for the driver's
		// number. Once CALL_PHONE is denied, the same button shows an alert, and the null check
		// proves that no second activity was started.
		click(R.id.service_call_button);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:3104567890", call.getDataString());

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		click(R.id.service_call_button);
		assertEquals("No se han otorgado los permisos suficientes para realizar esta llamada.", alertText());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void shareTheRide() {
		Client client = storeClient("compartir@example.com");
		int id = reservedRide(client);
		startRide(client, id);

		// The ride is started before sharing. The text names the rider, the plate and the driver,
		// and it links the route page by ride id, followed by the store link.
		click(R.id.service_share_button);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String link = AppDefines.SERVICE_ROUTE_URL + id;
		assertEquals("El usuario Ana Pérez se encuentra a bordo de un vehículo de placa WOR512, conductor Carlos Andrés Rojas.\n\n"
				+ "Mira su recorrido en " + link + "\n\nDescarga Mega Taxi VIP en " + AppDefines.getUserAppUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The destination is changed in three ways on one screen: by search, by dragging the map and
	 * by a favourite's star. Only the last choice is accepted, and a second change left by Back
	 * must not touch the ride.
	 */
	@Test
	public void changeTheDestination() {
		Client client = storeClient("cambio.destino@example.com");
		int id = startedRideTo(client, "parque 93");
		DRView ride = current();
		placeDevice(ANDINO.latitude, ANDINO.longitude); // half way

		click(R.id.service_change_destination_button);
		waitFor(() -> alertText() != null);
		// The cost so far is taken from the alert itself, so the format check tests the wording
		// and the grouping, not the amount; the same number must then show as the previous leg's
		// cost.
		int soFar = cost(alertText());
		assertEquals(String.format("Hasta el momento, el costo de tu servicio es de $%,d.\n\n¿Deseas cambiar tu destino?", soFar), alertText());
		answerAlert("cambiar tu destino", AlertDialog.BUTTON_POSITIVE); // Si, Cambiar
		waitFor(() -> current() instanceof ChangeDestinationView);
		assertEquals("$" + String.format("%,d", soFar), text(R.id.previous_service_details_container, R.id.service_cost_text_view));

		// By search: the new leg from here and its cost; the total adds the cost so far.
		search(R.id.destination_address_edit_text, "museo oro");
		waitFor(() -> text(R.id.service_total_cost_text_view).startsWith("$"));
		int museum = cost(text(R.id.new_service_details_container, R.id.service_cost_text_view));
		// For example, 8,300 so far and a museum leg of 12,100 must give a total of 20,400.
		assertEquals(soFar + museum, cost(text(R.id.service_total_cost_text_view)));
		assertEquals(View.VISIBLE, view(R.id.accept_button).getVisibility());
		String museumAddress = text(R.id.destination_address_edit_text);
		// Saving the museum as a favourite gives the map a star at MUSEO, which the third way
		// taps.
		click(R.id.destination_favorite_button);

		// By the map: the point under the pin, named by the geocoder, with its own cost.
		drag(0, -300);
		// Both a new address and a priced total have to appear; a leg cost different from the
		// museum's shows that the pin landed on another point.
		waitFor(() -> !text(R.id.destination_address_edit_text).equals(museumAddress) && text(R.id.service_total_cost_text_view).startsWith("$"));
		assertTrue(museum != cost(text(R.id.new_service_details_container, R.id.service_cost_text_view)));

		// By the favourite's star on the map.
		tap(MUSEO);
		waitFor(() -> text(R.id.destination_address_edit_text).equals(museumAddress) && text(R.id.service_total_cost_text_view).startsWith("$"));
		assertEquals(museum, cost(text(R.id.new_service_details_container, R.id.service_cost_text_view)));

		click(R.id.accept_button);
		// Accepting replaces the ride screen with a new OnServiceView; the server's address and
		// cost must match what it shows, and the destination marker must sit on MUSEO.
		waitFor(() -> current() instanceof OnServiceView && current() != ride);
		JSONObject service = server.service(id);
		assertEquals(museumAddress, service.get("destinationAddress"));
		// json-simple parses an integer cost as a Long, which %,d accepts.
		assertEquals(String.format("$%,d", service.get("cost")), text(R.id.service_cost_text_view));
		waitFor(() -> polylines().size() == 2);
		assertEquals(MUSEO, marker("destinationMapMarker").getPosition());
		assertEquals(Client.Status.ON_SERVICE, status());

		// Back leaves the destination as it was.
		DRView changed = current();
		click(R.id.service_change_destination_button);
		answerAlert("cambiar tu destino", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof ChangeDestinationView);
		search(R.id.destination_address_edit_text, "unicentro");
		waitFor(() -> text(R.id.service_total_cost_text_view).startsWith("$"));
		// Back after a priced search must bring a fresh ride screen that still has the museum as
		// destination, both on screen and on the server.
		click(R.id.back_button);
		waitFor(() -> current() instanceof OnServiceView && current() != changed);
		waitFor(() -> polylines().size() == 2);
		assertEquals(MUSEO, marker("destinationMapMarker").getPosition());
		assertEquals(museumAddress, server.service(id).get("destinationAddress"));
	}

	@Test
	public void backToTheOriginAsTheNewDestination() {
		Client client = storeClient("destino.origen@example.com");
		int id = startedRideTo(client, "parque 93");
		DRView ride = current();
		click(R.id.service_change_destination_button);
		answerAlert("cambiar tu destino", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof ChangeDestinationView && text(R.id.service_total_cost_text_view).startsWith("$"));

		// The rider taps the marker of the ride's origin: the ride goes back there.
		String origin = (String) server.service(id).get("originAddress");
		// Tapping the origin marker on the change screen makes the ride's origin address the new
		// destination, and the server must then store it.
		tap(marker("originMapMarker").getPosition());
		waitFor(() -> text(R.id.destination_address_edit_text).equals(origin) && text(R.id.service_total_cost_text_view).startsWith("$"));
		click(R.id.accept_button);
		waitFor(() -> current() instanceof OnServiceView && current() != ride);
		assertEquals(origin, server.service(id).get("destinationAddress"));
	}

	@Test
	public void nextRideAfterTheChangeOfDestinationWasLeft() {
		Client client = storeClient("destino.siguiente@example.com");
		int id = startedRideTo(client, "parque 93");
		click(R.id.service_change_destination_button);
		answerAlert("cambiar tu destino", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof ChangeDestinationView);
		click(R.id.back_button);
		waitFor(() -> current() instanceof OnServiceView);
		// The change screen is opened and left by Back, then the driver finishes the ride at 9000,
		// and the app goes back to the simple request screen.
		AppDefines.simpleRequest = true; // the end of the ride returns to the request screen
		driver(c -> ServiceApiManager.getInstance().finish(id, ServiceApiManager.DRIVER, true, 9000, false, c, null));
		deliverPushes(client.getId());
		waitFor(() -> current() instanceof SimpleRequestView && view(R.id.service_request_button_container).getVisibility() == View.VISIBLE);

		// The next ride, once confirmed, goes on: nothing still watches the ride before.
		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		int next = server.lastServiceId(client.getId());
		rides.add(next);
		confirmRide(client, next);
		dismissAlert();
		// Waits six seconds of wall time, with end fixed once, so anything still tied to the
		// earlier ride has time to act; afterwards, the new ride must still be WAITING_FOR_TAXI on
		// OnServiceView.
		long end = System.currentTimeMillis() + 6000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(Client.Status.WAITING_FOR_TAXI, status());
		assertTrue(current() instanceof OnServiceView);
	}

	@Test
	public void finishNearTheDestination() {
		Client client = storeClient("fin.destino@example.com");
		int id = startedRideTo(client, "parque 93");
		// Near the destination, finishing goes straight through: the cost shown during the ride is
		// the one charged, the server marks the ride COMPLETED, and the client moves to the
		// survey.
		int cost = cost(text(R.id.service_cost_text_view));
		placeDevice(PARQUE_93.latitude + 0.0004, PARQUE_93.longitude); // 44 m away

		click(R.id.service_finish_button);
		waitFor(() -> current() instanceof InquiryView);
		assertEquals(String.format("El valor a pagar es $%,d", cost), alertText());
		assertEquals("COMPLETED", server.service(id).get("status"));
		// The cast to long matches the Long that json-simple gives for integers.
		assertEquals((long) cost, server.service(id).get("cost"));
		assertEquals(Client.Status.ON_INQUIRY, status());
	}

	/** What the finish button does by the kind of ride, the GPS and the distance to the destination. */
	@Test
	public void finishRules() {
		// The rider cannot finish a per-hours ride: an alert appears, and the server keeps the
		// ride STARTED until the driver finishes it. The activity is then torn down so the second
		// client starts on a fresh one.
		Client perHours = storeClient("fin.horas@example.com");
		int hours = startedRideTo(perHours, null);
		click(R.id.service_finish_button);
		assertEquals("Contrataste un servicio por horas, no es posible finalizarlo.", alertText());
		dismissAlert();
		assertEquals("STARTED", server.service(hours).get("status"));
		driver(c -> ServiceApiManager.getInstance().finish(hours, ServiceApiManager.DRIVER, true, 20000, false, c, null));
		deliverPushes(perHours.getId());
		waitFor(() -> current() instanceof InquiryView);
		controller.pause().stop().destroy();

		Client client = storeClient("fin.reglas@example.com");
		int id = startedRideTo(client, "parque 93");
		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With both location providers off, the app cannot locate the rider and asks for location;
		// Cancel leaves the ride open.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(R.id.service_finish_button);
		assertEquals("Para finalizar el servicio, es necesario conocer tu ubicación actual.\n\nPor favor activa el servicio de localización", alertText());
		answerAlert("activa el servicio", AlertDialog.BUTTON_NEUTRAL); // Cancelar

		// The app restarts with the GPS on but no fix yet.
		controller.pause().stop().destroy();
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With the GPS on but no last known position, a different alert appears, since the
		// position is still missing.
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		launch();
		waitFor(() -> current() instanceof OnServiceView && view(R.id.service_finish_button).isShown());
		click(R.id.service_finish_button);
		assertEquals("No ha sido posible obtener tu ubicación actual, Inténtalo nuevamente.", alertText());
		dismissAlert();

		// 111 m from the destination: the cost up to here is asked first; "No" sends nothing.
		placeDevice(PARQUE_93.latitude + 0.001, PARQUE_93.longitude);
		click(R.id.service_finish_button);
		// Declining the early finish sends nothing: the status stays STARTED with no sub-status,
		// and the ride screen stays in place.
		answerAlert("el costo de tu servicio es de $", AlertDialog.BUTTON_NEUTRAL); // No: "Finalización anticipada"
		assertEquals("STARTED", server.service(id).get("status"));
		assertNull(server.service(id).get("subStatus"));
		assertTrue(current() instanceof OnServiceView);
	}
}
