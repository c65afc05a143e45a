/*
 * Each test drives MainActivity through the AppTest helpers and checks which DRView becomes
 * current or which alert appears. The fake server's published app version decides between an
 * update prompt and normal routing, and a stored client decides between login and the request
 * screen. Tests that raise the version depend on the reset after each test.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import com.renneren.client.entity.Client;
import com.renneren.settings.Preferences;
import com.renneren.ui.view.DRView;
import com.renneren.user.firebase.MessagingService;
import com.renneren.user.ui.view.login.LoginView;
import com.renneren.user.ui.view.servicerequest.SimpleRequestView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start: splash, version check and routing by the server's status. */
public class StartTest extends AppTest {

	@After
	public void unpublish() {
		// Puts the published version back to 1, since two tests raise it to 2 and every later test
		// would otherwise start at the update alert.
		server.setAppVersion(1, "1.0", 1);
	}

	@Test
	public void freshInstallReachesLogin() {
		launch();
		assertTrue(current() instanceof LoginView);
	}

	@Test
	public void storedClientLoggedOnServerReachesRequestView() {
		storeClient("start.logged@example.com");
		launch();
		assertTrue(current() instanceof SimpleRequestView);
	}

	/** A second start, e.g. from a notification, lays a new screen over the old one, which the system ends later. */
	@Test
	public void olderScreenEndedLaterLeavesTheNewOneShowing() {
		launch();
		DRView old = current();
		ActivityController<MainActivity> first = controller;
		// Pausing and stopping without destroying keeps the first activity alive behind the second
		// launch, so its late destroy can be checked against the new screen.
		first.pause().stop();
		launch();
		// The second screen may appear asynchronously, so the test waits until current() no longer
		// returns the old one.
		waitFor(() -> current() != old);
		DRView shown = current();
		first.destroy();
		assertSame(shown, current());
	}

	@Test
	public void mandatoryUpdateStopsTheStart() {
		// This differs from the optional-update test only in the third argument, which here makes
		// the update mandatory.
		server.setAppVersion(2, "2.0", 2);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> alertText() != null);
		assertTrue(alertText().contains("La versión 2.0"));
		assertEquals("Actualizar", alert().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// The positive button has no text, so updating is the only choice offered; the null
		// current() below confirms that no screen was reached.
		assertEquals("", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertNull(current());
	}

	@Test
	public void optionalUpdateDeclinedContinuesAndIsRememberedForTheDay() {
		server.setAppVersion(2, "2.0", 1);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		answerAlert("La versión 2.0", AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> current() instanceof LoginView);
		// Destroying and launching again checks that the decline was remembered: the second start
		// reaches login and shows no alert.
		controller.pause().stop().destroy();
		launch();
		assertTrue(current() instanceof LoginView);
		assertNull(alert());
	}

	@Test
	public void newTokenIsSavedAndSentToTheServer() {
		Client client = storeClient("start.token@example.com");
		launch();
		Robolectric.setupService(MessagingService.class).onNewToken("token-nuevo");
		// The token reaches the server asynchronously, so the test polls the fake server for this
		// client's push token before checking the stored preference.
		waitFor(() -> "token-nuevo".equals(server.pushToken(client.getId())));
		assertEquals("token-nuevo", Preferences.getValue(activity, "gcmToken"));
	}
}
