/*
 * Turns one Directions route object into its addresses, end coordinates, summed distance and
 * duration, all steps and decoded points, then draws and clears a map line from those points. The
 * constructor does all parsing at once; generatePolyLine and remove manage the single Polyline
 * kept per instance.
 */
package com.renneren.location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One route of a Directions reply (all its legs), and the line drawn for it. */
public class Route {

	private String summary;
	private String originAddress;
	private String destinationAddress;
	private LatLng originCoordinate;
	private LatLng destinationCoordinate;
	private long distanceInMeters;
	private int durationInSeconds;
	private final JSONArray steps = new JSONArray();
	private final List<LatLng> points;
	private Polyline polyline;

	/** route: one element of the reply's "routes" array. */
	@SuppressWarnings("unchecked")
	Route(JSONObject route) {
		summary = (String) route.get("summary");
		// An empty legs array makes legs.get(0) throw, and a missing or differently typed key
		// makes the casts or calls below throw.
		JSONArray legs = (JSONArray) route.get("legs");
		JSONObject firstLeg = (JSONObject) legs.get(0);
		// Origin comes from the first leg and destination from the last, so a route with waypoints
		// spans them all; with one leg both come from the same leg.
		JSONObject lastLeg = (JSONObject) legs.get(legs.size() - 1);
		originAddress = (String) firstLeg.get("start_address");
		destinationAddress = (String) lastLeg.get("end_address");
		originCoordinate = latLng((JSONObject) firstLeg.get("start_location"));
		destinationCoordinate = latLng((JSONObject) lastLeg.get("end_location"));
		for (Object item : legs) {
			JSONObject leg = (JSONObject) item;
			// Totals add up over legs, e.g. 1200 m + 800 m gives 2000 m, which
			// getTotalDistanceInKilometers returns as 2.0.
			distanceInMeters += ((Number) ((JSONObject) leg.get("distance")).get("value")).longValue();
			durationInSeconds += ((Number) ((JSONObject) leg.get("duration")).get("value")).intValue();
			// Legs without steps are skipped instead of failing the cast.
			if (leg.get("steps") != null)
				steps.addAll((JSONArray) leg.get("steps"));
		}
		// The drawn points come from the overview polyline, not from the steps.
		points = decodePolyline((String) ((JSONObject) route.get("overview_polyline")).get("points"));
	}

	private static LatLng latLng(JSONObject location) {
		return new LatLng(((Number) location.get("lat")).doubleValue(), ((Number) location.get("lng")).doubleValue());
	}

	/** The encoded polyline format: zig-zag varints of 5-bit chunks, offset by 63, in 1e-5 degrees. */
	static List<LatLng> decodePolyline(String encoded) {
		List<LatLng> points = new ArrayList<>();
		int index = 0, lat = 0, lng = 0;
		// An empty string gives an empty list; a string ending inside a value makes charAt throw.
		while (index < encoded.length()) {
			// Each point is two values, latitude then longitude, and each value is a change added
			// to the running total.
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int shift = 0, result = 0, b;
				do {
					// A value of 0x20 or more has the continuation bit set, so another chunk
					// follows.
					b = encoded.charAt(index++) - 63;
					// Chunks come lowest first: each next 5 bits go 5 places higher.
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit is the sign: result 4 gives +2, result 3 gives ~1, which is -2.
				delta[i] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			lat += delta[0];
			lng += delta[1];
			// Totals are in 1e-5 degrees, so a running total of 3850000 gives 38.5.
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}

	/** e.g. "45 min" or "1 h 5 min". */
	public static String getDurationString(int seconds) {
		// Rounds to the nearest minute first: 29 s gives "0 min", 3600 s gives "1 h" with no
		// minutes part, and 7260 s gives 121 min, "2 h 1 min".
		int minutes = Math.round(seconds / 60f);
		if (minutes < 60)
			return minutes + " min";
		return (minutes / 60) + " h" + (minutes % 60 != 0 ? " " + (minutes % 60) + " min" : "");
	}

	public String getDurationString() {
		return getDurationString(durationInSeconds);
	}

	/** Draws the route, replacing its earlier line. */
	public Polyline generatePolyLine(GoogleMap map, int color, int width) {
		remove();
		// The returned line is also kept, so remove() can clear it later.
		polyline = map.addPolyline(new PolylineOptions().addAll(points).color(color).width(width));
		return polyline;
	}

	public void remove() {
		if (polyline != null) {
			polyline.remove();
			// Cleared so a second remove() does nothing.
			polyline = null;
		}
	}

	public String getSummary() {
		return summary;
	}

	public String getOriginAddress() {
		return originAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public LatLng getOriginCoordinate() {
		return originCoordinate;
	}

	public LatLng getDestinationCoordinate() {
		return destinationCoordinate;
	}

	public double getTotalDistanceInKilometers() {
		// Dividing by 1000.0 keeps the fraction: 2500 m gives 2.5, not 2.
		return distanceInMeters / 1000.0;
	}

	public int getTotalDurationInSeconds() {
		return durationInSeconds;
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this route's steps.
	 */
	public JSONArray getSteps() {
		return steps;
	}
}
