/*
 * Checks what a rider meets after a finished ride: the survey on InquiryView, the complaint form
 * it slides in for ratings under five, and the fare calculator it opens. Each test first has the
 * driver complete the client's ride through rideAndLaunch and only then launches the app, so the
 * survey comes from the server's ON_INQUIRY status. Results are read back from the server through
 * its inquiries helper or through the client-history endpoint.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.renneren.client.entity.Client;
import com.renneren.entity.Service;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.view.CalculatorView;
import com.renneren.ui.view.DRView;
import com.renneren.user.ui.view.Inquiry.InquiryView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import java.net.URL;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** After the ride: the survey, the complaint form and the fare calculator (InquiryView, CalculatorView). */
public class InquiryTest extends AppTest {

	/**
	 * The alerts in these tests are acknowledged with their neutral button.
	 */
	private static final int OK = AlertDialog.BUTTON_NEUTRAL;

	/**
	 * A client whose ride is over: requested where a taxi waits free (RequestView's call, with its
	 * tip), then confirmed, started and finished by the taxi's driver. The app is then launched, and
	 * the server's ON_INQUIRY status opens the survey.
	 */
	private Client rideAndLaunch(String email, int tip) {
		Client client = storeClient(email);
		int taxi = freeTaxi();
		// The tip is set on the service before it is requested, and the driver completes the ride
		// at 12500 before the app is launched.
		completeRide(request(client, taxi, service -> service.setTip(tip)), taxi, 12500);
		launch();
		waitFor(() -> current() instanceof InquiryView);
		return client;
	}

	private void rate(float stars) {
		((RatingBar) view(R.id.inquiry_rating_bar)).setRating(stars);
		// The rating is set on the bar before continue is clicked, since continue acts on the
		// bar's value.
		click(R.id.inquiry_continue_button);
	}

	private static JSONArray inquiryHistory(int clientId) throws Exception {
		// The "\\A" delimiter makes the whole reply a single token, so next returns the full body
		// for json-simple to parse.
		try (Scanner reply = new Scanner(new URL(Strings.SERVICE_GET_INQUIRY_CLIENT_HISTORY + "?id=" + clientId).openStream(), "UTF-8")) {
			return (JSONArray) JSONValue.parse(reply.useDelimiter("\\A").next());
		}
	}

	@Test
	public void fiveStarsCloseTheRideAndShowANewRequest() throws Exception {
		Client client = rideAndLaunch("encuesta.cinco@example.com", 0);
		int serviceId = server.lastServiceId(client.getId());

		// With the server down the rating fails and the survey stays. Continue after the restart
		// sends the rating still on the bar, and the single history entry shows that the failed
		// attempt stored nothing.
		server.stop();
		try {
			rate(5);
			answerAlert("No se ha procesado la encuesta", OK);
		} finally {
			server.restart();
		}
		assertTrue(current() instanceof InquiryView);

		click(R.id.inquiry_continue_button);
		waitFor(() -> current() instanceof SimpleRequestView);
		assertEquals(Client.Status.LOGGED, status());
		// Closing the survey also removes the stored service from the preferences.
		assertNull(Preferences.getObject(activity, Service.class, "service"));
		JSONArray history = inquiryHistory(client.getId());
		assertEquals(1, history.size());
		JSONObject inquiry = (JSONObject) history.get(0);
		assertEquals((long) serviceId, inquiry.get("serviceId"));
		assertEquals("CLOSE", inquiry.get("status"));
		assertEquals(5.0, ((Number) inquiry.get("serviceRating")).doubleValue(), 0);
	}

