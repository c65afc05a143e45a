/*
 * Holds an operation card as a mutable bean: its number, the taxi plate, the action radius as
 * text, issue and due times, and the company NIT. Setters store values as given with no checks.
 * The no-arg constructor leaves strings null and times at 0.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;

public class OperationCard extends Entity{
	
	private String operationCardNumber;
	private String taxiPlate;
	private String actionRadius;
	/**
	 * Both times are plain long values, and nothing checks that dueTime comes after
	 * expeditionTime.
	 */
	private long expeditionTime;
	private long dueTime;
	private String companyNit;
	
	
	public OperationCard() {
		
	}


	public String getOperationCardNumber() {
		return operationCardNumber;
	}


	public void setOperationCardNumber(String operationNumber) {
		this.operationCardNumber = operationNumber;
	}


	public String getTaxiPlate() {
		return taxiPlate;
	}


	public void setTaxiPlate(String taxiPlate) {
		this.taxiPlate = taxiPlate;
	}


	public String getActionRadius() {
		return actionRadius;
	}


	public void setActionRadius(String actionRadius) {
		this.actionRadius = actionRadius;
	}


	public long getExpeditionTime() {
		return expeditionTime;
	}


	public void setExpeditionTime(long expeditionCardTime) {
		this.expeditionTime = expeditionCardTime;
	}


	public long getDueTime() {
		return dueTime;
	}


	public void setDueTime(long dueCardTime) {
		this.dueTime = dueCardTime;
	}


	public String getCompanyNit() {
		return companyNit;
	}


	public void setCompanyNit(String nit) {
		this.companyNit = nit;
	}
	
	

}
