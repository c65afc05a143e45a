package com.renneren.util;

import java.util.Random;

public class Sphere {

	private double radius;

	public Sphere(double radius) {
		this.radius = radius;
	}

	/**
	 * Calculates the distance between two given points using the Haversine
	 * formula
	 * 
	 * @param startLatitude
	 *            Latitude of the initial point
	 * @param startLongitude
	 *            Longitude of the initial point
	 * @param endLatitude
	 *            Latitude of the final point
	 * @param endLongitude
	 *            Longitude of the final point
	 * @return the distance, in the units of the sphere's radius
	 */
	public double getDistance(double startLatitude, double startLongitude,
			double endLatitude, double endLongitude) {

		double startLatitudeRadians = Math.toRadians(startLatitude);
		double startLongitudeRadians = Math.toRadians(startLongitude);
		double endLatitudeRadians = Math.toRadians(endLatitude);
		double endLongitudeRadians = Math.toRadians(endLongitude);

		// Differences between radians
		double deltaLatitudes = endLatitudeRadians - startLatitudeRadians;
		double deltaLongitudes = endLongitudeRadians - startLongitudeRadians;

		return 2
				* radius
				* Math.asin(Math.sqrt(Math.pow(
						Math.sin(deltaLatitudes / 2), 2)
						+ Math.cos(startLatitudeRadians)
						* Math.cos(endLatitudeRadians)
						* Math.pow(Math.sin(deltaLongitudes / 2), 2)));
	}

	public boolean isInsideTheRadius(double latitude, double longitude,
			double radius, double point_latitude, double point_longitude) {

		return (this.getDistance(latitude, longitude, point_latitude,
				point_longitude) <= radius);
	}
	
	
	public static void main(String[] args) {
		for (int i = 0; i < 100; i++) {
			System.out.println(new Random().nextInt(2) + 0);
		}
		
	}

}
