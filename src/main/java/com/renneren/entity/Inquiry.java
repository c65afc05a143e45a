/*
 * Filled on the client side with a type, service id, comments, complaint flags and a rating;
 * status can be set and read, while response can only be read in this class.
 */
package com.renneren.entity;

/**
 * The client's rating of a service, with the complaints checked, and the company's response.
 */
public class Inquiry extends Entity {

	/**
	 * Set-only; DRIVER is the enum's single value, so any non-null type targets the driver.
	 */
	private Type type;
	private int serviceId;
	private String comments;
	/**
	 * Each boolean marks one complaint and starts false, so an unchecked complaint needs no call.
	 */
	private boolean badService;
	private boolean badRate;
	private boolean phone;
	private boolean badState;
	private boolean notCleanTaxi;
	private float serviceRating;
	/**
	 * Starts null until OPEN or CLOSE is set.
	 */
	private Status status;
	private String response;

	public Inquiry() {
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isBadService() {
		return badService;
	}

	public void setBadService(boolean badService) {
		this.badService = badService;
	}

	public boolean isBadRate() {
		return badRate;
	}

	public void setBadRate(boolean badRate) {
		this.badRate = badRate;
	}

	public boolean isPhone() {
		return phone;
	}

	public void setPhone(boolean phone) {
		this.phone = phone;
	}

	public boolean isBadState() {
		return badState;
	}

	public void setBadState(boolean badState) {
		this.badState = badState;
	}

	public boolean isNotCleanTaxi() {
		return notCleanTaxi;
	}

	public void setNotCleanTaxi(boolean notCleanTaxi) {
		this.notCleanTaxi = notCleanTaxi;
	}

	public float getServiceRating() {
		return serviceRating;
	}

	public void setServiceRating(float serviceRating) {
		this.serviceRating = serviceRating;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getResponse() {
		return response;
	}

	public enum Type {
		DRIVER
	}

	public enum Status {
		/**
		 * Each constant carries a Spanish label from getName(), e.g. OPEN gives "Abierta" and
		 * CLOSE gives "Cerrada".
		 */
		OPEN		("Abierta"),
		CLOSE		("Cerrada");

		private String name;

		Status(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