	@Test
	public void underFiveStarsTheComplaintFormComesInAndSendsTheFlags() {
		Client client = rideAndLaunch("encuesta.queja@example.com", 0);
		View rating = view(R.id.inquiry_rating_layout), options = view(R.id.inquiry_options_layout);
		// Once the view has a height, the options panel waits below it, shifted down by that full
		// height. Rating under five slides options to 0 and the rating panel up by the same
		// height, and back reverses both moves.
		waitFor(() -> current().view.getHeight() > 0 && options.getTranslationY() == current().view.getHeight());
		int height = current().view.getHeight();

		rate(3);
		waitFor(() -> options.getTranslationY() == 0 && rating.getTranslationY() == -height);
		click(R.id.inquiry_back_button);
		waitFor(() -> options.getTranslationY() == height && rating.getTranslationY() == 0);
		click(R.id.inquiry_continue_button);
		// Continuing again brings the form back without rating anew, since the bar still holds 3.
		waitFor(() -> options.getTranslationY() == 0);

		click(R.id.inquiry_send_button);
		// Sending with no option chosen is refused in the app, so no inquiry reaches the server.
		answerAlert("Debes elegir por lo menos una opción", OK);
		assertTrue(server.inquiries(client.getId()).isEmpty());

		click(R.id.inquiry_phone);
		click(R.id.inquiry_not_clean);
		// The spaces around the comment must be trimmed on the server, and only the two chosen
		// flags come out true.
		type(R.id.inquiry_comments_text_edit, "  Iba hablando por celular  ");
		click(R.id.inquiry_send_button);
		waitFor(() -> current() instanceof SimpleRequestView);
		JSONObject inquiry = server.inquiries(client.getId()).get(0);
		assertEquals("OPEN", inquiry.get("status"));
		assertEquals(3.0, ((Number) inquiry.get("serviceRating")).doubleValue(), 0);
		assertEquals("Iba hablando por celular", inquiry.get("comments"));
		assertEquals(true, inquiry.get("phone"));
		assertEquals(true, inquiry.get("notCleanTaxi"));
		assertEquals(false, inquiry.get("badService"));
		assertEquals(false, inquiry.get("badRate"));
		assertEquals(false, inquiry.get("badState"));
	}

	@Test
	public void theCalculatorOpensFromTheSurveyWithTheRidesTipAndGoesBack() {
		rideAndLaunch("encuesta.calculadora@example.com", 1250);
		DRView survey = current();
		click(R.id.inquiry_calculator_button);
		waitFor(() -> current() instanceof CalculatorView);
		// The ride's tip of 1250 is carried into the calculator.
		assertEquals("$1250", text(R.id.calculator_tip_text_view));
		// 4100 (minimum) + 700 (door to door) + 1250 = 6050, rounded to the hundred with 50 going down.
		assertEquals("$6000", text(R.id.calculator_total_text_view));

		click(R.id.back_button);
		// Back must return the same survey instance, attached to a parent again.
		waitFor(() -> current() == survey && survey.view.getParent() != null);
	}

	/**
	 * The total includes whatever surcharges are on at that moment.
	 */
	private void assertFare(String units, String service, String total) {
		type(R.id.calculator_units_edit_text, units);
		assertEquals(service, text(R.id.calculator_service_cost_text_view));
		assertEquals(total, text(R.id.calculator_total_text_view));
	}

	/**
	 * Each click turns its surcharge on or off, and the total keeps the earlier ones, so the four
	 * checks add up in order: 4900, then +2000, +4100 and +600.
	 */
	private void assertSurcharge(int box, int charge, String amount, String total) {
		click(box);
		assertEquals(amount, text(charge));
		assertEquals(total, text(R.id.calculator_total_text_view));
	}

	@Test
	public void calculatorRules() {
		rideAndLaunch("encuesta.tarifas@example.com", 0);
		click(R.id.inquiry_calculator_button);
		waitFor(() -> current() instanceof CalculatorView);

		// The minimum of 50 units' worth (4100) below 50 units, door to door (700) on at the start.
		assertEquals("$4100", text(R.id.calculator_service_cost_text_view));
		assertEquals("$700", text(R.id.calculator_door_to_door_charge_text_view));
		assertEquals("$4800", text(R.id.calculator_total_text_view));
		assertFare("10", "$4100", "$4800");
		// Above 50, 82 a unit, rounded to the hundred: 51 gives 4182, total 4882.
		assertFare("51", "$4200", "$4900");
		// One step down from 51 reaches 50, which falls back to the minimum of 4100.
		click(R.id.calculator_units_down_button);
		assertEquals("50", text(R.id.calculator_units_edit_text));
		assertEquals("$4100", text(R.id.calculator_service_cost_text_view));
		// 75 gives 6150: exactly 50 goes down.
		assertFare("75", "$6100", "$6800");

		// 60 units give 4920; each surcharge shows on its line and counts in the total.
		assertFare("60", "$4900", "$5600");
		assertSurcharge(R.id.calculator_door_to_door_radio_button, R.id.calculator_door_to_door_charge_text_view, "$0", "$4900");
		assertSurcharge(R.id.calculator_nocturnal_radio_button, R.id.calculator_nocturnal_charge_text_view, "$2000", "$6900");
		assertSurcharge(R.id.calculator_airport_radio_button, R.id.calculator_airport_charge_text_view, "$4100", "$11000");
		assertSurcharge(R.id.calculator_terminal_radio_button, R.id.calculator_terminal_charge_text_view, "$600", "$11600");
	}
}
