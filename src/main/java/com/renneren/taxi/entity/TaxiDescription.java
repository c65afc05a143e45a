/*
 * Mutable holder for a vehicle's technical specification: identifiers such as engine number,
 * serial and VIN, body and cabin characteristics, capacities, and safety-equipment flags. Two
 * nested enums limit the body style and a passenger-space class to fixed sets. Every other
 * attribute is a raw String, number or boolean, stored exactly as passed to its setter, with no
 * validation or cross-field checks. No equals or hashCode is declared here, so those come from
 * Entity.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;

public class TaxiDescription extends Entity {

	public enum BodyworkType {
		SEDAN, HATCHBACK, CONVERTIBLE, PICKUP, LIMOUSINE, LIFTBACK, FAMILIAR, FASTBACK, CROSSOVER, NOTCHBACK
	}

	/**
	 * Three-way class of the passenger space measured against one fixed size: equal to it, greater
	 * than it, or smaller than it.
	 */
	public enum MinimalPassengerSpace {
		EQUAL_450X750, GREATER_450X750, SMALLER_450X750
	}

	private String engineNumber;

	private String serial;

	private String VIN;

	private String color;

	private String line;

	private float cylinderCapacity;

	private float potency;

	private boolean ABS;

	private boolean GPS;

	/**
	 * Equipment counts are ints with no lower bound enforced, and the default of 0 cannot be told
	 * apart from a count that was never set.
	 */
	private int airBags;

	private int headrests;

	private int sideDoors;

	private String cabinType;

	private int passengerCapacity;

	private MinimalPassengerSpace minimalPassengerSpace;

	private boolean seatsModule750m;

	/**
	 * Boolean despite its name: it records only whether the condition holds, not any size or
	 * amount.
	 */
	private boolean vaultCapacity;

	private BodyworkType bodyworkType;

	public String getEngineNumber() {
		return engineNumber;
	}

	public void setEngineNumber(String engineNumber) {
		this.engineNumber = engineNumber;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getVIN() {
		return VIN;
	}

	/**
	 * Assigns the field without a this qualifier, because the parameter differs from the field's
	 * name in case and does not shadow it. setABS and setGPS follow the same pattern.
	 */
	public void setVIN(String vIN) {
		VIN = vIN;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public boolean isABS() {
		return ABS;
	}

	public void setABS(boolean aBS) {
		ABS = aBS;
	}

	public boolean isGPS() {
		return GPS;
	}

	public void setGPS(boolean gPS) {
		GPS = gPS;
	}

	public int getAirBags() {
		return airBags;
	}

	public void setAirBags(int airBags) {
		this.airBags = airBags;
	}

	public int getHeadrests() {
		return headrests;
	}

	public void setHeadrests(int headrests) {
		this.headrests = headrests;
	}

	public int getSideDoors() {
		return sideDoors;
	}

	public void setSideDoors(int sideDoors) {
		this.sideDoors = sideDoors;
	}

	public String getCabinType() {
		return cabinType;
	}

	public void setCabinType(String cabinType) {
		this.cabinType = cabinType;
	}

	public int getPassengerCapacity() {
		return passengerCapacity;
	}

	public void setPassengerCapacity(int passengerCapacity) {
		this.passengerCapacity = passengerCapacity;
	}

	public MinimalPassengerSpace getMinimalPassengerSpace() {
		return minimalPassengerSpace;
	}

	public void setMinimalPassengerSpace(MinimalPassengerSpace minimalPassengerSpace) {
		this.minimalPassengerSpace = minimalPassengerSpace;
	}

	public boolean isSeatsModule750m() {
		return seatsModule750m;
	}

	public void setSeatsModule750m(boolean seatsModule750m) {
		this.seatsModule750m = seatsModule750m;
	}

	public boolean isVaultCapacity() {
		return vaultCapacity;
	}

	public void setVaultCapacity(boolean vaultCapacity) {
		this.vaultCapacity = vaultCapacity;
	}

	public BodyworkType getBodyworkType() {
		return bodyworkType;
	}

	public void setBodyworkType(BodyworkType bodyworkType) {
		this.bodyworkType = bodyworkType;
	}

	public float getCylinderCapacity() {
		return cylinderCapacity;
	}

	public void setCylinderCapacity(float cylinderCapacity) {
		this.cylinderCapacity = cylinderCapacity;
	}

	public float getPotency() {
		return potency;
	}

	public void setPotency(float potency) {
		this.potency = potency;
	}

}
