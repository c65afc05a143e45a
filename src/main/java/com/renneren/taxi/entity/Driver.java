/*
 * Models a taxi driver as a mutable bean: identity and contact data, social security and blood
 * type details, document image URLs, rating and account flags, licence and company ids, a login
 * status and a list of taxi ids. Two drivers are equal when their document strings match, and
 * hashCode uses the same field, so sets and maps treat drivers with one document as one. Nested
 * enums give the allowed values for the detail fields. EPS, ARL and BloodType carry display labels
 * and look constants up by label, while AFP has none. addTaxiId is the one method that checks what
 * it stores.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.User;

import java.util.ArrayList;
import java.util.List;

public class Driver extends Entity {
	
	// Basic data
	private String name;
	private String document;
	private User.DocumentType documentType;
	private String email;
	private String password;
	private String address;
	private String homePhone;
	private String phone;
	
	// Details
	private EPS eps = EPS.N_A;
	private ARL arl = ARL.N_A;
	private AFP afp = AFP.N_A;
	private BloodType bloodType = BloodType.N_A;
	
	// Documents
	private String photoUrl;
	private String cardUrl;
	private String documentUrl;
	private String document2Url;
	private String licenceUrl;
	private String licence2Url;
	
	// Other info
	private float rating;
	private String gcmToken; 
	private boolean certificate;
	private boolean enabled;
	private int penalties;
	
	private int licenceId;
	private int companyId;
	
	/**
	 * Status has no default and stays null until setStatus is called.
	 */
	private Status status;
	/**
	 * Starts as an empty list so addTaxiId works on a new driver; setTaxis replaces this
	 * reference.
	 */
	private List <Integer> Taxis = new ArrayList<Integer>();
	
	@Override
	public boolean equals(Object obj) {
		// Only the document takes part. Name, email and every other field are ignored, so two
		// records with the same document but different data compare equal.
		return obj instanceof Driver && 
				obj != null && document.equals(((Driver)obj).getDocument());
	}

	/**
	 * From the document, as equals is, so equal drivers hash alike in sets and maps.
	 */
	@Override
	public int hashCode() {
		return document != null ? document.hashCode() : 0;
	}
	
	
	// Basic data
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDocument() {
		return document;
	}
	public void setDocument(String document) {
		this.document = document;
	}
	public User.DocumentType getDocumentType() {
		return documentType;
	}
	public void setDocumentType(User.DocumentType documentType) {
		this.documentType = documentType;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getHomePhone() {
		return homePhone;
	}
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	// Detail fields
	public EPS getEps() {
		return eps;
	}
	public void setEps(EPS eps) {
		this.eps = eps;
	}
	public ARL getArl() {
		return arl;
	}
	public void setArl(ARL arl) {
		this.arl = arl;
	}
	public AFP getAfp() {
		return afp;
	}
	public void setAfp(AFP afp) {
		this.afp = afp;
	}
	public BloodType getBloodType() {
		return bloodType;
	}
	public void setBloodType(BloodType bloodType) {
		this.bloodType = bloodType;
	}
	
	// Document fields
	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public String getCardUrl() {
		return cardUrl;
	}
	public void setCardUrl(String cardUrl) {
		this.cardUrl = cardUrl;
	}
	public String getDocumentUrl() {
		return documentUrl;
	}
	public void setDocumentUrl(String documentUrl) {
		this.documentUrl = documentUrl;
	}
	public String getDocument2Url() {
		return document2Url;
	}
	public void setDocument2Url(String document2Url) {
		this.document2Url = document2Url;
	}
	public String getLicenceUrl() {
		return licenceUrl;
	}
	public void setLicenceUrl(String licenceUrl) {
		this.licenceUrl = licenceUrl;
	}
	public String getLicence2Url() {
		return licence2Url;
	}
	public void setLicence2Url(String licence2Url) {
		this.licence2Url = licence2Url;
	}
	
	// Rating fields
	public float getRating() {
		return rating;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public int getLicenceId() {
		return licenceId;
	}
	public void setLicenceId(int licenceId) {
		this.licenceId = licenceId;
	}
	public int getCompanyId() {
		return companyId;
	}
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	public String getGcmToken() {
		return gcmToken;
	}
	public void setGcmToken(String gcmToken) {
		this.gcmToken = gcmToken;
	}
	
	// Other fields
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	/**
	 * Returns the stored list itself, so changes made through it show in this driver.
	 */
	public List <Integer> getTaxis() {
		return Taxis;
	}
	/**
	 * Keeps the given list reference without copying it, so the caller and this driver share it
	 * afterwards.
	 */
	public void setTaxis(List <Integer> taxis) {
		Taxis = taxis;
	}
	
	/**
	 * Adds only a non-zero id that is not yet in the list, and returns true only then. With the
	 * list [5], addTaxiId(5) and addTaxiId(0) return false and leave it unchanged, while
	 * addTaxiId(7) returns true and gives [5, 7]. setTaxis bypasses these checks.
	 */
	public boolean addTaxiId(int taxiId) {
		// contains boxes the int and compares by equals, so the duplicate test works by value.
		if (taxiId != 0 && !Taxis.contains(taxiId))
			return Taxis.add(taxiId);	
		return false;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isCertificate() {
		return certificate;
	}
	public void setCertificate(boolean certificate) {
		this.certificate = certificate;
	}
	public int getPenalties() {
		return penalties;
	}
	public void setPenalties(int penalties) {
		this.penalties = penalties;
	}



	// Enums:
	public enum Status implements EnumInterface {
		UNDEFINED,
		UNLOGGED,
		LOGGED,
		TAXI_ASSIGNMENT
	}
	
	/**
	 * TaxiStatus uses lowercase constants, so any text mapped to it by name must match that case
	 * exactly.
	 */
	public enum TaxiStatus {
		free,
		busy,
		onTheWay,
		onService,
		onInquiry
	}
	
	public enum EPS {
		/**
		 * Each constant passes its display label to the constructor, and getByName searches these
		 * labels.
		 */
		N_A								("No aplica"),
		ALIANSALUD						("AlianSalud"),
		CAFESALUD						("CafeSalud"),
		COMFENALCO						("Comfenalco"),
		COMPENSAR						("Compensar"),
		COOMEVA							("Coomeva"),
		CRUZ_BLANCA						("Cruz blanca"),
		FAMISANAR						("Famisanar"),
		FOSYGA							("Fosyga"),
		GOLDEN_GROUP					("Golden group"),
		HUMANA_VIVIR					("Humana vivir"),
		NUEVA_EPS						("Nueva EPS"),
		SALUD_VIDA						("Salud vida"),
		SALUD_COLPATRIA					("Salud Colpatria"),
		SALUD_TOTAL						("Salud total"),
		SALUD_COLOMBIA					("Salud colombia"),
		SANITAS							("Sánitas"),
		SISBEN							("Sisbén"),
		SURA							("Sura"),
		OTRO							("Otra");
		
		private String name;
		
		EPS(String name) {
	        this.name = name;
	    }
	    
	    public String getName() {
	        return name;
	    }
	    
	    /**
	     * Matches the display label, not the constant name, and is case-sensitive: "Sura" gives
	     * SURA, while "SURA" gives null. Returns null when nothing matches, including for null
	     * input.
	     */
	    public static EPS getByName(String eps) {
	        for(EPS e : values())
	            if(e.name.equals(eps))
	            	return e;
	        return null;
	    }
	}
	
	public enum ARL {
		N_A					("No aplica"),
		COLPATRIA			("Colpatria"),
		EQUIDAD_SEGUROS		("Equidad seguros"),
		LIBERTY_SEGUROS		("Liberty seguros"),
		MAPFRE				("Mapfre"),
		POSITIVA			("Positiva"),
		SEGUROS_BOLIVAR		("Seguros Bolivar"),
		SURA				("Sura"),
		OTRO				("Otra");
		
		private String name;
		
		ARL(String name) {
	        this.name = name;
	    }
	    
	    public String getName() {
	        return name;
	    }
	    
	    /**
	     * Works like EPS.getByName: "Mapfre" gives MAPFRE, while an unknown label or null gives
	     * null.
	     */
	    public static ARL getByName(String arl) {
	        for(ARL a : values())
	            if(a.name.equals(arl))
	            	return a;
	        return null;
	    }
	}
	
	/**
	 * Carries no labels and no getByName, so its constants are found only by their names.
	 */
	public enum AFP {
		N_A,
		ASOFONDOS,
		FNA,
		HORIZONTE,
		ING,
		PORVENIR,
		OLD_MUTUAL,
		PROTECCION,
		OTRO;
	}
	
	public enum BloodType {
		N_A		("No aplica"),
		AB_P	("AB+"),
		AB_N	("AB-"),
		A_P		("A+"),
		A_N		("A-"),
		B_P		("B+"),
		B_N		("B-"),
		O_P		("O+"),
		O_N		("O-");
		
		private String name;
		
		BloodType(String name) {
	        this.name = name;
	    }
	    
	    public String getName() {
	        return name;
	    }
	    
	    /**
	     * Looks up by label, so "O+" gives O_P. "N_A" or any unknown string gives null, since the
	     * label of N_A is "No aplica".
	     */
	    public static BloodType getByName(String bloodType) {
	        for(BloodType b : values())
	            if(b.name.equals(bloodType))
	            	return b;
	        return null;
	    }
	    
	    /**
	     * Returns null for null input. N_A gives "N_A", while every other constant gives its label,
	     * such as "AB-". So the string for N_A does not map back through getByName. The default
	     * branch is reached only by a constant that has no case.
	     */
	    public static String getTypeString(BloodType bloodType) {
	    	String typeString;
	        if (bloodType != null){
	            switch (bloodType) {
	                case A_N:
	                    typeString = "A-";
	                    break;
	                case AB_N:
	                    typeString = "AB-";
	                    break;
	                case A_P:
	                    typeString = "A+";
	                    break;
	                case AB_P:
	                    typeString = "AB+";
	                    break;
	                case B_N:
	                    typeString = "B-";
	                    break;
	                case B_P:
	                    typeString = "B+";
	                    break;
	                case N_A:
	                    typeString = "N_A";
	                    break;
	                case O_N:
	                    typeString = "O-";
	                    break;
	                case O_P:
	                    typeString = "O+";
	                    break;
	                default:
	                    typeString = "NOT_DEFINE";
	                    break;
	            }
	        }else{
	            typeString = null;
	        }
	        return typeString;
	    }
	}

}
