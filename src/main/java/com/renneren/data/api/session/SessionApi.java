/*
 * Sends session and account requests to one session API: each public method turns the caller's
 * JSONObject into a JSON string and posts it to a fixed endpoint name through the single
 * HttpRequestService made in the constructor. Replies and failures come back only through the
 * completion and error handler passed in. No method returns a value or keeps any per-call state,
 * and every call passes the same true flag to postRequest.
 */
package com.renneren.data.api.session;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;

import org.json.simple.JSONObject;

public class SessionApi {

    /**
     * Made once per SessionApi and shared by all its methods, so every endpoint below resolves
     * against the same base URL.
     */
    private final HttpRequestService httpRequestService;

    public SessionApi(String  baseApiUrl) {

        httpRequestService = new HttpRequestService(baseApiUrl);
    }

    /**
     * The json argument must not be null, since toJSONString is called on it before the request is
     * made; the same holds for every method here.
     */
    public void closeClientSession(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("client_logout", json.toJSONString(), true , completion, errorHandler);
    }



    public void deleteClientAccount(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("delete_client_account", json.toJSONString(), true , completion, errorHandler);
    }

    public void changeClientPassword(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("change_client_password", json.toJSONString(), true , completion, errorHandler);
    }

    public void changeDriverPassword(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("change_driver_password", json.toJSONString(), true , completion, errorHandler);
    }

    /**
     * The endpoint names for the driver and client methods differ, though the request shape built
     * here is the same.
     */
    public void updateDriverImage(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("update_driver_image", json.toJSONString(), true , completion, errorHandler);
    }

    public void updateClientImage(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("update_client_image", json.toJSONString(), true, completion, errorHandler);
    }

    /**
     * Posts the body as given; building its fields and reading the reply is left to the caller's
     * completion.
     */
    public void entertainmentLogin(JSONObject json, final HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {

        this.httpRequestService.postRequest("entertainment_login", json.toJSONString(), true, completion, errorHandler);
    }

}
