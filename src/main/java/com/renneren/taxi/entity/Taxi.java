/*
 * Mutable data holder for a taxi record: links to other records as plain int ids, vehicle
 * attributes, a last-known position, dispatch state, service flags, and pairs of document numbers
 * and due dates. No setter validates or derives anything; each stores its argument as given, and
 * each getter returns the stored value. The two enums with labels map labels back to constants by
 * a linear scan. Equality and hashing rest on the plate alone, so in collections a taxi is
 * identified by its plate, not by its inherited entity data.
 */
package com.renneren.taxi.entity;

import com.renneren.entity.Entity;
import com.renneren.entity.Service;

public class Taxi extends Entity {

	/**
	 * Vehicle category with a display label for each constant; getByName turns a label back into a
	 * constant.
	 */
	public enum VehicleType {
		CAR("Automovil"), VAN("Camioneta");

		/**
		 * Label set once by the constructor and never changed afterwards; getByName matches
		 * against it.
		 */
		private String name;

		VehicleType(String name) {
			this.name = name;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose label exactly
		 * equals the argument, case-sensitive. For example, getByName("Camioneta") yields VAN. An
		 * unmatched label or null yields null rather than throwing, so callers must check the
		 * result.
		 */
		public static VehicleType getByName(String name) {
			for (VehicleType vehicleType : values()) {
				if (vehicleType.name.equals(name)) {
					return vehicleType;
				}
			}
			return null;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Dispatch state of the taxi; only FREE and BUSY have distinct labels, while the other three
	 * constants share one label.
	 */
	public enum Status {
		FREE("Libre"), BUSY("Ocupado"), ON_THE_WAY(""), ON_SERVICE(""), ON_INQUIRY("");

		private String name;

		Status(String name) {
			this.name = name;
		}

		/**
		 * Uses the same first-match scan as VehicleType.getByName. ON_THE_WAY, ON_SERVICE and
		 * ON_INQUIRY share a label, so looking up that label always returns ON_THE_WAY, the first
		 * in declaration order, and the other two cannot be recovered from text this way. Null
		 * input returns null.
		 */
		public static Status getByName(String name) {
			for (Status status : values()) {
				if (status.name.equals(name)) {
					return status;
				}
			}
			return null;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Three-level class with no label and no lookup helper; converting from text relies on the
	 * built-in valueOf, which throws on an unknown name.
	 */
	public enum Gamma {
		LOW, MID, HIGH
	}

	/**
	 * This and the other link fields are plain ints; the default 0 cannot be told apart from a
	 * real id of 0.
	 */
	private int driverId;

	private int descriptionId;

	private int originCompanyId;

	private int companyId;

	private int cityId;

	private int countryId;

	private String brand;

	private String plate;

	/**
	 * Latitude and longitude are raw doubles with no range check; any value, including
	 * out-of-range coordinates, is kept as given.
	 */
	private double latitude;

	private double longitude;

	private int model;

	private float rating;

	private String operationCardUrl;

	private String propertyCardUrl;

	private String propertyCard2Url;

	private boolean enabled;
	
	private String order;

	private int penalties;

	private Status status;

	private Gamma gamma;

	/**
	 * Reuses the Type enum nested in Service, so the kind of service a taxi offers uses the same
	 * constants as Service itself.
	 */
	private Service.Type serviceType;

	private VehicleType vehicleType;

	/**
	 * The flags from here through allServices are independent. Nothing here keeps allServices
	 * consistent with plus, premium and entertainment, so any combination can be stored.
	 */
	private boolean plus;

	private boolean premium;

	private boolean entertainment;
	
	private boolean allServices;

	/**
	 * From here on, each document is stored as a number field plus a long due-date field. The two
	 * are set separately, so one can change without the other.
	 */
	private String operationCardNumber;

	private long operationCardDueDate;

	private String soatNumber;

	private long soatDueDate;

	private String contractualInsuranceNumber;

	private long contractualInsuranceDueDate;

	private String extraContractualInsuranceNumber;

	private long extraContractualInsuranceDueDate;

	private String rtmNumber;

	private long rtmDueDate;

	private String preventiveReviewNumber;

	private long preventiveReviewDueDate;

	private String allRiskInsuranceNumber;

	private long allRiskInsuranceDueDate;

	private String personalAccidentsNumber;

	private long personalAccidentsDueDate;

	/**
	 * Compares plates only and ignores every other field, so two Taxi objects with the same plate
	 * are equal even if their ids, status or position differ. A null or non-Taxi argument yields
	 * false. This object's plate must be non-null or the call throws NullPointerException, while
	 * an argument with a null plate simply compares unequal.
	 */
	public boolean equals(Object object) {
		return object instanceof Taxi && object != null ? plate.equals(((Taxi) object).getPlate()) : false;
	}

	/**
	 * Hashes the plate so that it agrees with equals; a null plate throws here.
	 */
	public int hashCode() {
		return plate.hashCode();
	}

	public String getPlate() {
		return plate;
	}

	/**
	 * The plate drives equals and hashCode, so set it before storing the object in a hash-based
	 * set or map key. Changing it afterwards leaves the entry under the old hash, where lookups no
	 * longer find it.
	 */
	public void setPlate(String plate) {
		this.plate = plate;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Accepts any constant or null; no order of state transitions is enforced here.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	public Service.Type getServiceType() {
		return serviceType;
	}

	public void setServiceType(Service.Type serviceType) {
		this.serviceType = serviceType;
	}

	public boolean isPlus() {
		return plus;
	}

	public void setPlus(boolean plus) {
		this.plus = plus;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	public boolean isEntertainment() {
		return entertainment;
	}

	public void setEntertainment(boolean entertainment) {
		this.entertainment = entertainment;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getDriverId() {
		return driverId;
	}

	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public int getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(int descriptionId) {
		this.descriptionId = descriptionId;
	}

	public int getOriginCompanyId() {
		return originCompanyId;
	}

	public void setOriginCompanyId(int originCompanyId) {
		this.originCompanyId = originCompanyId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Gamma getGamma() {
		return gamma;
	}

	public void setGamma(Gamma gamma) {
		this.gamma = gamma;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getOperationCardUrl() {
		return operationCardUrl;
	}

	public void setOperationCardUrl(String operationCardUrl) {
		this.operationCardUrl = operationCardUrl;
	}

	public String getPropertyCardUrl() {
		return propertyCardUrl;
	}

	public String getPropertyCard2Url() {
		return propertyCard2Url;
	}

	public void setPropertyCard2Url(String propertyCard2Url) {
		this.propertyCard2Url = propertyCard2Url;
	}

	public void setPropertyCardUrl(String propertyCardUrl) {
		this.propertyCardUrl = propertyCardUrl;
	}

	public boolean isAllServices() {
		return allServices;
	}

	public void setAllServices(boolean allServices) {
		this.allServices = allServices;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getPenalties() {
		return penalties;
	}

	/**
	 * Stored as given; nothing here increments, bounds or resets the count, so negative values are
	 * accepted.
	 */
	public void setPenalties(int penalties) {
		this.penalties = penalties;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getOperationCardNumber() {
		return operationCardNumber;
	}

	public void setOperationCardNumber(String operationCardNumber) {
		this.operationCardNumber = operationCardNumber;
	}

	public long getOperationCardDueDate() {
		return operationCardDueDate;
	}

	public void setOperationCardDueDate(long operationCardDueDate) {
		this.operationCardDueDate = operationCardDueDate;
	}

	public String getSoatNumber() {
		return soatNumber;
	}

	public void setSoatNumber(String soatNumber) {
		this.soatNumber = soatNumber;
	}

	public long getSoatDueDate() {
		return soatDueDate;
	}

	public void setSoatDueDate(long soatDueDate) {
		this.soatDueDate = soatDueDate;
	}

	public String getContractualInsuranceNumber() {
		return contractualInsuranceNumber;
	}

	public void setContractualInsuranceNumber(String contractualInsuranceNumber) {
		this.contractualInsuranceNumber = contractualInsuranceNumber;
	}

	public long getContractualInsuranceDueDate() {
		return contractualInsuranceDueDate;
	}

	public void setContractualInsuranceDueDate(long contractualInsuranceDueDate) {
		this.contractualInsuranceDueDate = contractualInsuranceDueDate;
	}

	public String getExtraContractualInsuranceNumber() {
		return extraContractualInsuranceNumber;
	}

	public void setExtraContractualInsuranceNumber(String extraContractualInsuranceNumber) {
		this.extraContractualInsuranceNumber = extraContractualInsuranceNumber;
	}

	public long getExtraContractualInsuranceDueDate() {
		return extraContractualInsuranceDueDate;
	}

	public void setExtraContractualInsuranceDueDate(long extraContractualInsuranceDueDate) {
		this.extraContractualInsuranceDueDate = extraContractualInsuranceDueDate;
	}

	public String getRtmNumber() {
		return rtmNumber;
	}

	public void setRtmNumber(String rtmNumber) {
		this.rtmNumber = rtmNumber;
	}

	public long getRtmDueDate() {
		return rtmDueDate;
	}

	public void setRtmDueDate(long rtmDueDate) {
		this.rtmDueDate = rtmDueDate;
	}

	public String getPreventiveReviewNumber() {
		return preventiveReviewNumber;
	}

	public void setPreventiveReviewNumber(String preventiveReviewNumber) {
		this.preventiveReviewNumber = preventiveReviewNumber;
	}

	public long getPreventiveReviewDueDate() {
		return preventiveReviewDueDate;
	}

	public void setPreventiveReviewDueDate(long preventiveReviewDueDate) {
		this.preventiveReviewDueDate = preventiveReviewDueDate;
	}

	public String getAllRiskInsuranceNumber() {
		return allRiskInsuranceNumber;
	}

	public void setAllRiskInsuranceNumber(String allRiskInsuranceNumber) {
		this.allRiskInsuranceNumber = allRiskInsuranceNumber;
	}

	public long getAllRiskInsuranceDueDate() {
		return allRiskInsuranceDueDate;
	}

	public void setAllRiskInsuranceDueDate(long allRiskInsuranceDueDate) {
		this.allRiskInsuranceDueDate = allRiskInsuranceDueDate;
	}

	public String getPersonalAccidentsNumber() {
		return personalAccidentsNumber;
	}

	public void setPersonalAccidentsNumber(String personalAccidentsNumber) {
		this.personalAccidentsNumber = personalAccidentsNumber;
	}

	public long getPersonalAccidentsDueDate() {
		return personalAccidentsDueDate;
	}

	public void setPersonalAccidentsDueDate(long personalAccidentsDueDate) {
		this.personalAccidentsDueDate = personalAccidentsDueDate;
	}

}
