/*
 * Card number, "MMyy" expiry, security code and type to be registered, write-only and not an
 * Entity, so it carries no id or timestamps.
 */
package com.renneren.entity;

/**
 * Card data sent encrypted on registration. expiration is "MMyy".
 */
public class CardInfo {

	private String number;
	private String expiration;
	private int secureCode;
	private String type;

	public CardInfo() {
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public void setSecureCode(int secureCode) {
		this.secureCode = secureCode;
	}

	public void setType(String type) {
		this.type = type;
	}
}
