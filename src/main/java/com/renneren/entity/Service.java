/*
 * Carries a taxi service: the client and taxi, origin and destination, money and time figures,
 * vehicle and tier choices, payment, schedule and status fields. A request is filled through
 * setters, and status, sub-status and cancellation reason have both getters and setters, so the
 * same object is updated as the service changes state. Each of the three labelled enums returns a
 * Spanish text from getName().
 */
package com.renneren.entity;

/**
 * A taxi service. cost, partialCost and tip are in pesos, distance in km, duration and
 * arrivalTime in minutes.
 */
public class Service extends Entity {

	/**
	 * Has no getter or setter in this class.
	 */
	private int companyId;
	/**
	 * BASIC or DELUXE; separate from the normal, premium and plus flags further down.
	 */
	private Type type;
	/**
	 * Set-only; APP is its single value.
	 */
	private RequestType requestType;
	private Status status;
	/**
	 * Names which party is finishing the service; null until set.
	 */
	private SubStatus subStatus;
	/**
	 * Each reason has a Spanish label, e.g. HARD_TRAFFIC gives "Tráfico pesado"; the list holds
	 * reasons a client would give, such as FOUND_ONE, beside ones a driver would give, such as
	 * CLIENT_DOES_NOT_RESPOND.
	 */
	private CancellationReason cancellationReason;

	/**
	 * Set-only, like clientRating.
	 */
	private int clientId;
	private String clientName;
	private float clientRating;
	private int taxiId;

	private String originAddress;
	private double originLatitude;
	private double originLongitude;
	private String destinationAddress;
	private double destinationLatitude;
	private double destinationLongitude;

	/**
	 * Whole pesos in ints: 12500 means 12 500 pesos, with no cents.
	 */
	private int cost;
	private int partialCost;
	private int tip;
	/**
	 * A double here, while Rate and entity Route keep distance as a float.
	 */
	private double distance;
	private int duration;
	/**
	 * Read-only; there is no setter in this class.
	 */
	private int arrivalTime;
	private int hours;
	/**
	 * Stored as an int, so a code with leading zeros, e.g. 0427, reads back as 427.
	 */
	private int verificationCode;

	private int vehicleModel;
	/**
	 * car and van are separate flags; this class allows both false or both true.
	 */
	private boolean car;
	private boolean van;
	private float vehicleRating;
	private float driverRating;
	// A new request starts as normal: RequestView keeps normal or premium on.
	private boolean normal = true;
	/**
	 * premium and plus start false, so a fresh Service asks only for normal.
	 */
	private boolean premium;
	private boolean plus;
	private boolean doorToDoor;

	/**
	 * A plain int, not a Route object, and set-only here.
	 */
	private int route;
	/**
	 * Defaults to 0, the id PaymentItem uses for cash.
	 */
	private int paymentId;
	/**
	 * Both set-only; scheduleTime stays 0 until it is set.
	 */
	private boolean scheduled;
	private long scheduleTime;

	public Service() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public SubStatus getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(SubStatus subStatus) {
		this.subStatus = subStatus;
	}

	public CancellationReason getCancellationReason() {
		return cancellationReason;
	}

	public void setCancellationReason(CancellationReason cancellationReason) {
		this.cancellationReason = cancellationReason;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setClientRating(float clientRating) {
		this.clientRating = clientRating;
	}

	public int getTaxiId() {
		return taxiId;
	}

	public void setTaxiId(int taxiId) {
		this.taxiId = taxiId;
	}

	public String getOriginAddress() {
		return originAddress;
	}

	public void setOriginAddress(String originAddress) {
		this.originAddress = originAddress;
	}

	public double getOriginLatitude() {
		return originLatitude;
	}

	public void setOriginLatitude(double originLatitude) {
		this.originLatitude = originLatitude;
	}

	public double getOriginLongitude() {
		return originLongitude;
	}

	public void setOriginLongitude(double originLongitude) {
		this.originLongitude = originLongitude;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public void setDestinationLatitude(double destinationLatitude) {
		this.destinationLatitude = destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public void setDestinationLongitude(double destinationLongitude) {
		this.destinationLongitude = destinationLongitude;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getPartialCost() {
		return partialCost;
	}

	public void setPartialCost(int partialCost) {
		this.partialCost = partialCost;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getArrivalTime() {
		return arrivalTime;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getVerificationCode() {
		return verificationCode;
	}

	public void setVerificationCode(int verificationCode) {
		this.verificationCode = verificationCode;
	}

	public int getVehicleModel() {
		return vehicleModel;
	}

	public void setVehicleModel(int vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public boolean isCar() {
		return car;
	}

	public void setCar(boolean car) {
		this.car = car;
	}

	public boolean isVan() {
		return van;
	}

	public void setVan(boolean van) {
		this.van = van;
	}

	public float getVehicleRating() {
		return vehicleRating;
	}

	public void setVehicleRating(float vehicleRating) {
		this.vehicleRating = vehicleRating;
	}

	public float getDriverRating() {
		return driverRating;
	}

	public void setDriverRating(float driverRating) {
		this.driverRating = driverRating;
	}

	public boolean isNormal() {
		return normal;
	}

	public void setNormal(boolean normal) {
		this.normal = normal;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	public boolean isPlus() {
		return plus;
	}

	public void setPlus(boolean plus) {
		this.plus = plus;
	}

	public boolean isDoorToDoor() {
		return doorToDoor;
	}

	public void setDoorToDoor(boolean doorToDoor) {
		this.doorToDoor = doorToDoor;
	}

	public void setRoute(int route) {
		this.route = route;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public enum Type {
		BASIC,
		DELUXE
	}

	public enum RequestType {
		APP
	}

	/**
	 * e.g. STARTED gives "En curso"; three separate CANCELED_ values record whether the client,
	 * the driver or the system cancelled.
	 */
	public enum Status {
		REQUESTED					("Solicitado"),
		RESERVED					("Reservado"),
		STARTED						("En curso"),
		COMPLETED					("Finalizado"),
		CANCELED_BY_CLIENT			("Cancelado por el cliente"),
		CANCELED_BY_DRIVER			("Cancelado por el conductor"),
		CANCELED_BY_SERVER			("Cancelado por el sistema");

		private String name;

		Status(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Which side began finishing the service.
	 */
	public enum SubStatus {
		FINISHING_BY_DRIVER,
		FINISHING_BY_CLIENT
	}

	public enum CancellationReason {
		DONT_NEED_ONE				("Ya no lo necesito"),
		TAKES_TOO_LONG				("Se demora mucho"),
		TAKES_TOO_LONG_TO_ARRIVE	("El taxi se demora en llegar"),
		FOUND_ONE					("Encontré otro taxi"),
		WRONG_DIRECTION_DRIVING		("El taxi va en dirección contraria"),
		DRIVER_ASKED_CANCEL			("El conductor me pidió cancelar"),
		OTHER						("Otro"),
		MECHANICAL_FAILURES			("Fallas mecánicas"),
		CLIENT_DOES_NOT_RESPOND		("El cliente no responde"),
		WRONG_ADDRESS				("Dirección errada"),
		HARD_TRAFFIC				("Tráfico pesado");

		private String name;

		CancellationReason(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
