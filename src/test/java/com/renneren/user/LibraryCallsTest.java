/*
 * Makes the driver-side calls of ServiceApiManager, SessionApiManager, AlertApiManager and
 * StatusManager against the test server. Every call goes through call(), which clears got, runs
 * the request and waits until a completion or the ErrorHandler stores what it received, so each
 * result can be compared as one array. One long test takes a service from the driver's login
 * through pricing, request, confirm, start, finish and survey, then a second service that is
 * cancelled, profile updates and taxi status. The other tests cover a zero status and an
 * unreachable server.
 */
package com.renneren.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.alert.AlertApiManager;
import com.renneren.data.api.service.ServiceApiManager;
import com.renneren.data.api.session.SessionApiManager;
import com.renneren.entity.DriverCard;
import com.renneren.entity.Inquiry;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.JSONSerializer;

import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;

/** The calls the shared library offers the driver's app, made as that app makes them. */
public class LibraryCallsTest extends AppTest {

	/**
	 * Ids passed for the taxi and the driver; the taxi returned by the login must have id TAXI.
	 */
	private static final int TAXI = 104, DRIVER = 204;

	private final ServiceApiManager services = ServiceApiManager.getInstance();
	private final SessionApiManager session = SessionApiManager.getInstance();
	/**
	 * The last values received; null means nothing has arrived yet.
	 */
	private Object[] got;

	/**
	 * A status the library treats as an error arrives as "error" plus that status, and a network
	 * failure arrives as "network", so both can be told apart from a completion.
	 */
	private final ErrorHandler handler = new ErrorHandler(null, new ErrorHandler.Handler() {
		@Override
		public boolean handle(JSONObject response) {
			got("error", response.get("status"));
			return true;
		}

		@Override
		public void handleNetworkError() {
			got("network");
		}
	});

	private void got(Object... values) {
		got = values;
	}

	/** Makes the call and waits for what its completion (or the handler) receives. */
	private Object[] call(Runnable call) {
		// Cleared before the call so that an earlier result cannot end the wait; a call whose
		// callbacks never fire keeps the test waiting.
		got = null;
		call.run();
		waitFor(() -> got != null);
		return got;
	}

