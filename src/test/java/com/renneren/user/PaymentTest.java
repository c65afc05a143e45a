/*
 * Exercises the rider app's payment screens with the payment flag on, against the test server that
 * AppTest keeps in `server`. Each test stores a client, builds any cards or paid rides through the
 * same requests the app sends (`saveCard`, `cardRide`), then launches the activity and drives its
 * views with AppTest's helpers. Each test checks both what the screens show and what the server
 * holds afterwards. `MainActivity.payment` is static and shared by every test in the run, so the
 * `@Before`/`@After` pair must bracket each test.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renneren.client.entity.Client;
import com.renneren.entity.Inquiry;
import com.renneren.entity.PaymentItem;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.view.DRSpinner;
import com.renneren.user.ui.view.map.servicecard.PaymentItemView;
import com.renneren.user.ui.view.onservice.OnServiceView;
import com.renneren.user.ui.view.payment.CreditCardRegistrationView;
import com.renneren.user.ui.view.payment.PaymentView;
import com.renneren.user.ui.view.servicerequest.RequestView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;
import com.renneren.util.Encryption;
import com.renneren.util.JSONSerializer;

import java.util.List;

import org.json.simple.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Payments, with MainActivity.payment turned on: cards, the method of a request, transactions and the payment FAQ. */
public class PaymentTest extends AppTest {

	/**
	 * The flag is a static field, so it outlives the test; it is set before each test and cleared
	 * after, so a test run after this class sees the flag off.
	 */
	@Before
	public void paymentOn() {
		MainActivity.payment = true;
	}

	@After
	public void paymentOff() {
		MainActivity.payment = false;
	}

	@Test
	public void paymentMethodPickedGoesWithTheRequest() throws Exception {
		// The card is stored on the server before anything is launched, so the payment screen's
		// first fetch already returns it.
		Client client = storeClient("pay.request@example.com");
		int card = saveCard(client, "4111111111111111");
		launchRequestView(new LatLng(TAXI_LAT, TAXI_LNG)); // where a free taxi stands
		// Nothing has been picked yet, so the request screen starts on cash.
		assertEquals("Pago en efectivo", text(R.id.payment_type_text_view));
		click(R.id.payment_button);
		// The card list is filled after the screen switch, so the wait also needs the one saved
		// card's row to exist.
		waitFor(() -> current() instanceof PaymentView && cards().getChildCount() == 1);
		ViewGroup cash = view(R.id.cash_container);
		assertEquals(1, cash.getChildCount());
		// Cash starts selected, and picking the card row deselects it: only one method stays
		// selected at a time.
		assertTrue(((PaymentItemView) cash.getChildAt(0)).isSelected());
		cards().getChildAt(0).performClick();
		assertFalse(((PaymentItemView) cash.getChildAt(0)).isSelected());
		activity.onBackPressed();
		waitFor(() -> current() instanceof RequestView);
		// The request screen shows the picked card masked to its last four digits:
		// "4111111111111111" becomes "**** 1111".
		assertEquals("**** 1111", text(R.id.payment_type_text_view));
		// The pick is also stored as the "defaultBasicPaymentItem" preference, holding the saved
		// card's id.
		assertEquals(card, Preferences.getObject(activity, PaymentItem.class, "defaultBasicPaymentItem").getId());

		search(R.id.destination_address_edit_text, "usaquen");
		waitForRoute();
		// An empty alert text means a route was found and nothing blocks the request.
		assertEquals("", text(R.id.service_request_alert_text_view));
		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		// The server's newest service for this client carries the card as paymentId; it is read
		// through Number because the parsed JSON number need not be an Integer.
		assertEquals(card, ((Number) server.service(server.lastServiceId(client.getId())).get("paymentId")).intValue());

		// The simple request screen (the default) sends it too: another account on the device picks its card there.
		controller.pause().stop().destroy();
		// Set after the old activity is destroyed, so the next launch opens the simple request
		// screen.
		AppDefines.simpleRequest = true;
		Client other = storeClient("pay.simple@example.com");
		int otherCard = saveCard(other, "5500000000000004");
		launch();
		// The simple screen shows its request button container once it is ready, and the payment
		// button is only clicked after that.
		waitFor(() -> view(R.id.service_request_button_container).getVisibility() == View.VISIBLE);
		click(R.id.payment_button);
		waitFor(() -> current() instanceof PaymentView && cards().getChildCount() == 1);
		cards().getChildAt(0).performClick();
		activity.onBackPressed();
		waitFor(() -> current() instanceof SimpleRequestView);
		// The second card "5500000000000004" is shown as "**** 0004".
		assertEquals("**** 0004", text(R.id.payment_type_text_view));
		click(R.id.service_request_button);
		waitFor(() -> current() instanceof OnServiceView);
		assertEquals(otherCard, ((Number) server.service(server.lastServiceId(other.getId())).get("paymentId")).intValue());
	}

