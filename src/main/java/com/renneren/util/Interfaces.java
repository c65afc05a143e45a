/*
 * Groups callback interfaces: status listeners for a driver, a client and a taxi, and
 * single-method tasks that take a String, a boolean or nothing. None of these methods returns a
 * value.
 */
package com.renneren.util;

import com.renneren.client.entity.Client;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;

public class Interfaces {

    public interface DriverStatus {

        /**
         * Delivers the driver's registration, taxi-choice and service flags together with its
         * status and rating in one call.
         */
        void onStatusUpdated(boolean registered, boolean toChooseTaxi, boolean inService, Driver.Status status, float rating);
    }

    public interface ClientStatus {

        void onStatusUpdated(boolean registered, Client.Status status);
    }

    public interface TaxiStatus {

        void onStatusUpdated(boolean registered, boolean inService, boolean loaded, Taxi.Status status, float rating, boolean hasBusyDriver);
    }

    public interface TaskString_ParamNoReturn {
        void run(String param);
    }

    public interface TaskBoolean_ParamNoReturn {

        void run(boolean param);
    }

    public interface TaskNoParamNoReturn {

        void run();
    }
}
