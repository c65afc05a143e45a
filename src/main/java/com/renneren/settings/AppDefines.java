package com.renneren.settings;

/**
 * Where the app connects. Every back-end URL, and the base of the Google web APIs, is built from
 * the one server setting, read when the class is loaded.
 */
public class AppDefines {

	public enum Company {
		MEGA_TAXI_VIP("Mega Taxi VIP", "Mega Taxi VIP"),
		TAXI_CONTIGO("Taxi Contigo", "Taxi Contigo");

		private final String companyName;
		private final String userAppName;

		Company(String companyName, String userAppName) {
			this.companyName = companyName;
			this.userAppName = userAppName;
		}

		public String getCompanyName() {
			return companyName;
		}

		public String getUserAppName() {
			return userAppName;
		}
	}

	public enum AppType {
		USER
	}

	public static final Company company = Company.MEGA_TAXI_VIP;
	public static final AppType appType = AppType.USER;
	public static final boolean prod = false;
	// Not a constant, so a caller can choose the request flow.
	public static boolean simpleRequest = true;

	/** Ends with "/". */
	public static final String SERVER = System.getProperty("renneren.server", "http://localhost:8080/");

	public static final String SERVICE_API_URL = SERVER + "api/service/";
	public static final String SESSION_API_URL = SERVER + "api/session/";
	public static final String APP_API_URL = SERVER + "api/app/";
	public static final String ALERT_API_URL = SERVER + "api/alert/";
	// The service id is appended (share link).
	public static final String SERVICE_ROUTE_URL = SERVER + "route/";
	// Same paths as under https://maps.googleapis.com/maps/api/ (place/..., geocode/json, directions/json).
	public static final String GOOGLE_API_URL = SERVER + "maps/api/";

	public static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";
	public static final String GEOCODING_API_KEY = "YOUR_GEOCODING_API_KEY";

	public static String getUserAppUrl() {
		return "https://play.google.com/store/apps/details?id=com.renneren.user";
	}
}