	@Test
	public void cardAddedFromTheDrawerIsKeptMaskedAndListed() {
		Client client = storeClient("pay.add@example.com");
		// A fresh client has no cards, so the list below starts empty.
		launch();
		openFromDrawer(R.id.payment_item_view);
		assertTrue(current() instanceof PaymentView);
		assertEquals(0, cards().getChildCount());
		click(R.id.add_payment_method_button);
		waitFor(() -> current() instanceof CreditCardRegistrationView);
		// The registration form's email field is filled in from the stored client.
		assertEquals("pay.add@example.com", text(R.id.registration_card_email_edit_text));
		// Document type at spinner position 1, expiration "1299" and security code "123".
		fillCard("1012345678", 1, "4111111111111111", "1299", "123");
		// The number field groups the digits in fours as they are typed.
		assertEquals("4111 1111 1111 1111", text(R.id.registration_card_number_edit_text));
		click(R.id.registration_card_register_button);
		// Dismissing the success alert with its neutral button returns to the card list.
		answerAlert("Ahora puedes usar tu nuevo método de pago.", AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> current() instanceof PaymentView);
		assertEquals(1, cards().getChildCount());
		assertEquals("**** 1111", rowText(cards(), 0, R.id.card_number_text_view));
		// The expiration "1299" is shown as month/year, "12/99".
		assertEquals("12/99", rowText(cards(), 0, R.id.due_date_text_view));

		// The server's stored cards are read directly: they keep only the last four digits, and
		// the full number appears nowhere in the reply.
		String stored = Communicator.sendSyncPostRequest(Strings.SESSION_GET_PAYMENT, false, "clientId=" + client.getId());
		assertTrue(stored.contains("\"cardNumber\":\"1111\""));
		assertFalse(stored.contains("4111111111111111"));
		activity.onBackPressed();
		waitFor(() -> current() instanceof SimpleRequestView);
		// Reopening from the drawer fetches the list again, so the card is shown from the server's
		// data.
		openFromDrawer(R.id.payment_item_view);
		waitFor(() -> cards().getChildCount() == 1);
		assertEquals("**** 1111", rowText(cards(), 0, R.id.card_number_text_view));
	}

	@Test
	public void cardIsDeletedOnceConfirmed() throws Exception {
		Client client = storeClient("pay.delete@example.com");
		saveCard(client, "5500000000000004");
		launch();
		openFromDrawer(R.id.payment_item_view);
		assertEquals("**** 0004", rowText(cards(), 0, R.id.card_number_text_view));
		// Each card row has its own delete icon, which opens a confirmation that names the masked
		// card.
		cards().getChildAt(0).findViewById(R.id.delete_payment_image_view).performClick();
		answerAlert("Se eliminará la tarjeta **** 0004", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> cards().getChildCount() == 0);
		// After the confirmed delete, the server returns an empty JSON array for this client.
		assertEquals("[]", Communicator.sendSyncPostRequest(Strings.SESSION_GET_PAYMENT, false, "clientId=" + client.getId()));
	}

