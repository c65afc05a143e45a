/*
 * Holds fare settings: a price per unit, unit counts for several surcharges, charges derived from
 * those counts, and stored flat charges and multipliers. Each derived charge is its units times
 * unityCharge, rounded to a multiple of 100 by roundNumber. setUnityCharge recomputes all six
 * derived charges, and each unit setter recomputes only its own, so the derived values always
 * match the current inputs. The derived charges have getters but no setters. The flat charges and
 * multipliers are only stored here and take no part in any derivation.
 */
package com.renneren.entity;

public class EnvironmentFields extends Entity{

	private String name;
	/**
	 * Default unit price; the constructor feeds it through setUnityCharge so the derived charges
	 * start filled in.
	 */
	private int unityCharge = 82;
	private int doorToDoorUnits = 9;
	private int nocturnalUnits = 24;
	private int holidayUnits = 24;
	private int airportUnits = 50;
	private int terminalUnits = 7;
	private int basicMinimalUnits = 50;


	/**
	 * These six are written only by setUnityCharge and the unit setters; left alone they would
	 * stay 0.
	 */
	private int doorToDoorCharge;
	private int nocturnalCharge;
	private int holidayCharge;
	private int airportCharge;
	private int terminalCharge;
	private int basicMinimalCharge;
	/**
	 * Unlike basicMinimalCharge, this is a flat stored value and is not derived from units.
	 */
	private int deluxeMinimalCharge = 6000;

	private int basicCharge = 3000;

	private int timeCharge = 150;
	private int distanceCharge = 1200;


	/**
	 * Traffic starts at 0, while the three rating and model multipliers start at 0.05.
	 */
	private float trafficMultiplier =  0;
	private float modelMultiplier = 0.05f;
	private float driverRatingMultiplier = 0.05f;
	private float vehicleRatingMultiplier = 0.05f;


	private int reservationCharge = 2500;

	private int hourCharge = 20000;



	public EnvironmentFields(){

		// With the defaults this gives, for example, door to door 9×82=738, rounded to 700;
		// nocturnal 24×82=1968, rest 68, rounded to 2000; airport 50×82=4100, kept as is; terminal
		// 7×82=574, rounded to 500.
		setUnityCharge(unityCharge);

	}

	// Rounds to a multiple of 100; a remainder of 50 or less rounds down
	private int roundNumber(int number) 
	{
		// Java's % keeps the sign of the dividend, so a negative product such as -130 gives rest
		// -30, which is 50 or less, and returns -100. A product of exactly 150 rounds down to 100.
		int rest = number % 100;
		return (rest <= 50) ? (number - rest) : ((number - rest) + 100);
	}

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public int getUnityCharge() {
		return unityCharge;
	}


	public void setUnityCharge(int unityCharge) 
	{
		this.unityCharge = unityCharge;
		// Products are int multiplications, so very large units or prices wrap around before
		// rounding.
		doorToDoorCharge = roundNumber(doorToDoorUnits * unityCharge);
		nocturnalCharge = roundNumber(nocturnalUnits * unityCharge);
		holidayCharge = roundNumber(holidayUnits * unityCharge);
		airportCharge = roundNumber(airportUnits * unityCharge);
		terminalCharge = roundNumber(terminalUnits * unityCharge);
		basicMinimalCharge = roundNumber(basicMinimalUnits * unityCharge);		
	}


	public int getDoorToDoorUnits() {
		return doorToDoorUnits;
	}


	public void setDoorToDoorUnits(int doorToDoorUnits) 
	{
		// Uses the current unityCharge, so it does not matter whether the price or the units are
		// set first.
		this.doorToDoorUnits = doorToDoorUnits;		
		doorToDoorCharge = roundNumber(unityCharge * doorToDoorUnits);
	}


	/**
	 * Getter for nocturnalUnits, under the name it has.
	 */
	public int getNorcturnalUnits() {
		return nocturnalUnits;
	}


