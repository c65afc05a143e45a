/*
 * Carries one nearby taxi's position, distance, service type, plate, model, vehicle type and the
 * taxi and driver ratings for the map; onMapId is the only field with a setter, so the marker's id
 * is attached after the object exists.
 */
package com.renneren.client.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.Service;
import com.renneren.taxi.entity.Taxi;

/**
 * A nearby taxi as the map shows it. distance is in metres; onMapId is the id of its marker.
 */
public class TaxiMapMarker extends Entity {

	private double latitude;
	private double longitude;
	private double distance;
	private Service.Type type;
	private String plate;
	private int model;
	private Taxi.VehicleType vehicleType;
	private float rating;
	private float driverRating;
	/**
	 * Declared transient, the same device Route uses to keep steps out of the JSON, so it stays
	 * local to the map.
	 */
	private transient String onMapId;

	public TaxiMapMarker() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDistance() {
		return distance;
	}

	public Service.Type getType() {
		return type;
	}

	public String getPlate() {
		return plate;
	}

	public int getModel() {
		return model;
	}

	public Taxi.VehicleType getVehicleType() {
		return vehicleType;
	}

	public float getRating() {
		return rating;
	}

	public float getDriverRating() {
		return driverRating;
	}

	public String getOnMapId() {
		return onMapId;
	}

	public void setOnMapId(String onMapId) {
		this.onMapId = onMapId;
	}
}