	@Test
	public void driverSideOfOneService() throws Exception {
		int clientId = server.addClient("Pedro Gil", "library.driver@example.com", "3009876543", "secreta");

		// Status 1 means success; the taxi comes back as a JSON string and is parsed.
		Object[] login = call(() -> session.entertainmentLogin("TGP305", "1234", "token-tableta", (status, taxi) -> got(status, taxi), handler));
		assertEquals(1, login[0]);
		Taxi taxi = JSONSerializer.toObject((String) login[1], Taxi.class);
		assertEquals(TAXI, taxi.getId());

		// The request starts where the taxi stands and has one route of 2.1 km, 420 s and 9000, so
		// the priced service must echo 9000 and 420.
		Service request = new Service();
		request.setClientId(clientId);
		request.setType(Service.Type.BASIC);
		request.setOriginAddress("Parque de Usaquén");
		request.setOriginLatitude(taxi.getLatitude());
		request.setOriginLongitude(taxi.getLongitude());
		Route route = new Route();
		route.setOriginLatitude(taxi.getLatitude());
		route.setOriginLongitude(taxi.getLongitude());
		route.setDestinationLatitude(4.7023);
		route.setDestinationLongitude(-74.0419);
		route.setDistance(2.1f);
		route.setDuration(420);
		route.setCost(9000);
		Rate rate = new Rate();
		rate.setCost(9000);
		List<Route> routes = Collections.singletonList(route);

		JSONObject calculated = (JSONObject) call(() -> services.calculate(request, routes, null, rate, json -> got(json), handler))[0];
		Service priced = JSONSerializer.toObject((JSONObject) calculated.get("service"), Service.class);
		assertEquals(9000, priced.getCost());
		assertEquals(420, priced.getDuration());

		// json-simple gives integers as Long, hence 1L and the intValue of the id.
		JSONObject requested = (JSONObject) call(() -> services.driverRequest(priced, routes, rate, null, json -> got(json), handler))[0];
		assertEquals(1L, requested.get("status"));
		int id = ((Long) requested.get("id")).intValue();

		@SuppressWarnings("unchecked")
		List<Service> open = (List<Service>) call(() -> services.available(taxi, taxi.getLatitude(), taxi.getLongitude(), list -> got(list), handler))[0];
		assertTrue(open.stream().anyMatch(s -> s.getId() == id && s.getStatus() == Service.Status.REQUESTED));

		assertArrayEquals(new Object[] {1}, call(() -> services.confirm(id, TAXI, DRIVER, status -> got(status), handler)));
		// After confirm, the taxi's status poll returns the ride as RESERVED with no sub-status
		// and cost 9000.
		assertArrayEquals(new Object[] {id, Service.Status.RESERVED, null, 9000, true}, taxiStatus());

		Object[] mine = call(() -> services.driverService(DRIVER, (status, service) -> got(status, service), handler));
		assertEquals(1, mine[0]);
		assertEquals(id, ((Service) mine[1]).getId());
		mine = call(() -> services.taxiService(TAXI, (status, service) -> got(status, service), handler));
		assertEquals(id, ((Service) mine[1]).getId());
		// driverService and taxiService are each tried with their four-value callback, which adds
		// the routes and the client; byDriver is effectively final in each pass, so the lambda can
		// capture it.
		for (boolean byDriver : new boolean[] {true, false}) {
			Object[] all = call(() -> {
				if (byDriver) services.driverService(DRIVER, (status, service, r, client) -> got(status, service, r, client), handler);
				else services.taxiService(TAXI, (status, service, r, client) -> got(status, service, r, client), handler);
			});
			assertEquals(1, all[0]);
			assertEquals(id, ((Service) all[1]).getId());
			assertEquals(9000, ((Route) ((List<?>) all[2]).get(0)).getCost());
			assertEquals(clientId, ((Client) all[3]).getId());
		}

		// The eleven values are stored in order; only status, a positive time, service, routes,
		// rate, taxi, driver, card and client are checked.
		Object[] tablet = call(() -> services.entertainmentService(TAXI, (status, time, service, r, rt, t, driver, card, client, logo, signature)
				-> got(status, time, service, r, rt, t, driver, card, client, logo, signature), handler));
		assertEquals(1, tablet[0]);
		assertTrue((long) tablet[1] > 0);
		assertEquals(id, ((Service) tablet[2]).getId());
		assertEquals(1, ((List<?>) tablet[3]).size());
		assertEquals(9000, ((Rate) tablet[4]).getCost());
		assertEquals("TGP305", ((Taxi) tablet[5]).getPlate());
		assertEquals("Martha Cecilia Gómez", ((Driver) tablet[6]).getName());
		assertEquals("TC-41987654", ((DriverCard) tablet[7]).getCardNumber());
		assertEquals("Pedro Gil", ((Client) tablet[8]).getName());

		assertArrayEquals(new Object[] {1}, call(() -> services.start(id, status -> got(status), handler)));
		assertArrayEquals(new Object[] {1}, call(() -> services.saveNumberOfPassengers(3, id, status -> got(status), handler)));
		// A finish by the driver at 7000 leaves the ride STARTED, with FINISHING_BY_DRIVER and
		// cost 7000. notFinish answers 4 and restores cost 9000 with no sub-status, and then the
		// two-argument finish completes the ride.
		assertArrayEquals(new Object[] {1}, call(() -> services.finish(id, ServiceApiManager.DRIVER, false, 7000, false, status -> got(status), handler)));
		assertArrayEquals(new Object[] {id, Service.Status.STARTED, Service.SubStatus.FINISHING_BY_DRIVER, 7000, true}, taxiStatus());
		assertArrayEquals(new Object[] {4}, call(() -> services.notFinish(id, ServiceApiManager.DRIVER, status -> got(status), handler)));
		assertArrayEquals(new Object[] {id, Service.Status.STARTED, null, 9000, true}, taxiStatus());
		assertArrayEquals(new Object[] {1}, call(() -> services.finish(id, status -> got(status), handler)));
		assertEquals("COMPLETED", server.service(id).get("status"));

		assertArrayEquals(new Object[] {1}, call(() -> services.saveInquiry(id, Inquiry.Type.DRIVER, 4f, "Puntual", status -> got(status), handler)));
		assertNotNull(call(() -> services.getQrImageUrl(id, url -> got(url), handler))[0]);

		// A second request, which the driver takes and then cancels.
		int second = ((Long) ((JSONObject) call(() -> services.driverRequest(priced, routes, rate, null, json -> got(json), handler))[0]).get("id")).intValue();
		// The second service is confirmed by the same taxi and driver, then cancelled by the
		// driver.
		assertArrayEquals(new Object[] {1}, call(() -> services.confirm(second, TAXI, DRIVER, status -> got(status), handler)));
		assertArrayEquals(new Object[] {1}, call(() -> services.driverCancel(second, Service.CancellationReason.CLIENT_DOES_NOT_RESPOND, status -> got(status), handler)));
		assertEquals("CANCELED_BY_DRIVER", server.service(second).get("status"));

		String photo = server.getUrl() + "photos/driver-201.png";
		assertArrayEquals(new Object[] {1}, call(() -> session.updateClientImage(clientId, photo, status -> got(status), handler)));
		assertEquals(photo, server.client(clientId).get("photo"));

		assertArrayEquals(new Object[] {1}, call(() -> session.changeDriverPassword(DRIVER, "1234", "5678", status -> got(status), handler)));
		// A wrong old password answers 2 and changes nothing; the last call restores "1234", so
		// the driver's password ends as it began.
		assertArrayEquals(new Object[] {2}, call(() -> session.changeDriverPassword(DRIVER, "1234", "0000", status -> got(status), handler)));
		assertArrayEquals(new Object[] {1}, call(() -> session.changeDriverPassword(DRIVER, "5678", "1234", status -> got(status), handler)));

		// BUSY and then FREE, so the taxi ends the test free; status is effectively final in each
		// pass, as the lambda needs.
		for (Taxi.Status status : new Taxi.Status[] {Taxi.Status.BUSY, Taxi.Status.FREE}) {
			assertArrayEquals(new Object[] {status}, call(() -> StatusManager.changeStatus(TAXI, status, changeStatus())));
			assertEquals(status.name(), server.taxi(TAXI).get("status"));
		}
	}

