/*
 * Wraps two server GET requests whose replies reach the caller only through the listener passed
 * in. updateStatusFromServer asks for a client's status and turns the reply text into a
 * Client.Status constant; when the reply is null it falls back on the client saved in Preferences.
 * changeStatus sends a new Taxi.Status and counts the change as done only when the server answers
 * "1".
 */
package com.renneren.user;

import android.content.Context;
import android.util.Log;

import com.renneren.client.entity.Client;
import com.renneren.server.Communicator;
import com.renneren.settings.Preferences;
import com.renneren.settings.Strings;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.Interfaces;

public class StatusManager {
    public interface ChangeStatus {
        public void onChangeStausSuccess(Taxi.Status status);
        public void onChangeStausSuccessFailed();
    }
    public static void updateStatusFromServer(final Context context, int id, final Interfaces.ClientStatus clientStatus) {
        Communicator.sendGetRequest(Strings.APP_CLIENT_STATUS, "?id=" + id, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                Log.i("updateStatusFromServer", "result: " + result);
                // This is what the caller gets when a non-null reply names no Client.Status
                // constant: valueOf throws, the catch logs it, and UNDEFINED stays.
                Client.Status status = Client.Status.UNDEFINED;
                if(result != null) {
                    try {
                        status = Client.Status.valueOf(result);
                    } catch (Exception e) { e.printStackTrace(); }
                } else {
                    Client client = Preferences.getObject(context, Client.class, "client");
                    Log.i("updateStatusFromServer", "status null");
                    Log.i("updateStatusFromServer", "MainActivity.driver: " + client);
                    // The saved client's status replaces UNDEFINED only when both the saved client
                    // and its status are non-null.
                    if(client != null && client.getStatus() != null) status = client.getStatus();
                }
                // The request's success flag is passed on as is, whichever source supplied the
                // status.
                clientStatus.onStatusUpdated(success, status);
            }
        });
    }

    public static void changeStatus(final int id, final Taxi.Status status, final ChangeStatus changeStatus) {
        // The enum's name goes into the query, so id 7 gives "?id=7&status=" followed by that
        // constant's name.
        Communicator.sendGetRequest(Strings.SESSION_TAXI_STATUS, "?id=" + id + "&status=" + status.toString(), new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean success, String result) {
                // Only the exact text "1" counts as success; "0", "1 " or any other reply fails,
                // and the success flag is not looked at.
                if(result!=null){
                    if(result.equals("1")){
                        changeStatus.onChangeStausSuccess(status);
                    } else {
                        Log.e("statusmanager.changeStatus error result: ",""+result);
                        changeStatus.onChangeStausSuccessFailed();
                    }
                } else{
                    Log.e("statusmanager.changeStatus error result: ",""+result);
                    changeStatus.onChangeStausSuccessFailed();
                }
            }
        });
    }
}
