/*
 * Builds a URL-encoded form body from a Client's fields, the stored push token and the device id,
 * posts it to the registration endpoint, and reports the reply to a RegistrationDelegate. A reply
 * of "0" or null goes to the connection-error callback, and "3" goes to the email-error callback.
 * Any other reply that parses as an integer becomes the client's id before onRegistrationSuccess
 * is called. A reply that does not parse ends in the connection-error callback.
 */
package com.renneren.user.ui.view.registration;

import android.app.Activity;
import android.util.Log;

import com.renneren.client.entity.Client;
import com.renneren.entity.Device;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.user.ui.view.login.LoginManager;

/**
 * RegistrationManager class
 *
 * RegistrationManager manages the registration logic
 */
public class RegistrationManager {

    //---------------------------------------
    // RegistrationDelegate
    //---------------------------------------

    // RegistrationDelegate interface
    public interface RegistrationDelegate {
        void register();                   // Register delegate method
        void onRegistrationSuccess(Client registered);   // On registration success delegate method
        void onRegistrationEmailError(String email);     // On registration email error delegate method
        void onRegistrationConnectionError();    // On registration connection error delegate method
    }

    //---------------------------------------
    // Register
    //---------------------------------------

    /**
     * register method
     * @param client The client data
     * @param delegate The RegistrationDelegate
     */
    static void register(final Activity context, final Client client, final RegistrationDelegate delegate) {

        // The token may never have been stored, so it can be null here.
        String tokenTemp = Preferences.getValue(context, "gcmToken");
        String postData = "";
        postData += "name=" + LoginManager.encode(client.getName());
        postData += "&email=" + LoginManager.encode(client.getEmail());
        postData += "&phone=" + LoginManager.encode(client.getPhone());
        postData += "&pass=" + LoginManager.encode(client.getPassword());
        postData += "&appType=" + Device.AppType.ANDROID.toString();
        // A missing token is sent as an empty value, so the token field is always present in the
        // body.
        postData += "&token=" + ((tokenTemp == null) ? "" : tokenTemp);
        postData += "&deviceId=" + Device.getDeviceId(context);

        // The callback receives the raw reply body; only result is examined, and the success flag
        // is not read.
        Communicator.sendPostRequest(Strings.SESSION_REG, postData, false, new Communicator.CommunicatorDelegate() {

            @Override
            public void handle(boolean success, String result) {

                if(result != null) {
                    if(result.equals("0"))
                        delegate.onRegistrationConnectionError();
                    else if (result.equals("3"))
                        delegate.onRegistrationEmailError(client.getEmail());
                    else {
                        // For example, "42" sets id 42 and reports success, while "abc" throws
                        // NumberFormatException and is reported as a connection error. Because the
                        // try also wraps onRegistrationSuccess, an exception thrown inside that
                        // callback also ends in the connection-error callback.
                        try {
                            client.setId(Integer.parseInt(result));
                            delegate.onRegistrationSuccess(client);

                        } catch (Exception e) {
                            e.printStackTrace();
                            delegate.onRegistrationConnectionError();
                        }
                    }
                } else{
                    // A null reply is logged before it is reported as a connection error.
                    Log.e("RegistrationManager.register error result: ", "" + result);
                    delegate.onRegistrationConnectionError();
                }
            }
        });
    }
}
