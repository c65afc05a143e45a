/*
 * Builds the alert GET path from a client id and forwards it, with the caller's callbacks, to an
 * HttpRequestService bound to the base URL given at construction.
 */
package com.renneren.data.api.alert;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;

public class AlertApi {

    private final HttpRequestService httpRequestService;


    public AlertApi(String alertApiUrl) {
        this.httpRequestService = new HttpRequestService(alertApiUrl);
    }


    public void alert(int clientId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("alert?id=" + clientId, completion, errorHandler);
    }
}
