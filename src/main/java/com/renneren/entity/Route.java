/*
 * Describes one leg of a service for the server: origin and destination with addresses and
 * coordinates, distance, duration, cost and a holiday-charge flag, plus the steps kept alongside;
 * the two addresses can be set but not read in this class.
 */
package com.renneren.entity;

import org.json.simple.JSONArray;

/**
 * One priced leg of a service: distance in km, duration in minutes, cost in pesos. The Directions
 * steps are sent apart ("steps"), so they are kept out of the JSON.
 */
public class Route extends Entity {

	private String originAddress;
	private double originLatitude;
	private double originLongitude;
	private String destinationAddress;
	private double destinationLatitude;
	private double destinationLongitude;
	/**
	 * Float km with duration in whole minutes, while location.Route gives double km and seconds,
	 * so copying from it needs a cast and a conversion, e.g. 1500 s becomes 25 min.
	 */
	private float distance;
	private int duration;
	private int cost;
	/**
	 * Starts false, so a leg carries no holiday charge unless set.
	 */
	private boolean holidayCharge;
	/**
	 * Holds the very JSONArray passed to setSteps; no copy is made, so later changes by the caller
	 * show here.
	 */
	private transient JSONArray steps;

	public Route() {
	}

	public void setOriginAddress(String originAddress) {
		this.originAddress = originAddress;
	}

	public double getOriginLatitude() {
		return originLatitude;
	}

	public void setOriginLatitude(double originLatitude) {
		this.originLatitude = originLatitude;
	}

	public double getOriginLongitude() {
		return originLongitude;
	}

	public void setOriginLongitude(double originLongitude) {
		this.originLongitude = originLongitude;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public void setDestinationLatitude(double destinationLatitude) {
		this.destinationLatitude = destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public void setDestinationLongitude(double destinationLongitude) {
		this.destinationLongitude = destinationLongitude;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public boolean isHolidayCharge() {
		return holidayCharge;
	}

	public void setHolidayCharge(boolean holidayCharge) {
		this.holidayCharge = holidayCharge;
	}

	public JSONArray getSteps() {
		return steps;
	}

	public void setSteps(JSONArray steps) {
		this.steps = steps;
	}
}
