/*
 * Read-only control card of a driver and taxi: plate, driver name, rating and photo, card and
 * order numbers, Driver.BloodType, EPS and ARL values, due date and company.
 */
package com.renneren.entity;

import com.renneren.taxi.entity.Driver;

/**
 * Control card of a driver and taxi. dueDate is in ms.
 */
public class DriverCard extends Entity {

	private String taxiPlate;
	private String driverName;
	private float driverRating;
	private String cardNumber;
	/**
	 * These three default to N_A instead of null, so a field that is never assigned still reads as
	 * a value callers can compare.
	 */
	private Driver.BloodType bloodType = Driver.BloodType.N_A;
	private Driver.EPS eps = Driver.EPS.N_A;
	private Driver.ARL arl = Driver.ARL.N_A;
	private String orderNo;
	private long dueDate;
	private String companyName;
	private String companyNIT;
	private String driverPhotoUrl;

	public DriverCard() {
	}

	public String getTaxiPlate() {
		return taxiPlate;
	}

	public String getDriverName() {
		return driverName;
	}

	public float getDriverRating() {
		return driverRating;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public Driver.BloodType getBloodType() {
		return bloodType;
	}

	public Driver.EPS getEps() {
		return eps;
	}

	public Driver.ARL getArl() {
		return arl;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public long getDueDate() {
		return dueDate;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyNIT() {
		return companyNIT;
	}

	public String getDriverPhotoUrl() {
		return driverPhotoUrl;
	}
}
