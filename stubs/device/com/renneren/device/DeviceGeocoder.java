// Stand-in for the device's geocoding backend, the platform service behind android.location.Geocoder
// (Robolectric's own finds nothing): reverse geocoding asks the replacement server's Geocoding path.
package com.renneren.device;

import android.location.Address;
import android.location.Geocoder;

import com.renneren.settings.AppDefines;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		List<Address> list = new ArrayList<>();
		try (InputStreamReader in = new InputStreamReader(new URL(AppDefines.GOOGLE_API_URL + "geocode/json?latlng=" + latitude + "," + longitude).openStream(), StandardCharsets.UTF_8)) {
			for (Object o : (JSONArray) ((JSONObject) new JSONParser().parse(in)).get("results")) {
				if (list.size() == maxResults) break;
				Address a = new Address(Locale.getDefault());
				a.setAddressLine(0, (String) ((JSONObject) o).get("formatted_address"));
				list.add(a);
			}
		} catch (org.json.simple.parser.ParseException e) {
			throw new IOException(e);
		}
		return list;
	}
}
