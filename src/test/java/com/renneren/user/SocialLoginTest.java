/*
 * Drives Google and Facebook login from LoginView without the real sign-in screens. It clicks a
 * login button, checks the action of the intent started for a result, and feeds a crafted result
 * back to the activity. A known email lands on SimpleRequestView and saves the matching client,
 * whose photo URL is updated on the server. An unknown email offers a prefilled RegistrationView.
 * A cancelled sign-in or a missing email ends in an alert on LoginView.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.renneren.client.entity.Client;
import com.renneren.settings.Preferences;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.user.ui.view.registration.RegistrationView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Google and Facebook login from LoginView; the test plays the sign-in screens through the activity result. */
public class SocialLoginTest extends AppTest {

	/** Clicks the button and answers the sign-in screen it starts, which must have the given action. */
	private void signIn(int button, String action, int resultCode, Intent data) {
		// Takes the intent the click started, so the assertion also fails if the button started
		// nothing or started another screen.
		click(button);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		// Runs the main looper until it is idle, so the app has handled the result before the
		// caller checks alerts or screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void google(String email, String name, String photoUrl) {
		// A null photoUrl stands for an account without a photo.
		signIn(R.id.google_login_button_in, GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
				.putExtra(GoogleSignInAccount.EXTRA_EMAIL, email).putExtra(GoogleSignInAccount.EXTRA_NAME, name)
				.putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, photoUrl));
	}

	private void facebook(String id, String name, String email) {
		signIn(R.id.facebook_login_button_in, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
				.putExtra(LoginManager.EXTRA_ID, id).putExtra(LoginManager.EXTRA_NAME, name).putExtra(LoginManager.EXTRA_EMAIL, email));
	}

	private void assertPrefilledRegistration(String name, String email) {
		// An unknown email brings up an alert; the positive answer opens registration with the
		// name and email filled in. Going back returns to LoginView, so the next sign-in in the
		// same test starts from there.
		answerAlert("El correo electrónico " + email + " no se encuentra registrado", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> current() instanceof RegistrationView);
		assertEquals(name, text(R.id.registration_name_edit_text));
		assertEquals(email, text(R.id.registration_email_edit_text));
		activity.onBackPressed();
		waitFor(() -> current() instanceof LoginView);
	}

	@Test
	public void googleLoginOfAKnownEmail() {
		int id = server.addClient("Camila Ortiz", "camila+google@example.com", "3011234567", "clave");
		launch();
		String photo = server.getUrl() + "photos/google-camila.png";
		google("camila+google@example.com", "Camila Ortiz", photo);
		waitFor(() -> current() instanceof SimpleRequestView);
		assertEquals(id, Preferences.getObject(activity, Client.class, "client").getId());
		// The Google account's photo URL is stored on the server as the client's photo.
		assertEquals(photo, server.client(id).get("photo"));
	}

	@Test
	public void facebookLoginOfAKnownEmail() {
		int id = server.addClient("Diego Mora", "diego+fb@example.com", "3021234567", "clave");
		launch();
		facebook("1001", "Diego Mora", "diego+fb@example.com");
		waitFor(() -> current() instanceof SimpleRequestView);
		assertEquals(id, Preferences.getObject(activity, Client.class, "client").getId());
		// For Facebook the photo URL is built from the account id, so id 1001 gives its graph
		// picture address.
		assertEquals("http://graph.facebook.com/1001/picture?type=large", server.client(id).get("photo"));
	}

	@Test
	public void socialLoginUnknownCancelledAndFailed() {
		launch();
		google("nueva.google@example.com", "Nueva Google", null);
		assertPrefilledRegistration("Nueva Google", "nueva.google@example.com");
		facebook("1002", "Nuevo Facebook", "nuevo.fb@example.com");
		assertPrefilledRegistration("Nuevo Facebook", "nuevo.fb@example.com");

		// A cancelled result carries no data. Each provider has its own alert, and the user stays
		// on LoginView.
		signIn(R.id.google_login_button_in, GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
		answerAlert("No se ha autorizado el ingreso con google", AlertDialog.BUTTON_NEUTRAL);
		signIn(R.id.facebook_login_button_in, LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		answerAlert("Se ha cancelado el ingreso con facebook", AlertDialog.BUTTON_NEUTRAL);
		// A Facebook result without an email cannot be matched to a client, so it ends in its own
		// alert instead of registration.
		facebook("1003", "Sin Correo", null);
		answerAlert("No ha sido posible obtener tu correo electrónico con facebook", AlertDialog.BUTTON_NEUTRAL);
		assertTrue(current() instanceof LoginView);
	}
}
