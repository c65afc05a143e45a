/*
 * Plays a ride through from the rider's side: AppTest's helpers create and advance the service,
 * the driver's actions are sent through ServiceApiManager as the driver's app sends them, and the
 * pushes the server queues for the client are delivered to the app. Each test then checks the
 * screen, the client status, the notifications posted and the service record on the server.
 * deliverPushes and deliver hand pushes over while the activity runs, and driverPushedAtOnce
 * delivers them before the main looper can poll. `latePushesAndTheStatusPoll` holds pushes back to
 * replay them out of order, or not at all.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.renneren.client.entity.Client;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.entity.Inquiry;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Strings;
import com.renneren.ui.view.DRView;
import com.renneren.user.firebase.MessagingService;
import com.renneren.user.ui.view.Inquiry.InquiryView;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ride's course after a request: the driver's actions and the pushes that tell of them. */
public class RideTest extends AppTest {

	/**
	 * wholeCourse moves the shared taxi, and every later test expects it back at
	 * TAXI_LAT/TAXI_LNG.
	 */
	@After
	public void restore() {
		server.setTaxiLocation(TAXI, TAXI_LAT, TAXI_LNG);
	}

	private static boolean near(Marker m, double lat, double lng) {
		// A tolerance of 1e-5 degrees, roughly a metre; a missing marker counts as not near, so
		// waitFor keeps polling until it appears.
		return m != null && Math.abs(m.getPosition().latitude - lat) < 1e-5 && Math.abs(m.getPosition().longitude - lng) < 1e-5;
	}

