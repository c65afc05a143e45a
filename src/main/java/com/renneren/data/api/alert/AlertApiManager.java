/*
 * Lazily created singleton that sends alert requests through an AlertApi bound to
 * AppDefines.ALERT_API_URL. It turns each raw JSON reply into a status code and an Alert_v2 before
 * calling the caller's AlertCompletion, and passes the ErrorHandler through unchanged for
 * transport failures.
 */
package com.renneren.data.api.alert;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.Alert_v2;
import com.renneren.settings.AppDefines;
import com.renneren.util.JSONSerializer;

import org.json.simple.JSONObject;

public class AlertApiManager {

    private static volatile AlertApiManager instance;


    /**
     * The volatile field plus the second null check keep racing threads from building two managers
     * or seeing a half-built one.
     */
    public static AlertApiManager getInstance() {
        if (instance == null) {
            synchronized (AlertApiManager.class) {
                if (instance == null) {
                    instance = new AlertApiManager();
                }
            }
        }
        return instance;
    }


    private final AlertApi alertApi;


    private AlertApiManager() {
        this.alertApi = new AlertApi(AppDefines.ALERT_API_URL);
    }


    public void alert(int clientId, ApiCompletion.AlertCompletion completion, ErrorHandler errorHandler) {
        alertApi.alert(clientId, new HttpRequestService.RequestCompletion() {
            @Override
            public void completion(JSONObject jsonObject) {
                // Stays 0 if the field is missing or is not a Long. json-simple parses whole
                // numbers as Long, so {"status": 1} gives 1 while {"status": "1"} gives 0.
                int status = 0;
                try {
                    status = ((Long) jsonObject.get("status")).intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Alert_v2 alert = null;
                try {
                    alert = JSONSerializer.toObject((JSONObject) jsonObject.get("alert"), Alert_v2.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached even when both reads above failed, so callers must handle status 0 with
                // a null alert.
                completion.completion(status, alert);
            }
        }, errorHandler);
    }
}
