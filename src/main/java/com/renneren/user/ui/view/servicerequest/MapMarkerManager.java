/*
 * Keeps Google Map markers in step with the nearby taxis reported by the server. updateMarkers
 * starts at most one request at a time. The reply is parsed into TaxiMapMarker objects and handed
 * to update, which moves, reuses, adds or removes markers so that only taxis inside the visible
 * region are shown. markersOnMap holds the map markers this class owns, and currentMapMarkers
 * holds the taxi data behind them, which the info window adapter reads back. Movement is animated
 * on a Handler over three seconds, and removeAllMarkers clears the map and stops any later reply
 * from drawing.
 */
package com.renneren.user.ui.view.servicerequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.client.entity.TaxiMapMarker;
import com.renneren.entity.Service;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Taxi;
import com.renneren.ui.DRActivity;
import com.renneren.user.R;
import com.renneren.util.JSONSerializer;
import com.renneren.util.MapMarkers;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MapMarkerManager implements GoogleMap.OnMarkerClickListener {

	private DRActivity drActivity;
	private GoogleMap map;

	/**
	 * Markers this class has added to the map and not yet removed; update pairs them with fresh
	 * taxi data through MapMarkers.findMapMarker and findMarker.
	 */
	private List<Marker> markersOnMap = new ArrayList<Marker>();
	/**
	 * Taxi data for the markers shown after the last update, each with its on-map id set; it is
	 * rebuilt on every update and searched by the info window to find a marker's taxi.
	 */
	private List<TaxiMapMarker> currentMapMarkers = new ArrayList<TaxiMapMarker>();
	private final Location currentLocation = new Location("");
	/**
	 * updating is true while a nearby-taxi request is in flight; removed, once set by
	 * removeAllMarkers, makes update ignore every later reply.
	 */
	private boolean updating,	removed, newUpdateRequest;

	public MapMarkerManager(DRActivity drActivity, GoogleMap map) {
		this.drActivity = drActivity;
		this.map = map;
	}

	/**
	 * Records the new position and starts a request unless one is still pending; calls made while
	 * updating is true are dropped, not queued, so the next refresh must come from a later call.
	 */
	public void updateMarkers(final Context context, Service.Type type, double lat, double lon, int mod, boolean car, boolean van, float drvrat, float vhcrat, boolean normal, boolean premium, boolean plus) {
		currentLocation.setLatitude(lat);
		currentLocation.setLongitude(lon);

		if (!updating) {
			updating = true;
			getNearbyTaxis(context, type, lat, lon, mod, car, van, drvrat, vhcrat, normal, premium, plus);
		}
	}

	/**
	 * Sends the filter values as GET parameters, with premium sent under the key "pre". The
	 * callback parses a JSON array of objects into TaxiMapMarker instances; an empty array still
	 * reaches update, where markers with no matching taxi are taken off.
	 */
	private void getNearbyTaxis(final Context context, Service.Type type, double lat, double lon, int mod, boolean car, boolean van, float drvrat, float vhcrat, boolean normal, boolean premium, boolean plus) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("mod", mod);
		params.put("car", car);
		params.put("van", van);
		params.put("drvrat", drvrat);
		params.put("vhcrat", vhcrat);
		params.put("normal", normal);
		params.put("pre", premium);
		params.put("plus", plus);

		Communicator.sendGetRequest(params, Strings.SERVICE_NEARBY_TAXIS, new Communicator.CommunicatorDelegate() {
			@Override
			public void handle(boolean success, String result) {
				if (result!=null) {
					try {
						List<TaxiMapMarker> taxiMapMarkers = new ArrayList<TaxiMapMarker>();
						JSONArray jsonArray = (JSONArray) (new JSONParser().parse(result));
						for (Object object : jsonArray) {
							JSONObject jsonObject = (JSONObject) object;
							TaxiMapMarker taxi = JSONSerializer.toObject(jsonObject, TaxiMapMarker.class);
							taxiMapMarkers.add(taxi);
						}
						update(context, taxiMapMarkers);
					}
					catch (ParseException | ClassCastException e) {
						// A parse failure or a reply that is not an array skips update, leaving
						// the current markers as they are.
						e.printStackTrace();
					}
				}
				// Reset after every response, including a null result, a parse failure or a reply
				// that is not an array, so the next call can start a new request.
				updating = false;
			}
		});
	}

	/**
	 * Reconciles the map with a fresh list in three passes: owned markers with no matching taxi
	 * are collected as spares, each visible taxi is placed by moving its own marker, reusing a
	 * spare or adding a new one, and leftover spares are removed. Example: markers A and B show
	 * taxis 1 and 2, and the reply holds taxi 1 and a new visible taxi 3; A is animated, B becomes
	 * a spare and is moved to taxi 3, and nothing is added or removed.
	 */
	private void update(Context context, List<TaxiMapMarker> mapMarkers) {
		if (!removed) {

			// Read once before any change, so every taxi in this pass is tested against the same
			// bounds.
			LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;

			MapMarkers.replaceMapMarkers(mapMarkers, currentMapMarkers);
			// Cleared here and refilled below with only the taxis that end up with a marker, so
			// taxis outside the view are not kept.
			currentMapMarkers.clear();

			List<Marker> markersToRemove = new ArrayList<Marker>();
			for (Marker marker : markersOnMap) {
				TaxiMapMarker mapMarker = MapMarkers.findMapMarker(marker, mapMarkers);
				if (mapMarker == null) {
					markersToRemove.add(marker);
				}
			}

			for (TaxiMapMarker mapMarker : mapMarkers) {
				if (visibleRegion.contains(new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()))) {
					Marker marker = MapMarkers.findMarker(mapMarker, markersOnMap);
					if (marker == null) {
						if (markersToRemove.size()>0) {
							Marker markerToMove = markersToRemove.get(0);
							animateMarker(markerToMove, new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()), false);
							// Gives the taxi the reused marker's id so the two are paired from now
							// on.
							mapMarker.setOnMapId(markerToMove.getId());
							markerToMove.setTitle(getTime(mapMarker.getDistance()) + " min.");
							// Taking it off the spare list keeps it in markersOnMap, since only
							// markers still in markersToRemove are removed at the end.
							markersToRemove.remove(markerToMove);
							currentMapMarkers.add(mapMarker);
						}
						else {
							//No spare marker to reuse, add a new one
							Marker addedMarker = addMarker(context, mapMarker);
							// addMarker returns null for a taxi at latitude or longitude 0.0; such
							// a taxi gets no marker and is left out of currentMapMarkers.
							if (addedMarker != null) {
								addedMarker.setFlat(false);
								addedMarker.setTitle(getTime(mapMarker.getDistance()) + " min.");
								addedMarker.setVisible(true);
								mapMarker.setOnMapId(addedMarker.getId());
								markersOnMap.add(addedMarker);
								currentMapMarkers.add(mapMarker);
							}
						}
					}
					else {
						animateMarker(marker, new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude()), false);
						marker.setTitle(getTime(mapMarker.getDistance()) + " min.");
						currentMapMarkers.add(mapMarker);
					}
				}
				else {
					// A taxi outside the visible region loses its marker right away instead of
					// being kept as a spare.
					Marker marker = MapMarkers.findMarker(mapMarker, markersOnMap);
					if (marker != null) {
						marker.remove();
						markersOnMap.remove(marker);
					}
				}
			}

			// Spares that were not reused belong to taxis no longer reported, so they leave both
			// the map and markersOnMap.
			for (Marker marker : markersToRemove) {
				marker.remove();
			}
			markersOnMap.removeAll(markersToRemove);
		}
	}

	/**
	 * Builds a marker for one taxi, returning null without touching the map when the taxi is null
	 * or either coordinate is exactly 0.0. The icon is 35 dp high and 70% as wide: at density 2.0
	 * that is 70 by 49 pixels.
	 */
	private Marker addMarker(Context context, TaxiMapMarker mapMarker) {
		Marker marker = null;
		if ((mapMarker != null) && (mapMarker.getLatitude() != 0.0 && mapMarker.getLongitude() != 0.0)) {
			LatLng latLng = new LatLng(mapMarker.getLatitude(), mapMarker.getLongitude());

			// BASIC taxis get one car drawable; every other type, including null, gets the other.
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), Service.Type.BASIC.equals(mapMarker.getType()) ? R.drawable.carroamarillo : R.drawable.carronegro);
			int markerHeight = pxFromDp(context, 35);

			Log.e("markerHeight", markerHeight+"");

			icon = Bitmap.createScaledBitmap(icon, (int) (markerHeight * 0.7), markerHeight, false);
			MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(icon));

			marker = map.addMarker(markerOptions);
		}
		return marker;
	}

	/**
	 * Turns a distance into whole minutes as distance / 1000 * 3, truncated, with 0 raised to 3:
	 * 2500 gives 7 (7.5 truncated), while 300 gives 0.9, truncated to 0 and so shown as 3.
	 */
	private int getTime(double distance) {
		int time = (int) (distance / 1000 * 3);
		if (time == 0)
			time = 3;
		return time;
	}

	/**
	 * Both conversions truncate toward zero: at density 1.5, 35 dp becomes 52 px, and 52 px
	 * becomes 34 dp.
	 */
	public static int dpFromPx(final Context context, final int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}
	public static int pxFromDp(final Context context, final int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Moves the marker to the given position over three seconds, rotating it
	 * towards the new position when it is more than 20 meters away.
	 */
	public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
		// Location.distanceTo and bearingTo work in meters and degrees; only a move longer than 20
		// m turns the marker, with its anchor set to the centre so it spins in place.
		Location oldPosition = new Location("");
		oldPosition.setLatitude(marker.getPosition().latitude);
		oldPosition.setLongitude(marker.getPosition().longitude);
		Location newPosition = new Location("");
		newPosition.setLatitude(toPosition.latitude);
		newPosition.setLongitude(toPosition.longitude);
		if (oldPosition.distanceTo(newPosition) > 20){
			float toRotation = oldPosition.bearingTo(newPosition);
			marker.setAnchor(0.5f, 0.5f);
			rotateMarker(marker, toRotation);
		}

		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one; every frame then runs on that thread.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();

		Projection proj = map.getProjection();
		Point startPoint = proj.toScreenLocation(marker.getPosition());
		// The start point makes a round trip through screen pixels, so it can differ slightly from
		// getPosition().
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);

		final long duration = 3000;

		final Interpolator interpolator = new LinearInterpolator();

		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					long elapsed = SystemClock.uptimeMillis() - start;
					// Progress runs linearly from 0 to 1 over 3000 ms: after 1500 ms t is 0.5 and
					// the marker sits midway between start and target.
					float t = interpolator.getInterpolation((float) elapsed / duration);
					double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
					double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
					marker.setPosition(new LatLng(lat, lng));

					if (t < 1.0) {
						// Post again 16ms later.
						handler.postDelayed(this, 16);
					}
					else {
						// Visibility is set only once the last frame has run.
						if (hideMarker) {
							marker.setVisible(false);
						}
						else {
							marker.setVisible(true);
						}
					}
				} catch (Exception ex) {
					System.out.println("animateMarker Exception");
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Turns the marker linearly from its current rotation to toRotation over 3000 ms, using the
	 * same 16 ms frame loop as animateMarker; an interpolated angle below -180 is halved before it
	 * is applied.
	 */
	public static void rotateMarker(final Marker marker, final float toRotation) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final float startRotation = marker.getRotation();
		final long duration = 3000;

		final Interpolator interpolator = new LinearInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed / duration);
				float rot = t * toRotation + (1 - t) * startRotation;
				marker.setRotation(-rot > 180 ? rot / 2 : rot);
				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * Sets removed, which nothing here resets, so replies still in flight and all later updates
	 * draw nothing.
	 */
	public void removeAllMarkers() {
		removed = true;
		if (markersOnMap.size()>0) {
			for (Marker marker : markersOnMap) {
				marker.remove();
			}
			markersOnMap.clear();
		}
	}

	/**
	 * Builds the whole info window from the taxi in currentMapMarkers that matches the marker. An
	 * exception anywhere, such as no matching taxi, leaves the remaining fields unset but still
	 * returns the view.
	 */
	private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(Marker marker) {
			View view = drActivity.getLayoutInflater().inflate(R.layout.view_marker_info_window, null);

			try {

				TaxiMapMarker taxiMapMarker = MapMarkers.findMapMarker(marker, currentMapMarkers);

				((TextView) view.findViewById(R.id.plate_text_view)).setText(taxiMapMarker.getPlate());
				// A model of 0 or less hides the model row instead of showing a number.
				if (taxiMapMarker.getModel() > 0)
					((TextView) view.findViewById(R.id.model_text_view)).setText(taxiMapMarker.getModel()+"");
				else
					view.findViewById(R.id.model_text_view_container).setVisibility(View.GONE);
				try {
					((TextView) view.findViewById(R.id.vehicle_text_view)).setText(taxiMapMarker.getVehicleType().getName());
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				// A missing vehicle type makes the line above throw, which is caught; the car name
				// is then shown as the default.
				if (taxiMapMarker.getVehicleType() == null)
					((TextView) view.findViewById(R.id.vehicle_text_view)).setText(Taxi.VehicleType.CAR.getName());
				((RatingBar) view.findViewById(R.id.vehicle_rating_bar)).setRating(taxiMapMarker.getRating());
				((RatingBar) view.findViewById(R.id.driver_rating_bar)).setRating(taxiMapMarker.getDriverRating());

			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			return view;
		}

		// The map consults this only when getInfoWindow returns null.
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};

	/**
	 * Returning true consumes the click, so the map neither centres on the marker nor opens its
	 * info window by default.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return true;
	}
}
