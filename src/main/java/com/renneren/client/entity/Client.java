/*
 * Holds a client's profile and session status as plain data: name, email, password, phone, photo
 * and status have setters, while document, address and rating have getters but no setters in this
 * class.
 */
package com.renneren.client.entity;

import com.renneren.entity.User;

public class Client extends User {

	private String name;
	private String email;
	private String password;
	private String phone;
	private String document;
	private String address;
	private String photo;
	private float rating;
	/**
	 * Starts null, which is distinct from the explicit UNDEFINED value.
	 */
	private Status status;

	public Client() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDocument() {
		return document;
	}

	public String getAddress() {
		return address;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public float getRating() {
		return rating;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Traces the client from unlogged through looking for and waiting for a taxi to on service or
	 * on inquiry; implementing EnumInterface lets it stand where the shared status marker is
	 * expected.
	 */
	public enum Status implements EnumInterface {
		UNDEFINED,
		UNLOGGED,
		LOGGED,
		LOOKING_FOR_TAXI,
		WAITING_FOR_TAXI,
		ON_SERVICE,
		ON_INQUIRY
	}
}
