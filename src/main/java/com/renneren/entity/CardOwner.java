/*
 * Collects a card holder's name, document, contact and address details for card registration;
 * clientId links the holder to a client, and several fields can be written but not read back here.
 */
package com.renneren.entity;

/**
 * Holder of a card being registered. documentType is the text of a User.DocumentType.
 */
public class CardOwner extends Entity {

	/**
	 * Set-only: it ties the holder to the client but has no getter in this class.
	 */
	private int clientId;
	private String firstName;
	private String lastName;
	/**
	 * A String rather than the enum, so callers pass the constant's name, e.g.
	 * User.DocumentType.CC.name() gives "CC".
	 */
	private String documentType;
	private String document;
	private String emailAddress;
	private String phone;
	/**
	 * Kept apart from phone; it has a setter but no getter.
	 */
	private String mobile;
	private String address;
	private String city;
	private String province;
	/**
	 * Set-only, like clientId and mobile.
	 */
	private String country;

	public CardOwner() {
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
