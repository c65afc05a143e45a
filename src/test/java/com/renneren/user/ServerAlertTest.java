/*
 * Shows alerts from the test server stacked in the activity's alert container, on top of the
 * current screen, which stays the same object throughout. The newest alert is added last; back
 * removes that one first; the close button on the last one empties the container and hides it.
 */
package com.renneren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.ui.view.DRView;

import org.junit.Test;

/** Server alerts: DRActivity.onAlertReceived fetches the alert and shows it over the current screen. */
public class ServerAlertTest extends AppTest {

	@Test
	public void alertShowsOverTheScreenAndBackPopsTheTopOne() {
		launch();
		DRView screen = current();
		ViewGroup container = activity.findViewById(R.id.alert_view_container);
		int roadworks = server.addAlert("Cierre vial", "La carrera Séptima está cerrada", "Tome la Quinta");
		int rain = server.addAlert("Lluvia", "Lluvias fuertes en el norte", "Conduzca despacio");

		activity.onAlertReceived(roadworks);
		// Fetching the alert is asynchronous, so the test waits for the child count rather than
		// asserting straight after the call.
		waitFor(() -> container.getChildCount() == 1);
		activity.onAlertReceived(rain);
		waitFor(() -> container.getChildCount() == 2);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("Lluvia", text(container.getChildAt(1), R.id.header_text_view));
		assertEquals("Lluvias fuertes en el norte", text(container.getChildAt(1), R.id.body_text_view));
		assertEquals("Conduzca despacio", text(container.getChildAt(1), R.id.footer_text_view));
		// Each received alert makes the device vibrate for 300 ms.
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertSame(screen, current());

		// Back removes the top alert (index 1, the rain alert), leaving the roadworks alert at
		// index 0.
		activity.onBackPressed();
		waitFor(() -> container.getChildCount() == 1);
		assertEquals("Cierre vial", text(container.getChildAt(0), R.id.header_text_view));
		assertEquals(View.VISIBLE, container.getVisibility());

		container.getChildAt(0).findViewById(R.id.close_button).performClick();
		waitFor(() -> container.getChildCount() == 0);
		assertEquals(View.INVISIBLE, container.getVisibility());
		assertSame(screen, current());
	}

	/**
	 * Searches only inside the given alert view, because every stacked alert has the same header,
	 * body and footer ids.
	 */
	private static String text(View alert, int id) {
		return ((TextView) alert.findViewById(id)).getText().toString();
	}
}
