/*
 * Maps each service operation onto an endpoint of the service API, reached through one
 * HttpRequestService bound to the base URL given at construction. Lookups by id are GET requests
 * whose ids are appended to the query string. State changes such as request, confirm, start,
 * cancel and finish are POST requests carrying the caller's JSONObject serialized with
 * toJSONString(). No reply is parsed here: each method hands the caller's completion and
 * ErrorHandler straight through, so decoding happens in whatever callback the caller supplies.
 */
package com.renneren.data.api.service;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;
import com.renneren.taxi.entity.Taxi;

import org.json.simple.JSONObject;

public class ServiceApi {

    private final HttpRequestService httpRequestService;


    public ServiceApi(String serviceApiUrl) {
        this.httpRequestService = new HttpRequestService(serviceApiUrl);
    }

    /**
     * status polls one service by its id, while taxiServiceStatus below queries taxi_status by
     * taxi id instead.
     */
    public void status(int serviceId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("status?id=" + serviceId, completion, errorHandler);
    }


    public void taxiServiceStatus(int taxiId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("taxi_status?id=" + taxiId, completion, errorHandler);
    }


    /**
     * Queries client_service by client id; serviceAll below adds all=true to the same endpoint and
     * the same id parameter.
     */
    public void service(int id, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("client_service?clientId=" + id, completion, errorHandler);
    }

    public void serviceAll(int id, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("client_service?clientId=" + id + "&all=true", completion, errorHandler);
    }


    public void driverService(int driverId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("driver_service?driverId=" + driverId, completion, errorHandler);
    }


    public void taxiService(int taxiId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("taxi_service?taxiId=" + taxiId, completion, errorHandler);
    }

    public void entertainmentService(int taxiId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("entertainment_service?taxiId=" + taxiId, completion, errorHandler);
    }


    /**
     * driverServiceAll and taxiServiceAll add all=true to the same endpoints and parameters used
     * by driverService and taxiService.
     */
    public void driverServiceAll(int driverId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("driver_service?driverId=" + driverId + "&all=true", completion, errorHandler);
    }

    public void taxiServiceAll(int taxiId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("taxi_service?taxiId=" + taxiId + "&all=true", completion, errorHandler);
    }


    /**
     * myTaxi must not be null, since four of its getters fill the query. Coordinates use Java's
     * default double formatting, so 41.5 becomes lat=41.5, but a value below 0.001 in magnitude
     * such as 0.0001 becomes 1.0E-4.
     */
    public void available(Taxi myTaxi, double latitude, double longitude, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("available?type=" + myTaxi.getServiceType() + "&premium=" + myTaxi.isPremium() +
                "&plus=" + myTaxi.isPlus() + "&lat=" + latitude + "&lng=" + longitude + "&companyId=" + myTaxi.getCompanyId(), completion, errorHandler);
    }


    /**
     * Every POST here sends the JSONObject as a JSON string with true as the third argument; a
     * null jsonObject throws before any request is made.
     */
    public void calculate(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("calculate", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    /**
     * request, simpleRequest and driverRequest differ only in endpoint name; the body each
     * endpoint receives is whatever the caller put in the JSONObject.
     */
    public void request(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("request", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void simpleRequest(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("simple_request", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void driverRequest(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("driver_request", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void confirm(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("confirm", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void start(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("start", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void cancel(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("cancel", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void driverCancel(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("driver_cancel", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    /**
     * simpleFinish, finish and notFinish post the same way to three distinct endpoints; which one
     * is used is the caller's choice, with no check here.
     */
    public void simpleFinish(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("simple_finish", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void finish(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("finish", jsonObject.toJSONString(), true, completion, errorHandler);
    }

    public void notFinish(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("not_finish", jsonObject.toJSONString(), true, completion, errorHandler);
    }


    /**
     * Posts the destination data as given; no field of the JSONObject is read or validated before
     * sending.
     */
    public void changeDestination(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("change_destination", jsonObject.toJSONString(), true, completion, errorHandler);
    }


    public void saveInquiry(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("save_inquiry", jsonObject.toJSONString(), true, completion, errorHandler);
    }


    /**
     * Both ids go into one query, so driverId 7 and taxiId 3 give
     * control_card?driverId=7&taxiId=3.
     */
    public void controlCard(int driverId, int taxiId, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("control_card?driverId=" + driverId + "&taxiId=" + taxiId, completion, errorHandler);
    }


    /**
     * The id parameter is sent as serviceId, so it must be a service id even though the name is
     * generic.
     */
    public void getQrImageUrl(int id, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.getRequest("qr_image_url?serviceId=" + id, completion, errorHandler);
    }


    /**
     * The endpoint name number_of_passengers differs from the method name; whatever the server
     * needs travels inside the caller's JSONObject.
     */
    public void saveNumberOfPassengers(JSONObject jsonObject, HttpRequestService.RequestCompletion completion, ErrorHandler errorHandler) {
        httpRequestService.postRequest("number_of_passengers", jsonObject.toJSONString(), true, completion, errorHandler);
    }
}
