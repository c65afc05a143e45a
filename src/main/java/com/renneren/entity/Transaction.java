/*
 * Read-only record of one card payment: franchise and truncated card number, response code with
 * reason code and text, currency, amount and tax, bank, approval and transaction ids, description
 * and the client's name and email.
 */
package com.renneren.entity;

/**
 * A card payment as the payment platform reported it. responseCode: 1 or 4 approved, 2 rejected,
 * 3 pending.
 */
public class Transaction extends Entity {

	private String franchise;
	private String truncatedPan;
	/**
	 * 0 until filled, which matches none of the listed codes, so an unset transaction counts as
	 * neither approved, rejected nor pending.
	 */
	private int responseCode;
	private String responseReasonCode;
	private String responseReasonText;
	private String currencyCode;
	/**
	 * amount and tax are doubles, unlike the whole-peso ints of Service and Rate.
	 */
	private double amount;
	private double tax;
	private String bankName;
	private String approvalCode;
	private String transactionId;
	private String description;
	private String clientName;
	private String clientEmail;

	public Transaction() {
	}

	public String getFranchise() {
		return franchise;
	}

	public String getTruncatedPan() {
		return truncatedPan;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseReasonCode() {
		return responseReasonCode;
	}

	public String getResponseReasonText() {
		return responseReasonText;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public double getAmount() {
		return amount;
	}

	public double getTax() {
		return tax;
	}

	public String getBankName() {
		return bankName;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getDescription() {
		return description;
	}

	public String getClientName() {
		return clientName;
	}

	public String getClientEmail() {
		return clientEmail;
	}
}
