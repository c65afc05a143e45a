/*
 * Subscribes to GPS and network updates as soon as it is built, keeps the newest update, and
 * forwards each callback to the listener set through setLocationListener. Reads of the position
 * compare that update with each provider's last known location and take the newest, so a position
 * can be returned before any update arrives.
 */
package com.renneren.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

/**
 * The device's location from the GPS and network providers. Updates are passed on to the one
 * listener last set.
 */
public class Location implements LocationListener {

	/**
	 * lastFix picks by time, so this order only matters on ties, where the earlier entry keeps its
	 * place.
	 */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager locationManager;
	private LocationListener listener;
	private android.location.Location lastLocation;

	public Location(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			try {
				// Every 1000 ms with no minimum distance, delivered on the main looper so
				// callbacks run on the UI thread; a missing permission or unknown provider is
				// logged and skipped, so the other provider can still register.
				locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only one listener is held: a new call replaces the previous one, and null stops forwarding.
	 */
	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	/**
	 * True when at least one of the two providers is on.
	 */
	public boolean isProviderEnabled() {
		for (String provider : PROVIDERS)
			if (locationManager.isProviderEnabled(provider))
				return true;
		return false;
	}

	/** The newest fix of the updates and the providers' last known locations, or null. */
	private android.location.Location lastFix() {
		// Starts from the last update received, which is null before any arrives.
		android.location.Location best = lastLocation;
		for (String provider : PROVIDERS) {
			try {
				android.location.Location known = locationManager.getLastKnownLocation(provider);
				// Strict > keeps the current best when times are equal.
				if (known != null && (best == null || known.getTime() > best.getTime()))
					best = known;
			} catch (SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return best;
	}

	public Coordinate getLocation() {
		android.location.Location fix = lastFix();
		// Returns null when neither an update nor a last known location exists.
		return fix == null ? null : new Coordinate(fix.getLatitude(), fix.getLongitude());
	}

	public LatLng getCurrentLocation() {
		android.location.Location fix = lastFix();
		return fix == null ? null : new LatLng(fix.getLatitude(), fix.getLongitude());
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		// Stored before forwarding, so a listener that reads getLocation during the callback
		// already sees this fix.
		lastLocation = location;
		if (listener != null)
			listener.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (listener != null)
			listener.onStatusChanged(provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (listener != null)
			listener.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (listener != null)
			listener.onProviderDisabled(provider);
	}
}
