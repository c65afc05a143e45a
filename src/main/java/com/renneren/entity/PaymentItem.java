package com.renneren.entity;

/**
 * A stored payment method. Id 0 is cash; cardNumber holds the last digits and dueDate "yyyy-MM-dd".
 */
public class PaymentItem extends Entity {

	private Type type;
	private String cardNumber;
	private String dueDate;
	private String franchise;

	public PaymentItem() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getDueDate() {
		return dueDate;
	}

	public String getFranchise() {
		return franchise;
	}

	public enum Type {
		CASH,
		CREDIT_CARD
	}
}