	private Notification notification(int id) {
		// Robolectric's shadow keeps posted notifications by id; a null result means none is
		// posted under that id.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String textOf(Notification n) {
		// Joined as "title / text", the form used by the expected strings, e.g. "Completado /
		// Servicio finalizado".
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/**
	 * Plays the driver's call and hands the app the pushes it queues at once, before the main looper
	 * runs again (as setting up the service would): the app's own status poll, every 5 s, would
	 * otherwise be first to tell of the change. The call's status comes later, into the array.
	 */
	private static int[] driverPushedAtOnce(Client client, Consumer<ApiCompletion.ServiceManagerSimpleCompletion> call) throws InterruptedException {
		// A real MessagingService instance, created by Robolectric, so its own onMessageReceived
		// handles the pushes.
		MessagingService fcm = Robolectric.setupService(MessagingService.class);
		int[] status = {0};
		// The status stays 0 until the driver call's callback sets it, so callers wait for a
		// non-zero value.
		call.accept(c -> status[0] = c);
		List<Map<String, String>> pushes;
		// Polls the server's queue for this client every 10 ms for up to 20 s; the loop ends at
		// the first non-empty batch, and on timeout the list is empty and nothing is delivered.
		for (long end = System.currentTimeMillis() + 20000; (pushes = server.takePushes(client.getId())).isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(10);
		for (Map<String, String> data : pushes) fcm.onMessageReceived(new RemoteMessage(data));
		return status;
	}

	@Test
	public void wholeCourse() {
		Client client = storeClient("ride.course@example.com");
		// requestRide returns the new service's id, which every server lookup below uses.
		int id = requestRide(client);

		// The confirmation's alert names the taxi's plate, and the client then waits for the taxi.
		confirmRide(client, id);
		assertEquals("Tu solicitud ha sido confirmada por el vehículo de placa WOR512", alertText());
		dismissAlert();
		assertEquals(Client.Status.WAITING_FOR_TAXI, status());
		assertEquals("Carlos Andrés Rojas", text(R.id.driver_name_text_view));
		assertEquals("Hyundai i10", text(R.id.vehicle_brand_text_view));
		assertEquals("WOR512", text(R.id.vehicle_plate_text_view));
		// The code shown to the rider is the one the server generated for this service.
		assertEquals("" + server.service(id).get("verificationCode"), text(R.id.verification_code_text_view));
		waitFor(() -> near(marker(null), TAXI_LAT, TAXI_LNG));
		// The taxi is moved by +0.003 latitude and -0.002 longitude, and the marker must follow
		// without a push.
		server.setTaxiLocation(TAXI, TAXI_LAT + 0.003, TAXI_LNG - 0.002); // the taxi drives on
		waitFor(() -> near(marker(null), TAXI_LAT + 0.003, TAXI_LNG - 0.002));

		// The driver's "notify" call queues the arrival push, which posts notification 0.
		Communicator.sendSyncPostRequest(AppDefines.SERVICE_API_URL + "notify", true, "{\"id\":" + id + "}"); // the driver has arrived
		deliverPushes(client.getId());
		assertEquals("!Llegó¡ / Tu taxi ha llegado", textOf(notification(0)));

		startRide(client, id);
		// Once the ride starts, the finish button appears and the verification code is hidden.
		assertEquals(View.VISIBLE, view(R.id.service_finish_button).getVisibility());
		assertEquals(View.GONE, view(R.id.verification_code_text_view).getVisibility());

		// The driver changes the destination to Museo del Oro: his app sends the ride with its new leg.
		Object[] ride = new Object[2];
		// The driver's current ride and its legs are fetched as the driver's app sees them; the
		// callback fills the array, because lambdas can only write to captured objects.
		ServiceApiManager.getInstance().driverService(DRIVER, (code, service, routes, rider) -> {
			ride[0] = service;
			ride[1] = routes;
		}, null);
		waitFor(() -> ride[0] != null);
		Service service = (Service) ride[0];
		Route leg = ((List<Route>) ride[1]).get(0);
		service.setDestinationAddress("Cra. 6 #15-88, Bogotá");
		// The new destination is set both on the service and on its first leg, then sent as a
		// change made by the driver.
		service.setDestinationLatitude(4.6018);
		service.setDestinationLongitude(-74.0721);
		leg.setDestinationAddress(service.getDestinationAddress());
		leg.setDestinationLatitude(4.6018);
		leg.setDestinationLongitude(-74.0721);
		int[] changed = {0};
		ServiceApiManager.getInstance().changeDestination(service, (List<Route>) ride[1], "DRIVER", null, null, (code, serviceId) -> changed[0] = code, null);
		waitFor(() -> changed[0] == 1);
		// The screen is captured before the push, so the wait needs a replaced screen as well as
		// the destination marker at 4.6018, -74.0721.
		DRView before = current();
		deliverPushes(client.getId());
		waitFor(() -> current() != before && near(marker("destinationMapMarker"), 4.6018, -74.0721));

		// A finish flagged true completes the ride at cost 12000 without asking the rider, and the
		// app returns to the simple request screen.
		driver(c -> ServiceApiManager.getInstance().finish(id, "DRIVER", true, 12000, false, c, null));
		deliverPushes(client.getId());
		waitFor(() -> current() instanceof SimpleRequestView);
		assertEquals(Client.Status.LOGGED, status());
		assertEquals("COMPLETED", server.service(id).get("status"));
		// The server keeps the cost as a Long, hence 12000L.
		assertEquals(12000L, server.service(id).get("cost"));

		Inquiry complaint = new Inquiry(); // a complaint about the ride, as the survey sends it
		complaint.setServiceId(id);
		complaint.setType(Inquiry.Type.DRIVER);
		complaint.setComments("El conductor no aceptó el pago con billete grande");
		assertEquals("1", Communicator.sendSyncPostRequest(Strings.INQUIRY_SAVE, true, complaint.toString()));
		// The complaint is the client's first inquiry, and its id drives the expected reply
		// notification.
		int complaintId = ((Number) server.inquiries(client.getId()).get(0).get("id")).intValue();
		server.answerInquiry(complaintId, "Hemos hablado con el conductor.");
		deliverPushes(client.getId());
		// The id is zero-padded to six digits, so an id of 42 reads "000042".
		assertEquals(String.format("Respuesta / Respuesta PQR No. %06d", complaintId), textOf(notification(0)));
	}

	@Test
	public void driverCancels() throws InterruptedException {
		Client client = storeClient("ride.cancel@example.com");
		// reservedRide starts from a ride the driver has already confirmed.
		int id = reservedRide(client);

		// The cancel pushes are delivered before the status poll can run, so the push path is what
		// updates the screen.
		int[] cancelled = driverPushedAtOnce(client, c -> ServiceApiManager.getInstance().driverCancel(id, Service.CancellationReason.WRONG_ADDRESS, c, null));
		waitFor(() -> cancelled[0] != 0 && current() instanceof SimpleRequestView && alertText() != null);
		assertEquals(1, cancelled[0]);
		// The reason WRONG_ADDRESS is shown as its Spanish text.
		assertEquals("El servicio ha sido cancelado por el conductor.\n\nMotivo: Dirección errada", alertText());
		// The origin field is filled again from the cancelled ride.
		assertEquals("Cra. 11 #82-", text(R.id.origin_address_edit_text));
		assertEquals(Client.Status.LOGGED, status());
		assertEquals("CANCELED_BY_DRIVER", server.service(id).get("status"));
	}

	@Test
	public void earlyFinishes() {
		Client client = storeClient("ride.early@example.com");
		int id = reservedRide(client);
		startRide(client, id);

		// The driver asks to finish; the rider says no, and the status poll does not ask again.
		driver(c -> ServiceApiManager.getInstance().finish(id, "DRIVER", false, 8500, false, c, null));
		deliverPushes(client.getId());
		answerAlert("El conductor desea finalizar el servicio.\n\nHasta el momento, el costo es de $8,500.", AlertDialog.BUTTON_NEUTRAL); // No
		// Refusing clears the server's subStatus; the wait also covers the loading view, so the
		// answer has been fully handled.
		waitFor(() -> server.service(id).get("subStatus") == null && !activity.findViewById(R.id.loading_view).isShown());
		AlertDialog answered = (AlertDialog) ShadowDialog.getLatestDialog();
		// The wait runs 6 s, past one 5 s status poll; the latest dialog is still the one
		// answered, so the poll did not ask again.
		long end = System.currentTimeMillis() + 6000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertSame(answered, ShadowDialog.getLatestDialog());

		// The rider asks to finish here; the driver goes on.
		click(R.id.service_finish_button);
		answerAlert("¿Deseas finalizarlo ahora?", AlertDialog.BUTTON_POSITIVE);
		// The rider's request sets subStatus FINISHING_BY_CLIENT and leaves a loading view whose
		// text starts "Esperando".
		waitFor(() -> "FINISHING_BY_CLIENT".equals(server.service(id).get("subStatus")));
		waitFor(() -> ((TextView) activity.findViewById(R.id.loading_text_view)).getText().toString().startsWith("Esperando"));
		assertTrue(activity.findViewById(R.id.loading_view).isShown());
		// The driver call reports status 4 when the driver declines the rider's request to finish.
		assertEquals(4, driver(c -> ServiceApiManager.getInstance().notFinish(id, "DRIVER", c, null)));
		deliverPushes(client.getId());
		waitFor(() -> "El conductor ha decidido continuar con el servicio".equals(alertText()) && !activity.findViewById(R.id.loading_view).isShown());
		dismissAlert();

		// The driver asks again, and the rider accepts.
		driver(c -> ServiceApiManager.getInstance().finish(id, "DRIVER", false, 9000, false, c, null));
		deliverPushes(client.getId());
		// Accepting completes the ride at 9000; this time the survey screen opens and shows the
		// amount to pay.
		answerAlert("el costo es de $9,000", AlertDialog.BUTTON_POSITIVE); // Si, finalizar
		waitFor(() -> current() instanceof InquiryView);
		assertEquals("El valor a pagar es $9,000", alertText());
		assertEquals(Client.Status.ON_INQUIRY, status());
		assertEquals("COMPLETED", server.service(id).get("status"));
		assertEquals(9000L, server.service(id).get("cost"));
	}

	@Test
	public void pushWhileInTheBackground() throws InterruptedException {
		Client client = storeClient("ride.background@example.com");
		int id = reservedRide(client);
		startRide(client, id);
		DRView ride = current();

		// While paused, the completion push only posts a notification and marks the activity's
		// intent with SERVICE_COMPLETE; the ride screen stays.
		controller.pause();
		driverPushedAtOnce(client, c -> ServiceApiManager.getInstance().finish(id, "DRIVER", true, 15000, false, c, null));
		assertEquals("Completado / Servicio finalizado", textOf(notification(MessagingService.SERVICE_COMPLETE)));
		assertTrue(activity.getIntent().hasExtra("SERVICE_COMPLETE"));
		assertSame(ride, current());

		AppDefines.simpleRequest = false; // a completion then opens the survey
		// On resume the marked intent is handled: the survey opens with the amount, the extra is
		// removed and the notification is cleared.
		controller.resume();
		waitFor(() -> current() instanceof InquiryView);
		assertEquals("El valor a pagar es $15,000", alertText());
		assertEquals(Client.Status.ON_INQUIRY, status());
		assertFalse(activity.getIntent().hasExtra("SERVICE_COMPLETE"));
		assertNull(notification(MessagingService.SERVICE_COMPLETE));
	}

	@Test
	public void cancelNotificationOfAClosedApp() throws Exception {
		Client client = storeClient("ride.closed@example.com");
		int id = requestRide(client);
		rides.add(id);
		// The activity is destroyed while the request is still searching, so both pushes can only
		// post notifications.
		controller.pause().stop().destroy(); // the rider leaves the app while it searches
		driver(c -> ServiceApiManager.getInstance().confirm(id, TAXI, DRIVER, c, null));
		deliverPushes(client.getId());
		driver(c -> ServiceApiManager.getInstance().driverCancel(id, Service.CancellationReason.WRONG_ADDRESS, c, null));
		deliverPushes(client.getId());

		// Both notifications show; a tap on the cancel one opens the app with its event and reason.
		assertEquals("Confirmado / Servicio confirmado", textOf(notification(MessagingService.SERVICE_CONFIRM)));
		// Firing the cancel notification's content intent starts the activity; Robolectric records
		// the started intent, whose extras carry the event and the reason's name.
		notification(MessagingService.SERVICE_CANCEL).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(opened.hasExtra("SERVICE_CANCEL"));
		assertEquals("WRONG_ADDRESS", opened.getStringExtra("REASON"));
	}

	@Test
	public void latePushesAndTheStatusPoll() {
		Client client = storeClient("ride.guards@example.com");
		int id = requestRide(client);
		driver(c -> ServiceApiManager.getInstance().confirm(id, TAXI, DRIVER, c, null));
		// The confirm pushes are taken from the queue and kept, so the same batch can be delivered
		// again later.
		List<Map<String, String>> confirm = server.takePushes(client.getId());
		deliver(confirm);
		waitFor(() -> alertText() != null && alertText().contains("de placa"));
		dismissAlert();
		DRView reserved = current();
		// A repeated confirm neither replaces the reserved screen nor opens another alert.
		deliver(confirm); // repeated
		assertSame(reserved, current());
		assertNull(alert());

		// The start push is lost: the status poll brings the start.
		driver(c -> ServiceApiManager.getInstance().start(id, c, null));
		// The start pushes are taken but not delivered, so only the status poll can move the
		// client to ON_SERVICE.
		List<Map<String, String>> start = server.takePushes(client.getId());
		waitFor(() -> status() == Client.Status.ON_SERVICE);
		DRView started = current();
		assertTrue(started instanceof OnServiceView && started != reserved);
		// Once the ride is on service, a late start push and an old confirm change neither the
		// screen nor the status.
		deliver(start); // late
		deliver(confirm);
		assertSame(started, current());
		assertEquals(Client.Status.ON_SERVICE, status());

		driver(c -> ServiceApiManager.getInstance().finish(id, "DRIVER", true, 10000, false, c, null));
		List<Map<String, String>> complete = server.takePushes(client.getId());
		deliver(complete);
		waitFor(() -> current() instanceof SimpleRequestView);
		DRView request = current();
		// After completion, the completion, start and confirm pushes are replayed together; the
		// request screen, the LOGGED status and the absence of an alert all remain.
		List<Map<String, String>> late = new ArrayList<>(complete);
		late.addAll(start);
		late.addAll(confirm);
		deliver(late);
		assertSame(request, current());
		assertEquals(Client.Status.LOGGED, status());
		assertNull(alert());
	}
}