	@Test
	public void transactionsOfCardRidesAreListedRetriedAndTheirReceiptResent() throws Exception {
		Client client = storeClient("pay.tx@example.com");
		int card = saveCard(client, "4111111111111111");
		// Two rides are paid with the card, at costs 12500 and 8300, and each leaves one
		// transaction on the server.
		int first = cardRide(client, card, 12500);
		int second = cardRide(client, card, 8300);
		// The billing stand-in charges nothing; only here, by hand, is a transaction paid.
		List<JSONObject> stored = server.transactions(client.getId());
		assertEquals(2, stored.size());
		// Both transactions start with responseCode 2, which the history shows as rejected.
		for (JSONObject t : stored) assertEquals(2, code(t));
		// Code 1 on the first ride's transaction makes the history below show it as approved.
		stored.get(0).put("responseCode", 1L);

		launch();
		openFromDrawer(R.id.payment_history_item_view);
		ViewGroup rows = view(R.id.footer);
		// Three children: child 0 precedes the transactions, which follow newest first, so row 1
		// is the 8300 ride and row 2 the 12500 ride.
		waitFor(() -> rows.getChildCount() == 3);
		View rejected = rows.getChildAt(1), paid = rows.getChildAt(2);
		assertEquals("Servicio " + second, rowText(rows, 1, R.id.description_text_view));
		assertEquals("Transacción Rechazada", rowText(rows, 1, R.id.status_text_view));
		// The history masks the card with twelve asterisks before the last four digits, unlike the
		// "**** 1111" form of the card list.
		assertEquals("************1111", rowText(rows, 1, R.id.card_number_text_view));
		// The amount is shown as "COP " followed by a decimal value, so 8300 reads "COP 8300.0".
		assertEquals("COP 8300.0", rowText(rows, 1, R.id.amount_text_view));
		assertEquals(View.VISIBLE, rejected.findViewById(R.id.try_again_button).getVisibility());
		assertEquals("Servicio " + first, rowText(rows, 2, R.id.description_text_view));
		assertEquals("Transacción Aprobada", rowText(rows, 2, R.id.status_text_view));
		// Only a rejected row offers a retry; an approved row's button is made INVISIBLE rather
		// than GONE, so it still takes up its place.
		assertEquals(View.INVISIBLE, paid.findViewById(R.id.try_again_button).getVisibility());

		// A retry turns the row to pending and hides its button, and the second ride's stored
		// transaction then carries code 3.
		rejected.findViewById(R.id.try_again_button).performClick();
		waitFor(() -> "Transacción Pendiente".equals(rowText(rows, 1, R.id.status_text_view)));
		assertEquals(View.INVISIBLE, rejected.findViewById(R.id.try_again_button).getVisibility());
		assertEquals(3, code(stored.get(1)));

		// Resending the receipt answers with an alert that names the client's email.
		rejected.findViewById(R.id.resend_receipt_button).performClick();
		waitFor(() -> alertText() != null);
		assertEquals("El recibo de tu transacción ha sido reenviado al correo electrónico: pay.tx@example.com", alertText());
	}

	@Test
	public void helpListsTheSixPaymentQuestionsUnderTheTerms() {
		storeClient("pay.help@example.com");
		launch();
		openFromDrawer(R.id.help_item_view);
		ViewGroup header = view(R.id.header), rows = view(R.id.container);
		// Header child 0 is the terms row and child 1 the FAQ heading; the container holds the six
		// question rows, of which the first and the last are checked.
		assertEquals("Términos y condiciones", ((TextView) header.getChildAt(0).findViewById(R.id.title_text_view)).getText().toString());
		assertEquals("Preguntas frecuentes", ((TextView) header.getChildAt(1)).getText().toString());
		assertEquals(6, rows.getChildCount());
		assertEquals("¿Qué es Place to Pay?", rowText(rows, 0, R.id.title_text_view));
		assertEquals("¿Qué debo hacer si no recibí el comprobante de pago?", rowText(rows, 5, R.id.title_text_view));
	}

