// Part of the stand-in for the app's back end: the Google web APIs the app calls (Places autocomplete
// and details, Geocoding, Directions), answered from the server's gazetteer. Directions are straight
// legs between the points, with haversine distance and a duration from an average city speed, and
// none for a point far from every place.
package com.renneren.backend;

import static com.renneren.backend.ReplacementServer.obj;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.renneren.util.Sphere;

final class Geo {
	private static final Sphere EARTH_KM = new Sphere(6371);

	static final double SPEED = 24 / 3.6; // m/s
	static final double COVERED_KM = 50;

	static final class Place {
		final String id, name, address;
		final double lat, lng;

		Place(String id, String name, String address, double lat, double lng) {
			this.id = id;
			this.name = name;
			this.address = address;
			this.lat = lat;
			this.lng = lng;
		}
	}

	static Object answer(ReplacementServer s, String path, Map<String, String> p) {
		switch (path) {
			case "place/autocomplete/json": {
				double[] at = point(s, p.get("location"));
				JSONArray a = new JSONArray();
				for (Place x : search(s, p.get("input"), at))
					if (!p.containsKey("strictbounds") || at == null || p.get("radius") == null || km(at[0], at[1], x.lat, x.lng) * 1000 <= Double.parseDouble(p.get("radius")))
						a.add(obj("description", x.name + ", " + x.address, "place_id", x.id));
				return obj("status", a.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", a);
			}
			case "place/details/json":
				for (Place x : s.places)
					if (x.id.equals(p.get("placeid")) || x.id.equals(p.get("place_id")))
						return obj("status", "OK", "result", obj("place_id", x.id, "name", x.name, "formatted_address", x.address, "geometry", obj("location", loc(x.lat, x.lng))));
				return obj("status", "NOT_FOUND");
			case "geocode/json": {
				List<Place> l = p.containsKey("latlng") ? new ArrayList<Place>() : search(s, p.get("address"), null);
				double[] at = point(s, p.get("latlng"));
				Place n = at == null ? null : nearest(s, at, 2);
				if (n != null) l.add(n);
				JSONArray a = new JSONArray();
				for (Place x : l) a.add(obj("place_id", x.id, "formatted_address", x.address, "geometry", obj("location", loc(x.lat, x.lng))));
				return obj("status", a.isEmpty() ? "ZERO_RESULTS" : "OK", "results", a);
			}
			case "directions/json":
				return directions(s, p);
		}
		return null;
	}

	private static JSONObject directions(ReplacementServer s, Map<String, String> p) {
		List<double[]> pts = new ArrayList<>();
		pts.add(point(s, p.get("origin")));
		if (p.get("waypoints") != null)
			for (String w : p.get("waypoints").split("\\|")) if (!w.startsWith("optimize:")) pts.add(point(s, w.replace("via:", "")));
		pts.add(point(s, p.get("destination")));
		if (pts.contains(null)) return obj("status", "NOT_FOUND", "routes", new JSONArray());
		for (double[] x : pts) // no roads are known farther than COVERED_KM from every place
			if (nearest(s, x, COVERED_KM) == null) return obj("status", "ZERO_RESULTS", "routes", new JSONArray());
		JSONArray legs = new JSONArray();
		for (int i = 0; i + 1 < pts.size(); i++) {
			double[] a = pts.get(i), b = pts.get(i + 1);
			double m = km(a[0], a[1], b[0], b[1]) * 1000;
			long sec = Math.round(m / SPEED);
			JSONObject distance = obj("text", String.format(Locale.US, "%.1f km", m / 1000), "value", Math.round(m)),
					duration = obj("text", (sec + 59) / 60 + " min", "value", sec);
			JSONArray steps = new JSONArray();
			steps.add(obj("distance", distance, "duration", duration, "start_location", loc(a[0], a[1]), "end_location", loc(b[0], b[1]),
					"polyline", obj("points", encode(a, b))));
			legs.add(obj("start_address", address(s, a), "end_address", address(s, b), "start_location", loc(a[0], a[1]), "end_location", loc(b[0], b[1]),
					"distance", distance, "duration", duration, "steps", steps));
		}
		JSONArray routes = new JSONArray();
		routes.add(obj("summary", "Ruta directa", "legs", legs, "overview_polyline", obj("points", encode(pts.toArray(new double[0][])))));
		return obj("status", "OK", "routes", routes);
	}

	/** Places whose name and address hold every word of the text, nearest to the point first. */
	private static List<Place> search(ReplacementServer s, String text, double[] at) {
		List<Place> l = new ArrayList<>();
		String[] words = norm(text == null ? "" : text).trim().split("\\s+");
		for (Place x : s.places) {
			boolean all = !words[0].isEmpty();
			for (String w : words) all &= norm(x.name + " " + x.address).contains(w);
			if (all) l.add(x);
		}
		if (at != null) l.sort(Comparator.comparingDouble(x -> km(at[0], at[1], x.lat, x.lng)));
		return l;
	}

	private static Place nearest(ReplacementServer s, double[] at, double maxKm) {
		Place best = null;
		for (Place x : s.places)
			if (km(at[0], at[1], x.lat, x.lng) <= maxKm && (best == null || km(at[0], at[1], x.lat, x.lng) < km(at[0], at[1], best.lat, best.lng))) best = x;
		return best;
	}

	private static String address(ReplacementServer s, double[] at) {
		Place n = nearest(s, at, 0.3);
		return n != null ? n.address : String.format(Locale.US, "%.5f,%.5f", at[0], at[1]);
	}

	/** "lat,lng", or else a place named by the text. */
	private static double[] point(ReplacementServer s, String v) {
		if (v == null) return null;
		String[] ll = v.split(",");
		try {
			return new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
		} catch (RuntimeException e) {
			List<Place> l = search(s, v, null);
			return l.isEmpty() ? null : new double[] {l.get(0).lat, l.get(0).lng};
		}
	}

	private static String norm(String s) {
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^a-z0-9 ]", " ");
	}

	static JSONObject loc(double lat, double lng) {
		return obj("lat", lat, "lng", lng);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		return EARTH_KM.getDistance(lat1, lng1, lat2, lng2);
	}

	/** Google's encoded polyline format. */
	private static String encode(double[]... pts) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : pts) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long v : new long[] {lat - lastLat, lng - lastLng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
				sb.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}
}
