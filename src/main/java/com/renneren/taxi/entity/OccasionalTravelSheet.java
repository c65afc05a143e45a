/*
 * Holds one occasional trip sheet as a mutable bean. It stores the unique number, the taxi and
 * driver ids, the company, the start and end cities and times, and the client. It also stores the
 * vehicle with its insurance and operation card, and the driver's document and licence. Each
 * setter stores its argument as given, with no checks and no link between fields. The vehicle type
 * and licence category use nested enums of Taxi and Licence, and document types use
 * User.DocumentType.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.User;

public class OccasionalTravelSheet extends Entity {
	
	private String uniqueNumberOccasionalTravelSheet;
	
	/**
	 * The ids sit beside text fields such as taxiPlate and driverDocument. No code here ties them
	 * together, so each must be set on its own.
	 */
	private int taxiId;
	private int driverId;
	
	private String companyNit;
	private String companyName;
	
	private String startCity;
	private String endCity;
	/**
	 * Start and end times are plain long values, and nothing checks that endTimeTrip is not before
	 * startTimeTrip.
	 */
	private long startTimeTrip;
	private long endTimeTrip;
	
	
	/**
	 * Client fields are independent strings plus a User.DocumentType, and the class requires none
	 * of them.
	 */
	private String clientName;
	private User.DocumentType clientDocumentType;
	private String clientDocument;
	private String clientAddress;
	private String clientPhone;
	
	private String taxiPlate;
	private Taxi.VehicleType vehicleType;
	/**
	 * Cost is kept as text, so no arithmetic or format check happens on it here.
	 */
	private String cost;
	/**
	 * model is numeric while brand is text; they stay 0 and null until set.
	 */
	private int model;
	private String brand;
	/**
	 * The SOAT policy, insurer NIT and operation card number are text. operationCardNumber has the
	 * same name as the field in OperationCard, but no reference to an OperationCard object is
	 * kept.
	 */
	private String SOATPolicy;
	private String nitInsuranceCompany;
	private String operationCardNumber;
	
	/**
	 * Driver identity is held as a document type plus number, the same pair ControlCardSheet uses.
	 */
	private User.DocumentType driverDocumentType;
	private String driverDocument;
	
	/**
	 * A count of passengers with no range check. It is 0 until set, and a negative value would be
	 * stored as given.
	 */
	private int totalPassengers;
	private Licence.Category driverLicenceCategory;
	private String driverLicenceNumber;
	private String driverName;
	
	
	/**
	 * Leaves every reference null and every number at 0, so callers fill the sheet field by field
	 * through the setters.
	 */
	public OccasionalTravelSheet() {
		
	}

	public int getTaxiId() {
		return taxiId;
	}

	public void setTaxiId(int taxiId) {
		this.taxiId = taxiId;
	}

	public int getDriverId() {
		return driverId;
	}

	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	public String getUniqueNumberOccasionalTravelSheet() {
		return uniqueNumberOccasionalTravelSheet;
	}

	public void setUniqueNumberOccasionalTravelSheet(
			String uniqueNumberOccasionalTravelSheet) {
		this.uniqueNumberOccasionalTravelSheet = uniqueNumberOccasionalTravelSheet;
	}

	public String getCompanyNit() {
		return companyNit;
	}

	public void setCompanyNit(String companyNit) {
		this.companyNit = companyNit;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getStartCity() {
		return startCity;
	}

	public void setStartCity(String startCity) {
		this.startCity = startCity;
	}

	public String getEndCity() {
		return endCity;
	}

	public void setEndCity(String endCity) {
		this.endCity = endCity;
	}

	public long getStartTimeTrip() {
		return startTimeTrip;
	}

	public void setStartTimeTrip(long startTimeTrip) {
		this.startTimeTrip = startTimeTrip;
	}

	public long getEndTimeTrip() {
		return endTimeTrip;
	}

	public void setEndTimeTrip(long endTimeTrip) {
		this.endTimeTrip = endTimeTrip;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public User.DocumentType getClientDocumentType() {
		return clientDocumentType;
	}

	public void setClientDocumentType(User.DocumentType clientDocumentType) {
		this.clientDocumentType = clientDocumentType;
	}

	public String getClientDocument() {
		return clientDocument;
	}

	public void setClientDocument(String clientDocument) {
		this.clientDocument = clientDocument;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public int getTotalPassengers() {
		return totalPassengers;
	}

	public void setTotalPassengers(int totalPassengers) {
		this.totalPassengers = totalPassengers;
	}

	public String getClientPhone() {
		return clientPhone;
	}

	public void setClientPhone(String clientPhone) {
		this.clientPhone = clientPhone;
	}

	public String getTaxiPlate() {
		return taxiPlate;
	}

	public void setTaxiPlate(String taxiPlate) {
		this.taxiPlate = taxiPlate;
	}

	public Taxi.VehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(Taxi.VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSOATPolicy() {
		return SOATPolicy;
	}

	public void setSOATPolicy(String sOATPolicy) {
		SOATPolicy = sOATPolicy;
	}

	public String getNitInsuranceCompany() {
		return nitInsuranceCompany;
	}

	public void setNitInsuranceCompany(String nitInsuranceCompany) {
		this.nitInsuranceCompany = nitInsuranceCompany;
	}

	public String getOperationCardNumber() {
		return operationCardNumber;
	}

	public void setOperationCardNumber(String operationCardNumber) {
		this.operationCardNumber = operationCardNumber;
	}

	public User.DocumentType getDriverDocumentType() {
		return driverDocumentType;
	}

	public void setDriverDocumentType(User.DocumentType driverDocumentType) {
		this.driverDocumentType = driverDocumentType;
	}

	public String getDriverDocument() {
		return driverDocument;
	}

	public void setDriverDocument(String driverDocument) {
		this.driverDocument = driverDocument;
	}

	public Licence.Category getDriverLicenceCategory() {
		return driverLicenceCategory;
	}

	public void setDriverLicenceCategory(Licence.Category driverLicenceCategory) {
		this.driverLicenceCategory = driverLicenceCategory;
	}

	public String getDriverLicenceNumber() {
		return driverLicenceNumber;
	}

	public void setDriverLicenceNumber(String driverLicenceNumber) {
		this.driverLicenceNumber = driverLicenceNumber;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String diverName) {
		this.driverName = diverName;
	}
	
	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

}
