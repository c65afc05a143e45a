/*
 * Holds a control card sheet as a plain mutable bean. It stores a unique number, the taxi plate,
 * the company NIT, the driver's document type and number, a status string, two time values and a
 * QR response code. Every setter stores its argument as given, with no checks, and no field
 * depends on another.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.User;

public class ControlCardSheet extends Entity {

	private String uniqueNumberControlCardSheet;
	private String taxiPlate;
	private String companyNit;
	private User.DocumentType driverDocumentType;
	private String driverDocument;
	/**
	 * Status is free text, not an enum, so setControlCardStatus accepts any string, including
	 * null.
	 */
	private String ControlCardStatus;
	/**
	 * Both times are plain long values, and nothing here checks that dueTime comes after
	 * expeditionTime.
	 */
	private long expeditionTime;
	private long dueTime;
	private String QRResponseCode;
	
	/**
	 * Leaves every reference field null and both times at 0 until the setters fill them.
	 */
	public ControlCardSheet() {
		
	}

	public String getUniqueNumberControlCardSheet() {
		return uniqueNumberControlCardSheet;
	}

	public void setUniqueNumberControlCardSheet(
			String uniqueNumberControlCardSheet) {
		this.uniqueNumberControlCardSheet = uniqueNumberControlCardSheet;
	}

	public String getTaxiPlate() {
		return taxiPlate;
	}

	public void setTaxiPlate(String taxiPlate) {
		this.taxiPlate = taxiPlate;
	}

	public String getCompanyNit() {
		return companyNit;
	}

	public void setCompanyNit(String companyNit) {
		this.companyNit = companyNit;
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

	public String getControlCardStatus() {
		return ControlCardStatus;
	}

	public void setControlCardStatus(String controlCardStatus) {
		this.ControlCardStatus = controlCardStatus;
	}

	public long getExpeditionTime() {
		return expeditionTime;
	}

	public void setExpeditionTime(long expeditionTime) {
		this.expeditionTime = expeditionTime;
	}

	public long getDueTime() {
		return dueTime;
	}

	public void setDueTime(long dueTime) {
		this.dueTime = dueTime;
	}

	public String getQRResponseCode() {
		return QRResponseCode;
	}

	public void setQRResponseCode(String qRResponceCode) {
		QRResponseCode = qRResponceCode;
	}

}