	public void setNocturnalUnits(int nocturnalUnits) 
	{
		this.nocturnalUnits = nocturnalUnits;
		nocturnalCharge = roundNumber(unityCharge * nocturnalUnits);		
	}


	public int getHolidayUnits() {
		return holidayUnits;
	}


	public void setHolidayUnits(int holidayUnits) 
	{
		this.holidayUnits = holidayUnits;
		holidayCharge = roundNumber(unityCharge * holidayUnits);		
	}


	public int getAirportUnits() {
		return airportUnits;
	}


	public void setAirportUnits(int airportUnits) 
	{
		this.airportUnits = airportUnits;
		airportCharge = roundNumber(unityCharge * airportUnits);		
	}


	public int getTerminalUnits() {
		return terminalUnits;
	}


	public void setTerminalUnits(int terminalUnits) 
	{
		this.terminalUnits = terminalUnits;
		terminalCharge = roundNumber(unityCharge * terminalUnits);		
	}


	public int getBasicMinimalUnits() {
		return basicMinimalUnits;
	}


	/**
	 * Recomputes basicMinimalCharge only; with defaults, 50×82=4100.
	 */
	public void setBasicMinimalUnits(int basicMinimalUnits) 
	{
		this.basicMinimalUnits = basicMinimalUnits;
		basicMinimalCharge = roundNumber(unityCharge * basicMinimalUnits);			
	}


	public int getDoorToDoorCharge() {
		return doorToDoorCharge;
	}


	public int getNocturnalCharge() {
		return nocturnalCharge;
	}


	public int getHolidayCharge() {
		return holidayCharge;
	}


	public int getAirportCharge() {
		return airportCharge;
	}


	public int getTerminalCharge() {
		return terminalCharge;
	}


	public int getBasicMinimalCharge() {
		return basicMinimalCharge;
	}


	public int getDeluxeMinimalCharge() {
		return deluxeMinimalCharge;
	}


	/**
	 * Stored as given, with no rounding, unlike the unit-based charges.
	 */
	public void setDeluxeMinimalCharge(int deluxeMinimalCharge) {
		this.deluxeMinimalCharge = deluxeMinimalCharge;
	}


	public int getBasicCharge() {
		return basicCharge;
	}


	public void setBasicCharge(int basicCharge) {
		this.basicCharge = basicCharge;
	}


	public int getTimeCharge() {
		return timeCharge;
	}


	public void setTimeCharge(int timeCharge) {
		this.timeCharge = timeCharge;
	}


	public int getDistanceCharge() {
		return distanceCharge;
	}


	public void setDistanceCharge(int distanceCharge) {
		this.distanceCharge = distanceCharge;
	}


	public float getTrafficMultiplier() {
		return trafficMultiplier;
	}


	public void setTrafficMultiplier(float trafficMultiplier) {
		this.trafficMultiplier = trafficMultiplier;
	}


	public float getModelMultiplier() {
		return modelMultiplier;
	}


	public void setModelMultiplier(float modelMultiplier) {
		this.modelMultiplier = modelMultiplier;
	}


	public float getDriverRatingMultiplier() {
		return driverRatingMultiplier;
	}


	public void setDriverRatingMultiplier(float driverRatingMultiplier) {
		this.driverRatingMultiplier = driverRatingMultiplier;
	}


	public float getVehicleRatingMultiplier() {
		return vehicleRatingMultiplier;
	}


	public void setVehicleRatingMultiplier(float vehicleRatingMultiplier) {
		this.vehicleRatingMultiplier = vehicleRatingMultiplier;
	}


	public int getReservationCharge() {
		return reservationCharge;
	}


	public void setReservationCharge(int reservationCharge) {
		this.reservationCharge = reservationCharge;
	}


	public int getHourCharge() {
		return hourCharge;
	}


	public void setHourCharge(int hourCharge) {
		this.hourCharge = hourCharge;
	}


}
