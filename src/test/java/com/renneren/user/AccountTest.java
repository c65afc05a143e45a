/*
 * Drives the account screens through the AppTest helpers (launch, type, click, answerAlert,
 * waitFor, current) against the test server. It then checks three things: which view is current,
 * the Client kept in Preferences under "client", and the status the server reports through
 * APP_CLIENT_STATUS. Any account a test needs is seeded on the server, or in Preferences, before
 * launch(). accountErrorBranches is one long sequence in which each step relies on the screen the
 * previous alert left showing.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.renneren.client.entity.Client;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.ui.view.DRView;
import com.renneren.user.ui.view.login.LegalView;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.user.ui.view.registration.RegistrationView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/** The account jobs from LoginView: e-mail login, registration with its terms, password recovery and log out. */
public class AccountTest extends AppTest {

	/**
	 * These are the dialog button ids passed to answerAlert: neutral closes a plain notice, and
	 * positive accepts a question.
	 */
	private static final int OK = AlertDialog.BUTTON_NEUTRAL, YES = AlertDialog.BUTTON_POSITIVE;

	/**
	 * Asks the server directly with java.net.URL, which blocks the test thread, and returns only
	 * the first line of the reply, for example LOGGED.
	 */
	private static String serverStatus(int clientId) throws Exception {
		try (Scanner reply = new Scanner(new URL(Strings.APP_CLIENT_STATUS + "?id=" + clientId).openStream())) {
			return reply.nextLine();
		}
	}

	/**
	 * This helper does not wait, so the caller must wait for the next view or answer the alert.
	 */
	private void login(String email, String password) {
		type(R.id.login_email_edit_text, email);
		type(R.id.login_password_edit_text, password);
		click(R.id.login_button_in);
	}

	/**
	 * The phone number is fixed, and the terms box is set with setChecked instead of being
	 * clicked.
	 */
	private void fillRegistration(String name, String email, String password, String confirmation, boolean terms) {
		type(R.id.registration_name_edit_text, name);
		type(R.id.registration_email_edit_text, email);
		type(R.id.registration_phone_edit_text, "3109876543");
		type(R.id.registration_password_edit_text, password);
		type(R.id.registration_confirm_password_edit_text, confirmation);
		((CheckBox) view(R.id.legal_check_box)).setChecked(terms);
	}

	@Test
	public void emailLoginStoresTheClientAndRoutesItByStatus() throws Exception {
		// The + in the e-mail and the & and = in the password must survive form encoding for the
		// login to match.
		int id = server.addClient("Luis Gómez", "luis+viajes@example.com", "3001112233", "clave&1=uno");
		launch();
		login("luis+viajes@example.com", "clave&1=uno");
		waitFor(() -> current() instanceof SimpleRequestView);
		// getObject returns null when nothing is stored, so a missing client makes the test fail
		// at stored.getId().
		Client stored = Preferences.getObject(activity, Client.class, "client");
		assertEquals(id, stored.getId());
		assertEquals(Client.Status.LOGGED, stored.getStatus());
		assertEquals("LOGGED", serverStatus(id));
	}

	@Test
	public void registrationWithTermsCreatesTheAccount() throws Exception {
		launch();
		click(R.id.login_button_register);
		// Kept so the test can check, by identity, that back from LegalView returns the very same
		// form with its typed values.
		DRView form = current();
		fillRegistration("Marta Ruiz", "marta+registro@example.com", "clave&2", "clave&2", true);
		click(R.id.legal_text_view);
		waitFor(() -> current() instanceof LegalView);
		click(R.id.back_button);
		waitFor(() -> current() == form);
		assertEquals("marta+registro@example.com", text(R.id.registration_email_edit_text));
		click(R.id.registration_register_button);
		answerAlert("Bienvenido Marta Ruiz", OK);
		waitFor(() -> current() instanceof SimpleRequestView);
		Client stored = Preferences.getObject(activity, Client.class, "client");
		assertEquals("marta+registro@example.com", server.client(stored.getId()).get("email"));
		// The check below posts a hand-encoded form in which %2B, %40 and %26 stand for +, @ and
		// &. A reply that starts with { counts as a JSON object.
		assertEquals("LOGGED", serverStatus(stored.getId()));
		// The new account logs in with its password.
		assertTrue(Communicator.sendSyncPostRequest(Strings.SESSION_IN, false, "email=marta%2Bregistro%40example.com&pass=clave%262").startsWith("{"));
	}

