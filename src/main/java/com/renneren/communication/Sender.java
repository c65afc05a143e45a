/*
 * Sends fire-and-forget GET and POST requests off the main thread and hands the raw response text
 * back to a DRHandler. Each call starts its own AsyncTask: doInBackground opens an
 * HttpURLConnection, reads the whole body into one string, and onPostExecute passes that string to
 * the handler on the UI thread. No state is shared between calls, and no parsing or status
 * checking is done here. On failure the handler receives the exception's message instead of a
 * body.
 */
package com.renneren.communication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renneren.util.DRHandler;
import com.renneren.util.DRLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Sender {
    public static final String TAG = "Sender";

    /**
     * Returns at once; the handler is called later with the response body, or with an exception
     * message if the request failed.
     */
    public static void sendGetRequest(final Context context, final DRHandler handler, String urlString) {

        if (urlString != null) {
            // Strips every single quote from the whole URL, query values included, before the
            // request is made.
            urlString = urlString.replace("'", "");
        }

        final String urlStringF = urlString;

        Log.i("sendGetRequest", "urlString:" + urlString);

        // doInBackground runs on a worker thread and onPostExecute runs on the UI thread, so the
        // handler can safely touch views.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String result;
                try {

                    URL url = new URL(urlStringF);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("GET");
                    // Any status other than 201, including 200, is only logged; the code still
                    // goes on to read the body.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                        Log.e(TAG, "Sender : HTTP error code : " + conn.getResponseCode());
                    }

                    // HttpURLConnection throws from getInputStream for error statuses, so a 4xx or
                    // 5xx response ends in the catch below rather than being read.
                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    String line;
                    result = "";
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with no separator, so a body with several lines arrives
                        // as one line.
                        result += line;
                    }

                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Sender error conn.disconnect");
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    DRLogger.e(TAG, e);
                    // The handler cannot tell a failure from a body by type; it gets the message
                    // text, which may be null.
                    result = e.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Every result, successful or not, is written at error level.
                DRLogger.e(TAG, result);
                if(handler != null){
                    handler.handle(context,result);
                }

            }
        }.execute();
    }

    /**
     * Same flow as sendGetRequest, but it writes JSONString as the request body with a JSON
     * content type.
     */
    public static void sendPostRequest(final Context context, final DRHandler handler, String urlString, String JSONString) {

        Log.i("sendPostRequest", "urlString:" + urlString + " - JSONString: " + JSONString);

        if (JSONString != null) {
            // Only the body has its single quotes removed, which also changes any apostrophes
            // inside JSON string values; the URL is left as given.
            JSONString = JSONString.replace("'", "");
        }

        final String urlStringF = urlString;
        final String JSONStringF = JSONString;


        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String result;
                try {

                    URL url = new URL(urlStringF);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = conn.getOutputStream();
                    // A null body throws a NullPointerException here, which is caught below and
                    // delivered to the handler as its message. The bytes use the platform default
                    // charset.
                    os.write(JSONStringF.getBytes());
                    os.flush();

                    // The response code is read only after the body has been flushed, since
                    // reading it sends the request.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                        Log.e(TAG, "Sender : HTTP error code : " + conn.getResponseCode());
                    }

                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    String line;
                    result = "";
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }

                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Sender error conn.disconnect");
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    DRLogger.e(TAG, e);
                    result = e.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                DRLogger.e(TAG, result);

                if(handler != null){
                    handler.handle(context,result);
                }

            }
        }.execute();
    }
}
