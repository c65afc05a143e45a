/*
 * Holds the full endpoint URLs for the server calls, each made of a group base from AppDefines
 * plus a path segment. None of them are compile-time constants. They are computed once, when
 * Strings is initialized, from AppDefines.SERVER as it was read at that moment.
 */
package com.renneren.settings;

/** Endpoint URLs of the Communicator calls: group base + the constant's name in lower case. */
public class Strings {

	public static final String SESSION_IN = AppDefines.SESSION_API_URL + "session_in";
	public static final String SESSION_SOCIAL_IN = AppDefines.SESSION_API_URL + "session_social_in";
	public static final String SESSION_USER_PASSWORD_RECOVERY = AppDefines.SESSION_API_URL + "session_user_password_recovery";
	public static final String SESSION_REG = AppDefines.SESSION_API_URL + "session_reg";
	/**
	 * The image upload uses the same session base as the rest of registration.
	 */
	public static final String SESSION_REG_UPLOAD_IMAGE = AppDefines.SESSION_API_URL + "session_reg_upload_image";
	public static final String SESSION_SAVE_PAYMENT = AppDefines.SESSION_API_URL + "session_save_payment";
	public static final String SESSION_DELETE_PAYMENT = AppDefines.SESSION_API_URL + "session_delete_payment";
	public static final String SESSION_GET_PAYMENT = AppDefines.SESSION_API_URL + "session_get_payment";
	public static final String SESSION_RETRY_TRANSACTION = AppDefines.SESSION_API_URL + "session_retry_transaction";
	public static final String SESSION_RESEND_TRANSACTION_RECEIPT = AppDefines.SESSION_API_URL + "session_resend_transaction_receipt";
	public static final String SESSION_TAXI_STATUS = AppDefines.SESSION_API_URL + "session_taxi_status";
	/**
	 * This one sits under the session base even though its name starts with SERVER.
	 */
	public static final String SERVER_CLIENT_TOKEN = AppDefines.SESSION_API_URL + "server_client_token";

	/**
	 * AccountTest calls this with a plain GET plus ?id= and reads a status name such as LOGGED
	 * from the first line of the reply.
	 */
	public static final String APP_CLIENT_STATUS = AppDefines.APP_API_URL + "app_client_status";

	/**
	 * Requests, scheduling, history, taxi data and the environment fields all share the service
	 * base.
	 */
	public static final String SERVICE_REQUEST = AppDefines.SERVICE_API_URL + "service_request";
	public static final String SERVICE_SCHEDULE = AppDefines.SERVICE_API_URL + "service_schedule";
	public static final String SERVICE_CANCEL = AppDefines.SERVICE_API_URL + "service_cancel";
	public static final String SERVICE_GET = AppDefines.SERVICE_API_URL + "service_get";
	public static final String SERVICE_GET_STATUS = AppDefines.SERVICE_API_URL + "service_get_status";
	public static final String SERVICE_GET_TAXI_INFO = AppDefines.SERVICE_API_URL + "service_get_taxi_info";
	public static final String SERVICE_GET_TAXI_LOCATION = AppDefines.SERVICE_API_URL + "service_get_taxi_location";
	public static final String SERVICE_GET_ENVIRONMENT_FIELDS = AppDefines.SERVICE_API_URL + "service_get_environment_fields";
	public static final String SERVICE_GET_TRANSACTION_HISTORY = AppDefines.SERVICE_API_URL + "service_get_transaction_history";
	public static final String SERVICE_GET_CLIENT_HISTORY = AppDefines.SERVICE_API_URL + "service_get_client_history";
	public static final String SERVICE_GET_INQUIRY_CLIENT_HISTORY = AppDefines.SERVICE_API_URL + "service_get_inquiry_client_history";
	public static final String SERVICE_NEARBY_TAXIS = AppDefines.SERVICE_API_URL + "service_nearby_taxis";
	/**
	 * The chat and inquiry endpoints also live under the service base rather than in a group of
	 * their own.
	 */
	public static final String CHAT_SEND = AppDefines.SERVICE_API_URL + "chat_send";
	public static final String CHAT_GET = AppDefines.SERVICE_API_URL + "chat_get";
	public static final String INQUIRY_SAVE = AppDefines.SERVICE_API_URL + "inquiry_save";
}
