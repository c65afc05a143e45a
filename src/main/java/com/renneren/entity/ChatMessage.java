/*
 * One chat line within a service: serviceId links it to the service, from says which side wrote
 * it, and status records whether sending worked.
 */
package com.renneren.entity;

public class ChatMessage extends Entity {

	private int serviceId;
	private From from;
	private String body;
	private long sentTime;
	/**
	 * Set-only here and null until SENT or ERROR is assigned.
	 */
	private Status status;

	public ChatMessage() {
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public From getFrom() {
		return from;
	}

	public void setFrom(From from) {
		this.from = from;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * The side of the service that wrote the message.
	 */
	public enum From {
		CLIENT,
		DRIVER
	}

	public enum Status {
		SENT,
		ERROR
	}
}
