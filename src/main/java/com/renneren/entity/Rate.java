/*
 * Fare figures for a service: cost, distance and duration can be read and written, while the
 * surcharge counts and quality flag can only be written here.
 */
package com.renneren.entity;

/**
 * Fare breakdown of a service: cost in pesos, distance in km, duration in minutes and the units of
 * each surcharge.
 */
public class Rate extends Entity {

	private int cost;
	private float distance;
	private int duration;
	/**
	 * flag, doorToDoor, nocturnal and airport are counts of surcharge units; 0, the default,
	 * counts none.
	 */
	private int flag;
	private int doorToDoor;
	private int nocturnal;
	private int airport;
	/**
	 * A flag, not a count like the surcharges above.
	 */
	private boolean qualityFactor;

	public Rate() {
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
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

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setDoorToDoor(int doorToDoor) {
		this.doorToDoor = doorToDoor;
	}

	public void setNocturnal(int nocturnal) {
		this.nocturnal = nocturnal;
	}

	public void setAirport(int airport) {
		this.airport = airport;
	}

	public void setQualityFactor(boolean qualityFactor) {
		this.qualityFactor = qualityFactor;
	}
}
