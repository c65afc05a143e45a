package com.renneren.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renneren.client.entity.Client;
import com.renneren.location.Coordinate;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void entitiesAndValuesComeBackAsSaved() {
		Context context = RuntimeEnvironment.getApplication();
		Preferences.setPrefsName(context);

		// As LoginManager reads the login reply and the screens then save and read "client".
		Client login = JSONSerializer.toObject("{\"@Class\":\"com.renneren.client.entity.Client\",\"id\":12,\"name\":\"Ana\","
				+ "\"email\":\"ana@x.co\",\"rating\":4.5,\"status\":\"LOGGED\"}", Client.class);
		Preferences.saveObject(context, "client", login);
		Client client = Preferences.getObject(context, Client.class, "client");
		assertEquals(12, client.getId());
		assertEquals("Ana", client.getName());
		assertEquals("ana@x.co", client.getEmail());
		assertEquals(4.5f, client.getRating(), 0);
		assertEquals(Client.Status.LOGGED, client.getStatus());

		ArrayList<Coordinate> sites = new ArrayList<>();
		sites.add(new Coordinate(4.6, -74.08));
		sites.add(new Coordinate(4.7, -74.05));
		Preferences.saveObject(context, "recentSites", sites);
		List<Coordinate> read = Preferences.getObject(context, ArrayList.class, "recentSites");
		assertEquals(2, read.size());
		assertEquals(-74.05, read.get(1).getLongitude(), 0);

		Preferences.saveObject(context, "client", null);
		assertNull(Preferences.getObject(context, Client.class, "client"));
		Preferences.saveValue(context, "service", "{not json");
		assertNull(Preferences.getObject(context, Client.class, "service"));

		assertNull(Preferences.getValue(context, "gcmToken"));
		Preferences.saveValue(context, "gcmToken", "t-1");
		assertEquals("t-1", Preferences.getValue(context, "gcmToken"));
	}
}
