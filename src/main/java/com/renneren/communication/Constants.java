/*
 * Holds the server base URL and every endpoint URL built from it, chosen once when the class is
 * first loaded. The static initializer picks the host from AppDefines.company and, for most
 * companies, from AppDefines.prod. It then builds each endpoint constant by appending a fixed path
 * to that host. Callers read these constants directly, for example as the URL argument to Sender.
 */
package com.renneren.communication;

import com.renneren.settings.AppDefines;

public class Constants {
    /**
     * Not final, so it can be reassigned after class load, but the endpoint constants below are
     * computed once from its initial value and never follow such a change.
     */
    public static String SERVER_URL;

    public static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";

    public static final String SERVER_REQUEST_SERVICE_URL;
    public static final String SERVER_TAKE_SERVICE_URL;
    public static final String SERVER_START_SERVICE_URL;
    public static final String SERVER_CANCEL_SERVICE_URL;
    public static final String SERVER_ARRIVAL_NOTIFICATION_URL;
    public static final String SERVER_COMPLETE_SERVICE_URL;

    public static final String SERVER_ENTERTAINMENT_LOGIN;
    public static final String SERVER_ENTERTAINMENT_LOGIN_NO_ENTERTAINMENT_ENTITY_NEEDED;
    public static final String SERVER_ENTERTAINMENT_UPDATE;
    public static final String SERVER_ENTERTAINMENT_RECOVER_SESSION;

    public static final String SERVER_SAVE_LOCATION_URL;
    public static final String SERVER_SAVE_ENTERTAINMENT_LOCATION_URL;
    public static final String SERVER_GET_NEARBY_TAXIS;
    public static final String SERVER_GET_NAVIGATION;

    public static final String SERVER_SAVE_METRICS_URL;

    static {
        // One company case gets its own host regardless of the prod flag; every other company
        // falls through to default and picks the production or development host.
        switch (AppDefines.company) {
            case MEGA_TAXI_VIP:
                SERVER_URL = "https://ent-vip.example/";
                break;
            default:
                // Only the default branch checks AppDefines.prod, so the dedicated-host case uses
                // the same URL in both builds.
                if (AppDefines.prod) {
                    SERVER_URL = "https://ent.example/";
                } else {
                    SERVER_URL = "http://ent-dev.example/";
                }
                break;
        }
        SERVER_REQUEST_SERVICE_URL = SERVER_URL + "api/service/request";
        SERVER_TAKE_SERVICE_URL = SERVER_URL + "api/service/take";
        SERVER_START_SERVICE_URL = SERVER_URL + "api/service/start";
        SERVER_CANCEL_SERVICE_URL = SERVER_URL + "api/service/cancel";
        SERVER_ARRIVAL_NOTIFICATION_URL = SERVER_URL + "api/service/notify";
        SERVER_COMPLETE_SERVICE_URL = SERVER_URL + "api/service/complete";

        SERVER_ENTERTAINMENT_LOGIN = SERVER_URL + "api/entertainment/login";
        SERVER_ENTERTAINMENT_LOGIN_NO_ENTERTAINMENT_ENTITY_NEEDED = SERVER_URL + "api/entertainment/login_no_entertainment";
        SERVER_ENTERTAINMENT_UPDATE = SERVER_URL + "api/entertainment/update";
        SERVER_ENTERTAINMENT_RECOVER_SESSION = SERVER_URL + "api/entertainment/recoverSession";

        SERVER_SAVE_LOCATION_URL = SERVER_URL + "api/location/save";
        SERVER_SAVE_ENTERTAINMENT_LOCATION_URL = SERVER_URL + "api/entertainment/saveLocation";
        // This one endpoint sits under the entertainmentManager path, while the other
        // entertainment endpoints use entertainment.
        SERVER_GET_NEARBY_TAXIS = SERVER_URL + "api/entertainmentManager/getTaxis";
        SERVER_GET_NAVIGATION = SERVER_URL + "api/entertainment/navigation";

        SERVER_SAVE_METRICS_URL = SERVER_URL + "api/entertainment/saveMetrics";

    }


}
