/*
 * Builds one Directions request URL from the stored origin, destination and optional waypoints,
 * and sends it through Communicator as an asynchronous GET. It then turns the reply's routes array
 * into Route objects. The list goes to the RouteCallBack together with the caller's
 * RouteCompletion, which is passed along untouched. A missing body or any parse failure gives
 * success false and an empty list.
 */
package com.renneren.location;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renneren.server.Communicator;
import com.renneren.settings.AppDefines;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Asks the Directions API (under AppDefines.GOOGLE_API_URL) for the routes between two points. */
public class RouteManager {

	public interface RouteCallBack {
		/**
		 * Runs on the main thread. status is the reply's status; success is false when no reply
		 * could be read; routes is never null.
		 */
		void onRoutesGenerated(String status, boolean success, List<Route> routes, RouteCompletion completion);
	}

	public interface RouteCompletion {
		void run(boolean success, Route route);
	}

	private final LatLng origin;
	private final LatLng destination;
	private final List<String> wayPoints;

	public RouteManager(LatLng origin, LatLng destination, List<String> wayPoints) {
		this.origin = origin;
		this.destination = destination;
		this.wayPoints = wayPoints;
	}

	/** completion is only handed back to the callback. */
	public void generateRoutes(final RouteCallBack callBack, boolean alternatives, final RouteCompletion completion) {
		// Coordinates are written with Java's default double formatting and no encoding, so
		// 4.6,-74.08 gives origin=4.6,-74.08.
		String url = AppDefines.GOOGLE_API_URL + "directions/json?origin=" + origin.latitude + "," + origin.longitude
				+ "&destination=" + destination.latitude + "," + destination.longitude;
		try {
			// The waypoints are joined with | and encoded as a single value, so ["a b", "c"]
			// becomes waypoints=a+b%7Cc.
			if (wayPoints != null && !wayPoints.isEmpty())
				url += "&waypoints=" + URLEncoder.encode(TextUtils.join("|", wayPoints), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		if (alternatives)
			url += "&alternatives=true";
		url += "&key=" + AppDefines.PLACES_API_KEY;

		Communicator.sendGetRequest(url, new Communicator.CommunicatorDelegate() {
			@Override
			public void handle(boolean success, String result) {
				List<Route> routes = new ArrayList<>();
				String status = null;
				// Only a null body counts as a failed call here, which matches Communicator's
				// success flag.
				boolean read = result != null;
				if (read) {
					try {
						JSONObject reply = (JSONObject) new JSONParser().parse(result);
						status = (String) reply.get("status");
						JSONArray items = (JSONArray) reply.get("routes");
						if (items != null)
							for (Object item : items)
								routes.add(new Route((JSONObject) item));
					} catch (Exception e) {
						e.printStackTrace();
						// Any bad cast, parse error or Route failure throws away the partial list,
						// but status may already hold the value read from the reply.
						read = false;
						routes.clear();
					}
				}
				callBack.onRoutesGenerated(status, read, routes, completion);
			}
		});
	}
}