	@Test
	public void cardFormChecks() {
		storeClient("pay.form@example.com");
		launch();
		openFromDrawer(R.id.payment_item_view);
		click(R.id.add_payment_method_button);
		waitFor(() -> current() instanceof CreditCardRegistrationView);
		// The DRSpinner's image view serves as its error mark; it is checked before and after a
		// submit without a document type.
		DRSpinner documentType = view(R.id.registration_card_document_type_edit_text);

		// An empty security code fails the "all data" check before any other rule is applied.
		fillCard("1012345678", 1, "4111111111111111", "1299", "");
		click(R.id.registration_card_register_button);
		answerAlert("Debes ingresar todos los datos solicitados", AlertDialog.BUTTON_NEUTRAL);

		assertEquals(View.INVISIBLE, documentType.findViewById(R.id.drspinner_image_view).getVisibility());
		// Spinner position 0 leaves the document type unchosen, which fails the same check and
		// shows the spinner's mark.
		fillCard("1012345678", 0, "4111111111111111", "1299", "123");
		click(R.id.registration_card_register_button);
		answerAlert("Debes ingresar todos los datos solicitados", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.VISIBLE, documentType.findViewById(R.id.drspinner_image_view).getVisibility());

		fillCard("1012345678", 1, "4111111111111111", "1299", "123");
		// Typed after fillCard, this email replaces the prefilled one; the valid email is restored
		// at once, so the checks that follow fail only on the document.
		type(R.id.registration_card_email_edit_text, "ana@");
		click(R.id.registration_card_register_button);
		answerAlert("El email 'ana@' no es válido", AlertDialog.BUTTON_NEUTRAL);
		type(R.id.registration_card_email_edit_text, "pay.form@example.com");

		// Positions 1, 2 and 3 select the citizen ID, the foreign ID and the NIT, and each has its
		// own document rule.
		fillCard("0123456", 1, "4111111111111111", "1299", "123");
		click(R.id.registration_card_register_button);
		answerAlert("no es una cédula de ciudadanía válida", AlertDialog.BUTTON_NEUTRAL);
		fillCard("E123", 2, "4111111111111111", "1299", "123");
		click(R.id.registration_card_register_button);
		answerAlert("no es una cédula de extranjería válida", AlertDialog.BUTTON_NEUTRAL);
		// "900123456-78" is refused as a NIT, while "900123456-7", with one digit after the dash,
		// passes below.
		fillCard("900123456-78", 3, "4111111111111111", "1299", "123");
		click(R.id.registration_card_register_button);
		answerAlert("no es un NIT válido", AlertDialog.BUTTON_NEUTRAL);

		// The card number typed as its security code is no code: the form says so and stays usable.
		fillCard("900123456-7", 3, "4111111111111111", "1299", "4111111111111111");
		click(R.id.registration_card_register_button);
		answerAlert("no ha sido posible realizar el registro", AlertDialog.BUTTON_NEUTRAL);
		// After the failed registration the loading view is hidden again, so the form can be
		// submitted once more.
		assertFalse(activity.findViewById(R.id.loading_view).isShown());

		// The form passes; the server refuses a number that fails its check digit, and its text is shown.
		fillCard("900123456-7", 3, "4111111111111112", "1299", "123");
		click(R.id.registration_card_register_button);
		answerAlert("El número de la tarjeta no es válido.", AlertDialog.BUTTON_NEUTRAL);
		// The server's refusal keeps the user on the registration form.
		assertTrue(current() instanceof CreditCardRegistrationView);
	}

	@Test
	public void failuresOfTheCardListAndEmptyHistory() throws Exception {
		Client client = storeClient("pay.errors@example.com");
		saveCard(client, "4111111111111111");
		launch();
		// With the server down, the card list fetch fails; the restart is in a finally block, so
		// later tests still have a server if the wait times out.
		server.stop();
		try {
			click(R.id.menu_button);
			activity.findViewById(R.id.payment_item_view).performClick();
			waitFor(() -> alertText() != null && alertText().contains("No ha sido posible obtener tus métodos de pago"));
		} finally {
			server.restart();
		}
		// The positive button of the error alert retries the fetch, which now reaches the
		// restarted server and lists the one card.
		answerAlert("No ha sido posible obtener tus métodos de pago", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> cards().getChildCount() == 1);

		cards().getChildAt(0).findViewById(R.id.delete_payment_image_view).performClick();
		// The neutral button cancels the delete, so the card row stays.
		answerAlert("Se eliminará la tarjeta **** 1111", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, cards().getChildCount());
		activity.onBackPressed();
		waitFor(() -> current() instanceof SimpleRequestView);

		openFromDrawer(R.id.payment_history_item_view);
		ViewGroup rows = view(R.id.footer);
		// With no transactions, the history holds one text row in place of the list.
		waitFor(() -> "No tienes transacciones".equals(rowText(rows, 0)));
	}