	@Test
	public void knownEmailRecoversThePassword() {
		server.addClient("Pedro Díaz", "pedro+olvido@example.com", "3004445566", "clave3");
		launch();
		click(R.id.login_button_forget_password);
		type(R.id.recovery_email_edit_text, "pedro+olvido@example.com");
		click(R.id.recovery_button);
		answerAlert("Hemos enviado un correo electrónico a tu cuenta pedro+olvido@example.com", OK);
		assertTrue(current() instanceof LoginView);
	}

	@Test
	public void logoutFromTheDrawerClearsTheClient() throws Exception {
		// With this client stored, launch() opens SimpleRequestView with no login, as the next
		// assertion checks.
		Client client = storeClient("salir@example.com");
		launch();
		assertTrue(current() instanceof SimpleRequestView);
		click(R.id.menu_button);
		activity.findViewById(R.id.close_session_item_view).performClick();
		answerAlert("¿Estás seguro", YES);
		waitFor(() -> current() instanceof LoginView);
		// Logging out must both remove the stored client and mark the client UNLOGGED on the
		// server.
		assertNull(Preferences.getObject(activity, Client.class, "client"));
		assertEquals("UNLOGGED", serverStatus(client.getId()));
	}

	@Test
	public void accountErrorBranches() throws Exception {
		server.addClient("Sara León", "ya.existe@example.com", "3007778899", "clave4");
		launch();
		// An empty e-mail is rejected before the format check runs.
		login("", "clave4");
		answerAlert("Debes ingresar todos los datos solicitados", OK);
		login("sara.example.com", "clave4");
		answerAlert("\"sara.example.com\" no es una cuenta de correo válida", OK);
		login("ya.existe@example.com", "otra");
		answerAlert("Contraseña errónea", OK);

		// Unreachable: the server stops listening for this one request, on the same port.
		server.stop();
		// restart() sits in finally, so the later steps and tests still find the server even if
		// this alert check fails.
		try {
			login("ya.existe@example.com", "clave4");
			answerAlert("No hemos podido conectarnos", OK);
		} finally {
			server.restart();
		}

		// An unknown e-mail brings up a question, and YES opens registration with the address
		// carried over.
		login("nuevo@example.com", "clave5");
		answerAlert("El correo electrónico nuevo@example.com no se encuentra registrado", YES);
		waitFor(() -> current() instanceof RegistrationView);
		assertEquals("nuevo@example.com", text(R.id.registration_email_edit_text));

		// Each call retypes every field, so each attempt breaks exactly one rule: empty e-mail,
		// bad format, mismatched passwords, unchecked terms, and then an address already taken.
		fillRegistration("Sara León", "", "clave4", "clave4", true);
		click(R.id.registration_register_button);
		answerAlert("Debes ingresar todos los datos solicitados", OK);
		fillRegistration("Sara León", "sara@", "clave4", "clave4", true);
		click(R.id.registration_register_button);
		answerAlert("no es una cuenta de correo válida", OK);
		fillRegistration("Sara León", "sara@example.com", "clave4", "clave5", true);
		click(R.id.registration_register_button);
		answerAlert("Las contraseñas no coinciden", OK);
		fillRegistration("Sara León", "sara@example.com", "clave4", "clave4", false);
		click(R.id.registration_register_button);
		answerAlert("Debes aceptar los términos y condiciones", OK);
		fillRegistration("Sara León", "ya.existe@example.com", "clave4", "clave4", true);
		click(R.id.registration_register_button);
		answerAlert("ya.existe@example.com ya se encuentra registrada", OK);
		assertTrue(current() instanceof RegistrationView);

		activity.onBackPressed();
		waitFor(() -> current() instanceof LoginView);
		click(R.id.login_button_forget_password);
		// This press happens while the field is still empty.
		click(R.id.recovery_button);
		answerAlert("Debes ingresar un correo electrónico válido", OK);
		type(R.id.recovery_email_edit_text, "perdido@example.com");
		click(R.id.recovery_button);
		answerAlert("La cuenta de correo perdido@example.com no se encuentra registrada", YES);
		waitFor(() -> current() instanceof RegistrationView);
		assertEquals("perdido@example.com", text(R.id.registration_email_edit_text));
	}
}
