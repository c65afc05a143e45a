/*
 * Lazily created singleton that asks the app API for the latest version of this app, keyed by
 * company and app type from AppDefines. It turns the JSON reply into a status, a time and an
 * AppVersion for the caller's AppUpdateCompletion, and transport failures reach the caller's
 * ErrorHandler directly.
 */
package com.renneren.data.api.app;

import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.entity.AppVersion;
import com.renneren.settings.AppDefines;
import com.renneren.util.JSONSerializer;

import org.json.simple.JSONObject;

public class AppApiManager {

    public static final int APP_VERSION_SUCCESS = 1;
    public static final int APP_VERSION_FAILED = 2;


    private static volatile AppApiManager instance;


    public static AppApiManager getInstance() {
        if (instance == null) {
            synchronized (AppApiManager.class) {
                if (instance == null) {
                    instance = new AppApiManager();
                }
            }
        }
        return instance;
    }


    private final AppApi appApi;


    private AppApiManager() {
        this.appApi = new AppApi(AppDefines.APP_API_URL);
    }


    public void checkLastVersion(ApiCompletion.AppUpdateCompletion completion, ErrorHandler errorHandler) {
        // Joins the two toString() values with a hyphen; values printing as A and B give the key
        // A-B.
        String key = AppDefines.company.toString() + "-" + AppDefines.appType.toString();

        appApi.checkLastVersion(key, new HttpRequestService.RequestCompletion() {
            @Override
            public void completion(JSONObject jsonObject) {
                // Unlike the fields below, this read is not guarded: a missing or non-Long status
                // throws here and the caller's completion is never called.
                int status = ((Long) jsonObject.get("status")).intValue();

                // Left at 0, and the AppVersion at null, when the field is absent or of another
                // type.
                long time = 0;
                try {
                    time = (Long) jsonObject.get("time");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppVersion av = null;
                try {
                    av = JSONSerializer.toObject((JSONObject) jsonObject.get("appVersion"), AppVersion.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                completion.completion(status, time, av);
            }
        }, errorHandler);
    }
}
