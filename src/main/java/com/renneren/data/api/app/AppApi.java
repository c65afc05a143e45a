/*
 * Sends the app-version GET request for a given app key through an HttpRequestService bound to the
 * base URL given at construction; the key is appended to the query as given.
 */
package com.renneren.data.api.app;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;

public class AppApi {

    private final HttpRequestService httpRequestService;


    public AppApi(String appApiUrl) {
        this.httpRequestService = new HttpRequestService(appApiUrl);
    }


    public void checkLastVersion(String appKey, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("version?appName=" + appKey, completion, errorHandler);
    }
}
