/*
 * Groups the single-method callback interfaces that the API managers use to hand parsed results
 * back to callers, each interface describing one reply shape with its own argument list. In this
 * code AlertApiManager calls AlertCompletion and AppUpdateCompletion after pulling typed values
 * out of the raw JSON reply.
 */
package com.renneren.data.api.service;

import com.renneren.client.entity.Client;
import com.renneren.entity.Alert_v2;
import com.renneren.entity.AppVersion;
import com.renneren.entity.DriverCard;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;

import java.util.List;

import org.json.simple.JSONObject;

public class ApiCompletion {

    /**
     * Receives the reply as raw JSON with no parsing, for callers that read the fields themselves.
     */
    public interface ServiceManagerRequestCompletion {
        void completion(JSONObject jsonObject);
    }

    public interface ServiceManagerServiceCompletion {
        void completion(int status, Service service);
    }


    public interface ServiceManagerEntertainmentServiceCompletion {
        void completion(int status, long time, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver, DriverCard driverCard, Client client, String companyLogoUrl, String companySignatureUrl);
    }

    public interface ServiceManagerServiceChangeDestination {
        void completion(int status, int serviceId);
    }

    public interface ServiceManagerClientServiceAllCompletion {
        void completion(int status, Service service, List<Route> routes, Rate rate, Taxi taxi, Driver driver);
    }

    public interface ServiceManagerDriverServiceAllCompletion {
        void completion(int status, Service service, List<Route> routes, Client client);
    }

    public interface ServiceManagerAvailableServicesCompletion {
        void completion(List<Service> services);
    }

    public interface ServiceManagerDriverCardCompletion {
        void completion(int status, DriverCard driverCard);
    }

    public interface ServiceManagerStatusCompletion {
        void completion(int id, Service.Status status, Service.SubStatus subStatus, int cost, boolean client);
    }

    public interface ServiceManagerSimpleCompletion {
        void completion(int status);
    }

    public interface ServiceManagerQrImageUrlCompletion {
        void completion(String url);
    }


    public interface EntertainmentLoginCompletion {
        void completion(int status, String entertainment);
    }



    public interface AppUpdateCompletion {
        /**
         * As filled by AppApiManager, time is 0 and appVersion null when those reply fields are
         * missing or malformed.
         */
        void completion(int status, long time, AppVersion appVersion);
    }

    public interface AlertCompletion {
        /**
         * As filled by AlertApiManager, status is 0 and alert_v2 null when the reply lacks those
         * fields or they fail to parse.
         */
        void completion(int status, Alert_v2 alert_v2);
    }
}