	// ---- helpers

	private ViewGroup cards() {
		// Looked up again on each call, because the card list view changes as screens open and
		// close.
		return view(R.id.credit_card_container);
	}

	private static int code(JSONObject transaction) {
		// Read through Number, since the server may store the code as a Long (see the 1L set in
		// the transactions test).
		return ((Number) transaction.get("responseCode")).intValue();
	}

	private static String rowText(ViewGroup rows, int row) {
		// For rows that are themselves TextViews, such as the history's empty message.
		return ((TextView) rows.getChildAt(row)).getText().toString();
	}

	/** A card the client registers, sent as CreditCardRegistrationView sends it; its id. */
	private static int saveCard(Client client, String number) throws Exception {
		// The JSON names the owner by client id; the expiration "1299", security code 123 and type
		// "C" are fixed.
		String info = "{\"cardOwner\":{\"clientId\":" + client.getId() + "},\"cardInfo\":{\"number\":\"" + number + "\",\"expiration\":\"1299\",\"secureCode\":123,\"type\":\"C\"}}";
		String[] reply = {null};
		// The body is encrypted before sending; the reply comes back through the callback, so it
		// is stored in a one-element array and polled until it is set.
		Communicator.sendPostRequest(Strings.SESSION_SAVE_PAYMENT, Encryption.encrypt(info), true, (success, result) -> reply[0] = result);
		waitFor(() -> reply[0] != null);
		// The reply is parsed as the saved PaymentItem, whose id the caller uses as a payment id.
		return JSONSerializer.toObject(reply[0], PaymentItem.class).getId();
	}

	/** A ride paid by the card that a taxi takes, starts and finishes at that cost; its id. */
	private static int cardRide(Client client, int card, int cost) {
		// The request is made for a free taxi, with a customizer that sets the origin and the card
		// as the payment.
		int taxi = freeTaxi(), serviceId = request(client, taxi, service -> {
			service.setOriginAddress("Calle 93");
			service.setPaymentId(card);
		});
		completeRide(serviceId, taxi, cost);
		// The client's survey after the ride, as InquiryManager sends it.
		Inquiry inquiry = new Inquiry();
		inquiry.setType(Inquiry.Type.DRIVER);
		inquiry.setServiceId(serviceId);
		inquiry.setServiceRating(5);
		inquiry.setStatus(Inquiry.Status.CLOSE);
		// The server answers "1" when the survey is saved; the check makes a failed save stop the
		// test here.
		assertEquals("1", Communicator.sendSyncPostRequest(Strings.INQUIRY_SAVE, true, inquiry.toString()));
		return serviceId;
	}

	/** The owner's name, address and city are filled; the rest as given (document type by its spinner position). */
	private void fillCard(String document, int documentType, String number, String dueDate, String code) {
		// The owner's names, address, city and province are fixed; only the document, its type,
		// the number, the due date and the code vary between calls.
		type(R.id.registration_card_first_name_edit_text, "Ana");
		type(R.id.registration_card_last_name_edit_text, "Pérez");
		((DRSpinner) view(R.id.registration_card_document_type_edit_text)).spinner.setSelection(documentType);
		type(R.id.registration_card_document_edit_text, document);
		type(R.id.registration_card_address_edit_text, "Calle 93 # 11-20");
		type(R.id.registration_card_city_edit_text, "Bogotá");
		type(R.id.registration_card_province_edit_text, "Cundinamarca");
		type(R.id.registration_card_number_edit_text, number);
		type(R.id.registration_card_due_date_edit_text, dueDate);
		type(R.id.registration_card_code_edit_text, code);
	}
}
