/*
 * Decides whether a parsed server reply counts as success and routes failures either to a
 * caller-supplied Handler or to a default alert on the activity. A reply succeeds when its
 * "status" field is a positive number. A null reply or an unreadable status is treated as a
 * network error. HttpRequestService calls check after parsing and calls handleNetworkError
 * directly when no body was received.
 */
package com.renneren.data.api;

import com.renneren.ui.BaseActivity;

import org.json.simple.JSONObject;

public class ErrorHandler {

    private final BaseActivity baseActivity;
    /**
     * Optional; when null, every failure falls back to the activity's alert and dismisses its
     * progress indicator.
     */
    private final Handler handler;

    public interface Handler {
        /**
         * Returns true when the caller handled the error itself, which suppresses the default
         * alert.
         */
        public boolean handle(JSONObject responseData);
        public void handleNetworkError();
    }

    public ErrorHandler(BaseActivity baseActivity, Handler handler) {
        this.baseActivity = baseActivity;
        this.handler = handler;
    }

    /**
     * Returns true only for a non-null reply whose status is greater than zero, e.g. status 1
     * passes, while 0 or -3 goes to handleError and returns false.
     */
    public boolean check(JSONObject responseData) {

        if (responseData != null) {
            try {
                // A missing status throws a NullPointerException when it is unboxed, and a
                // non-integer status such as 1.5 fails the cast; both are caught and end up as a
                // network error below.
                Long status = (Long) responseData.get("status");
                if (status <= 0) {
                    handleError(responseData);
                    return false;
                }
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached for a null reply or for any exception above, so a malformed reply looks the same
        // as a lost connection.
        handleNetworkError();

        return false;
    }

    private void handleError(JSONObject responseData) {

        // The default alert shows only when no handler is set or the handler declines by returning
        // false.
        if (handler == null || !handler.handle(responseData)) {
            baseActivity.showAlert("Error", "No ha ocurrido un error inesperado. Inténtalo nuevamente", "Entendido", null);
            baseActivity.dismissProgress();
        }
    }

    /**
     * Unlike handleError, a handler that is set receives the call and no default alert is shown.
     */
    public void handleNetworkError() {

        if (handler != null) {
            handler.handleNetworkError();
        } else {
            baseActivity.showAlert("Error", "No hemos podido conectarnos, revisa tu conexión a internet e intenta nuevamente", "Entendido", null);
            baseActivity.dismissProgress();
        }
    }
}
