/*
 * Builds the request bodies for the session endpoints and turns their JSON replies into plain
 * status numbers. A lazily created singleton owns one SessionApi pointed at
 * AppDefines.SESSION_API_URL. Each method puts its arguments into a fresh JSONObject under fixed
 * keys and hands it to the matching SessionApi call. Its reply callback then reads "status" and
 * passes the number on to the caller's completion, while errors go to the errorHandler untouched.
 * The methods pass the raw status through without comparing it to the constants declared here.
 */
package com.renneren.data.api.session;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.settings.AppDefines;

import org.json.simple.JSONObject;

public class SessionApiManager {


    /**
     * The three groups of status constants reuse the values 1 and 2, so a bare number only has
     * meaning next to the call that produced it: a 1 from changeClientPassword is
     * CHANGE_PASSWORD_SUCCESS, and a 2 from updateClientImage is UPDATE_IMAGE_FAILED.
     */
    public static final int CHANGE_PASSWORD_SUCCESS = 1;
    public static final int CHANGE_PASSWORD_FAILED_NOT_MATCHING = 2;
    public static final int CHANGE_PASSWORD_FAILED = 3;

    private final SessionApi sessionApi;


    public static final int DELETE_ACCOUNT_SUCCESS = 1;
    public static final int DELETE_ACCOUNT_FAILED = 2;

    public static final int UPDATE_IMAGE_SUCCESS = 1;
    public static final int UPDATE_IMAGE_FAILED = 2;

    /**
     * Must be volatile for the double-checked locking in getInstance, so that no thread can see a
     * reference to a SessionApiManager whose constructor has not finished.
     */
    private static volatile SessionApiManager instance = null;

	public static SessionApiManager getInstance ()
    {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both saw null from each building their own instance.
		if (instance == null) {
			synchronized (SessionApiManager.class) {
				if (instance == null) {
					instance = new SessionApiManager();
				}
			}
		}
		return instance;
	}

    /**
     * Private so that getInstance is the only way to get one; the base URL is read once, here.
     */
    private SessionApiManager()
    {
        sessionApi = new SessionApi(AppDefines.SESSION_API_URL);
    }

    public void closeClientSession(int clientId, String deviceId, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {

        JSONObject json = new JSONObject();
        // The int is boxed into an Integer inside the JSONObject, and json-simple writes it as a
        // JSON number.
        json.put("clientId", clientId);
        json.put("deviceId", deviceId);

        this.sessionApi.closeClientSession(json,new HttpRequestService.RequestCompletion() {
            @Override
            public void completion(JSONObject jsonObject) {
                // The JSON parser in json-simple reads whole numbers as Long, hence the cast. If
                // "status" is missing, get returns null and intValue throws NullPointerException.
                // A value outside the int range is truncated by intValue.
                int status = ((Long) jsonObject.get("status")).intValue();
                completion.completion(status);
            }
        }, errorHandler);
    }

    public void deleteClientAccount(int clientId, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {

        JSONObject json = new JSONObject();
        json.put("clientId", clientId);
        // Only the client id is sent; the body is {"clientId": n}.
        this.sessionApi.deleteClientAccount(json,new HttpRequestService.RequestCompletion() {
            @Override
            public void completion(JSONObject jsonObject) {
                int status = ((Long) jsonObject.get("status")).intValue();
                completion.completion(status);
            }
        }, errorHandler);

    }



    public void changeClientPassword(int clientId, String currentPassword, String newPassword, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {

        JSONObject json = new JSONObject();
        json.put("clientId", clientId);
        json.put("currentPassword", currentPassword);
        json.put("newPassword", newPassword);

        this.sessionApi.changeClientPassword(json,new HttpRequestService.RequestCompletion() {
            @Override
            public void completion(JSONObject jsonObject) {

                // For this call, a status of 3 would match CHANGE_PASSWORD_FAILED and 2 would
                // match CHANGE_PASSWORD_FAILED_NOT_MATCHING.
                int status = ((Long) jsonObject.get("status")).intValue();
                completion.completion(status);
            }
        }, errorHandler);

    }

    public void changeDriverPassword(int driverId, String currentPassword, String newPassword, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {

        JSONObject json = new JSONObject();
        // Same body as the client version except that the id goes under "driverId".
        json.put("driverId", driverId);
        json.put("currentPassword", currentPassword);
        json.put("newPassword", newPassword);

        this.sessionApi.changeDriverPassword(json,new HttpRequestService.RequestCompletion() {
            @Override
            public void completion(JSONObject jsonObject) {
                int status = ((Long) jsonObject.get("status")).intValue();
                completion.completion(status);
            }
        }, errorHandler);
    }

    public void updateDriverImage(int id, String photoUrl, final ApiCompletion.ServiceManagerSimpleCompletion completion,ErrorHandler errorHandler) {

        JSONObject json = new JSONObject();
        // Both image updates send the id under the plain key "id", not clientId or driverId.
        json.put("id", id);
        json.put("photoUrl", photoUrl);
        this.sessionApi.updateDriverImage(json,new HttpRequestService.RequestCompletion() {

            @Override
            public void completion(JSONObject jsonObject) {
                int status = ((Long) jsonObject.get("status")).intValue();
                completion.completion(status);
            }
        }, errorHandler);

    }

    public void updateClientImage(int id, String photoUrl, final ApiCompletion.ServiceManagerSimpleCompletion completion,ErrorHandler errorHandler) {

        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("photoUrl", photoUrl);
        this.sessionApi.updateClientImage(json,new HttpRequestService.RequestCompletion() {

            @Override
            public void completion(JSONObject jsonObject) {
                int status = ((Long) jsonObject.get("status")).intValue();
                completion.completion(status);
            }
        }, errorHandler);

    }

    /**
     * The only call here whose completion gets two values: the status and an entertainment string.
     */
    public void entertainmentLogin(String plate, String password, String GCMToken,  final ApiCompletion.EntertainmentLoginCompletion completion, ErrorHandler errorHandler) {
        JSONObject json = new JSONObject();
        json.put("plate", plate);
        json.put("password", password);
        json.put("GCMToken", GCMToken);
        this.sessionApi.entertainmentLogin(json,new HttpRequestService.RequestCompletion() {

            @Override
            public void completion(JSONObject jsonObject) {
                // Only this callback checks for a null reply. It reports status 0, which none of
                // the constants above use, together with a null string.
                if (jsonObject == null) {
                    completion.completion(0, null);
                } else {
                    int status = ((Long) jsonObject.get("status")).intValue();
                    // If the reply has no "entertainment" key, get returns null, and null is
                    // passed on as the string.
                    completion.completion(status, (String) jsonObject.get("entertainment"));
                }
            }
        }, errorHandler);

    }
}
