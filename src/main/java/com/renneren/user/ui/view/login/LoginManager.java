/*
 * Sends password sign-in, social sign-in and password recovery requests as form bodies, and turns
 * the server's short string replies into delegate callbacks. Each login body holds the account
 * fields plus the app type, the push token stored under gcmToken and the device id. A reply of 0
 * maps to a connection error, 1 to an unknown email, 2 (password login only) to a wrong password,
 * and any other text to a Client parsed from JSON. saveToken stores a new push token and, when a
 * client is saved, reports it to the server with the client id.
 */
package com.renneren.user.ui.view.login;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.renneren.client.entity.Client;
import com.renneren.entity.Device;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.util.JSONSerializer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*---------------------------------------------------------------------------
 * FileName: LoginManager
 * Description:
 * Send login credentials with all device information to server. Via API.
 * -----------------------------------------------------------------------*/

public class LoginManager {

    /**
     * Takes the email and password from client. The delegate receives either the parsed Client or
     * exactly one error callback.
     */
    static void login(final Activity context, final Client client, final LoginDelegate delegate) {
        String token = Preferences.getValue(context, "gcmToken");

        String posData = "";
        posData += "email=" + encode(client.getEmail());
        posData += "&pass=" + encode(client.getPassword());
        posData += "&appType=" + Device.AppType.ANDROID;
        // A missing token is sent as an empty value, so the key is still present in the body.
        posData += "&token=" + (token != null ? token : "");
        posData += "&deviceId=" + Device.getDeviceId(context);

        Communicator.sendPostRequest(Strings.SESSION_IN, posData, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                // Codes are compared as exact strings. A reply such as "01" is therefore treated
                // as JSON, and when it fails to parse it is reported as a connection error.
                if (result != null) {
                    if (result.equals("0")) {
                        delegate.onLoginConnectionError();
                    } else if (result.equals("1")) {
                        // The name is null here because a password login carries none; the social
                        // logins pass the account name instead.
                        delegate.onLoginEmailError(null, client.getEmail());
                    } else if (result.equals("2")) {
                        delegate.onLoginPasswordError();
                    } else {
                        try {
                            Client newClient = JSONSerializer.toObject(result, Client.class);
                            delegate.onLoginSuccess(newClient);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure reports the same callback as a null reply, so the
                            // caller cannot tell the two apart.
                            delegate.onLoginConnectionError();
                        }
                    }
                } else {
                    Log.e("LoginManager.Login error result: ", "" + result);
                    delegate.onLoginConnectionError();
                }

            }
        });
    }

    /*
    * @description: On server response to IN login request, will return specific error code based on the response.
    * Developer can handle in the main class
    * */
    public interface LoginDelegate {
        void login();

        void onLoginSuccess(Client client);

        void onLoginPasswordError();

        void onLoginEmailError(String name, String email);

        void onLoginConnectionError();
    }

    /*
    * @description: On server response to OUT of session login request, will return specific error code based on the response.
    * Developer can handle in the main class
    * */
    public interface LogoutDelegate {
        void logout();

        void onLogoutError();
    }

    /*
    * @description: handle login with a Google account.
    * */
    static void googleLogin(final Activity context, final GoogleSignInAccount account, final LoginDelegate delegate) {
        // The email and display name are final so that the response callback can hand them to
        // onLoginEmailError.
        final String email = account.getEmail();
        String photo = null;

        try {
            // getPhotoUrl returns null for accounts without a picture; the catch then leaves photo
            // null.
            photo = account.getPhotoUrl().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("googleLogin", "photo: " + photo);


        final String name = account.getDisplayName();

        String token = Preferences.getValue(context, "gcmToken");

        String posData = "";
        posData += "email=" + encode(email);
        posData += "&photo=" + photo;
        posData += "&appType=" + Device.AppType.ANDROID;
        posData += "&token=" + (token != null ? token : "");
        posData += "&deviceId=" + Device.getDeviceId(context);

        // Social logins share SESSION_SOCIAL_IN, whose replies have no wrong-password code, so the
        // 2 branch is absent.
        Communicator.sendPostRequest(Strings.SESSION_SOCIAL_IN, posData, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("0")) {
                        delegate.onLoginConnectionError();
                    } else if (result.equals("1")) {
                        delegate.onLoginEmailError(name, email);
                    } else {
                        try {
                            Client client = JSONSerializer.toObject(result, Client.class);
                            delegate.onLoginSuccess(client);
                        } catch (Exception e) {
                            e.printStackTrace();
                            delegate.onLoginConnectionError();
                        }
                    }
                } else {
                    Log.e("LoginManager.Login error result: ", "" + result);
                    delegate.onLoginConnectionError();
                }
            }
        });
    }

    /*
    * @description: handle login with a Facebook account.
    * */
    static void facebookLogin(final Activity context, final String id, final String email, final String name, final LoginDelegate delegate) {
        // The photo address is built from the account id alone; no request is made for it here.
        String photo = "http://graph.facebook.com/" + id + "/picture?type=large";

        String token = Preferences.getValue(context, "gcmToken");

        String posData = "";
        posData += "email=" + encode(email);
        posData += "&photo=" + photo;
        posData += "&appType=" + Device.AppType.ANDROID;
        posData += "&token=" + (token != null ? token : "");
        posData += "&deviceId=" + Device.getDeviceId(context);

        Communicator.sendPostRequest(Strings.SESSION_SOCIAL_IN, posData, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("0")) {
                        delegate.onLoginConnectionError();
                    } else if (result.equals("1")) {
                        // The name and email given by the caller are echoed back on an
                        // unknown-email reply.
                        delegate.onLoginEmailError(name, email);
                    } else {
                        try {
                            Client client = JSONSerializer.toObject(result, Client.class);
                            delegate.onLoginSuccess(client);
                        } catch (Exception e) {
                            e.printStackTrace();
                            delegate.onLoginConnectionError();
                        }
                    }
                } else {
                    Log.e("LoginManager.Login error result: ", "" + result);
                    delegate.onLoginConnectionError();
                }
            }
        });
    }

    public interface PasswordRecoveryDelegate {
        void recoverPassword();

        void onPasswordRecovered(String email);

        void onPasswordRecoveryEmailError(String email);

        void onPasswordRecoveryConnectionError();
    }

    /*
    * @description: Make API request to server knowing if the entered email exists in the database, return callback to the view.
    * */
    static void recoverPassword(final String email, final PasswordRecoveryDelegate delegate) {

        // Any reply other than 0 or 1 counts as success. Its text is not read, so the caller gets
        // back only the email it sent.
        Communicator.sendPostRequest(Strings.SESSION_USER_PASSWORD_RECOVERY, "email=" + encode(email), false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                if (result != null) {
                    if (result.equals("0")) {
                        delegate.onPasswordRecoveryConnectionError();
                    } else if (result.equals("1")) {
                        delegate.onPasswordRecoveryEmailError(email);
                    } else {
                        delegate.onPasswordRecovered(email);
                    }
                } else {
                    // A null reply is treated as a connection error, as in the login calls.
                    delegate.onPasswordRecoveryConnectionError();
                }
            }
        });
    }

    /*
    * @description: URL-encodes a value the user gives, for a form body: the server decodes it back.
    * */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveToken(final Context context, final String refreshedToken) {
        // The token is stored first, so later logins send it even when no client is saved yet.
        Preferences.saveValue(context, "gcmToken", refreshedToken);

        Client client = Preferences.getObject(context, Client.class, "client");

        if (client != null) {
            // The token is linked on the server only when a client is saved. No delegate is
            // passed, so nothing here reacts to the reply.
            Communicator.sendGetRequest(Strings.SERVER_CLIENT_TOKEN + "?appType=" + Device.AppType.ANDROID + "&t=" + refreshedToken + "&id=" + client.getId() + "&deviceId=" + Device.getDeviceId(context), null);
        }
    }
}
