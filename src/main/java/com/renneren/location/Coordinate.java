/*
 * A latitude/longitude pair with no setters; the no-argument constructor leaves both at 0.0.
 */
package com.renneren.location;

public class Coordinate {

	private double latitude;
	private double longitude;

	public Coordinate() {
	}

	public Coordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