	/**
	 * The "completion" tag would show if the completion had run; instead the result must come from
	 * the handler, with the status as the server's Long 0.
	 */
	@Test
	public void statusOfZeroGoesToTheHandlerAndNotTheCompletion() {
		// The server answers 0 to a party it does not know.
		assertArrayEquals(new Object[] {"error", 0L}, call(() -> services.notFinish(1, "PASAJERO", status -> got("completion", status), handler)));
	}

	@Test
	public void unreachableServer() throws Exception {
		// With the server stopped, a call with a handler reports "network", calls with a null
		// handler get 0 and null through their completion, and StatusManager reports failure;
		// finally restarts the server.
		server.stop();
		try {
			assertArrayEquals(new Object[] {"network"}, call(() -> services.start(1, status -> got("completion", status), handler)));
			assertArrayEquals(new Object[] {0, null}, call(() -> session.entertainmentLogin("TGP305", "1234", "t", (status, taxi) -> got(status, taxi), null)));
			assertArrayEquals(new Object[] {0, null}, call(() -> AlertApiManager.getInstance().alert(1, (status, alert) -> got(status, alert), null)));
			assertArrayEquals(new Object[] {"failed"}, call(() -> StatusManager.changeStatus(TAXI, Taxi.Status.BUSY, changeStatus())));
		} finally {
			server.restart();
		}
	}

	/** Polled with no ErrorHandler, as the rider's status poll is: the reply carries no status. */
	private Object[] taxiStatus() {
		return call(() -> services.taxiServiceStatus(TAXI, (id, status, subStatus, cost, client) -> got(id, status, subStatus, cost, client), null));
	}

	private StatusManager.ChangeStatus changeStatus() {
		// A success passes the new status on, and a failure is stored as "failed".
		return new StatusManager.ChangeStatus() {
			@Override
			public void onChangeStausSuccess(Taxi.Status status) {
				got(status);
			}

			@Override
			public void onChangeStausSuccessFailed() {
				got("failed");
			}
		};
	}
}
