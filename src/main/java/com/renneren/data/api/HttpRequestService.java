/*
 * Wraps GET, POST and PUT calls to one base API URL, running each on an AsyncTask and delivering
 * the JSON reply on the UI thread. Each method prefixes the path with the base URL, reads the
 * whole response body, then parses it with json-simple in onPostExecute. When an ErrorHandler is
 * given, it filters the parsed object, and the completion runs only if check passes. A null body
 * goes to handleNetworkError. Without an ErrorHandler, the completion receives whatever was
 * parsed, or null.
 */
package com.renneren.data.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HttpRequestService {

    /**
     * Prepended to every path, so paths are expected to be relative to it.
     */
    private final String BASE_API_URL;

    /**
     * The response may be null when parsing failed or the request produced no body and no
     * ErrorHandler was given.
     */
    public interface RequestCompletion {
        public void completion(JSONObject response);
    }

    public HttpRequestService(String baseApi) {
        this.BASE_API_URL = baseApi;
    }

    /**
     * Builds a query string from the map, e.g. {id=7, type=a} becomes "?id=7&type=a" in the map's
     * iteration order. Keys and values are not URL-encoded, and a null map throws at once.
     */
    public void getRequest(String path, Map<String,Object> data, final RequestCompletion requestCompletion, final ErrorHandler errorHandler) {

        String dataString = "";
        boolean firstTime = true;

        for (String key : data.keySet()) {
            if (firstTime) {
                firstTime = false;
                // The first pair starts the query with "?" and later pairs use "&".
                dataString += "?" + key + "=" + data.get(key);
            } else {
                dataString += "&" + key + "=" + data.get(key);
            }
        }

        getRequest(path, dataString, requestCompletion, errorHandler);
    }

    public void getRequest(String path, String data, final RequestCompletion requestCompletion, final ErrorHandler errorHandler) {
        // The data is appended to the path as is, so it must already carry its own "?" or "/"
        // prefix.
        getRequest(path + data, requestCompletion, errorHandler);
    }

    public void getRequest(String path, final RequestCompletion requestCompletion, final ErrorHandler errorHandler) {


        if (path != null) {
            // Single quotes are removed from the path and query only; the base URL is joined
            // afterwards.
            path = path.replace("'", "");
        }

        String urlString = BASE_API_URL + path;

        final String urlStringF = urlString;

        Log.i("getRequest", "urlString:" + urlString);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String result;
                try {

                    URL url = new URL(urlStringF);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("GET");
                    // Any status other than 201 is only logged; reading continues, and error
                    // statuses throw from getInputStream below.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                        Log.e("Sender", "Sender : HTTP error code : " + conn.getResponseCode());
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
                        Log.e("Sender", "Sender error conn.disconnect");
                        e.printStackTrace();
                        // Null is the signal for "no body" in onPostExecute, even if the body was
                        // already read before disconnect failed.
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as a bad URL, no connection or an error status, becomes
                    // null and is reported as a network error, not with the exception.
                    return null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("getRequest result", "" + result);

                if (result != null) {
                    JSONObject obj = null;
                    try {
                        // A body that is not valid JSON, or is a JSON array rather than an object,
                        // throws here and leaves obj null.
                        obj = (JSONObject) new JSONParser().parse(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (errorHandler != null) {
                        // A null obj from a failed parse makes check report a network error, so
                        // the completion is skipped.
                        if (errorHandler.check(obj)) {
                            if (requestCompletion != null) {
                                requestCompletion.completion(obj);
                            }
                        }
                    } else {
                        // Without an ErrorHandler no status check is made, so the completion also
                        // receives replies with status at or below zero, and null.
                        if (requestCompletion != null) {
                            requestCompletion.completion(obj);
                        }
                    }

                } else {
                    // With an ErrorHandler the completion never runs on this path; without one it
                    // runs with null.
                    if (errorHandler != null) {
                        errorHandler.handleNetworkError();

                    } else {
                        if (requestCompletion != null) {
                            requestCompletion.completion(null);
                        }

                    }
                }
            }
        }.execute();
    }

    /**
     * The json flag chooses the content type only; postData must already be a JSON text or a
     * form-encoded string such as "a=1&b=2", matching that flag.
     */
    public void postRequest(String path, String postData, final boolean json, final RequestCompletion requestCompletion, final ErrorHandler errorHandler) {

        String urlString = BASE_API_URL + path;

        if (postData != null) {
            // Single quotes are removed from the body only, including any inside values; the path
            // is used as given.
            postData = postData.replace("'", "");

        }

        final String urlStringF = urlString;
        final String postDataF = postData;


        Log.i("postRequest", "urlString:" + urlString + " - postData: " + postData);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String result = null;
                try {

                    URL url = new URL(urlStringF);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    if (json) {
                        conn.setRequestProperty("Content-Type", "application/json");
                    } else {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    }


                    OutputStream os = conn.getOutputStream();
                    // A null postData throws here, which makes the result null and takes the
                    // network-error path.
                    os.write(postDataF.getBytes());
                    os.flush();

                    if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                        Log.e("Sender", "Sender : HTTP error code : " + conn.getResponseCode());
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
                        Log.e("Sender", "Sender error conn.disconnect");
                        e.printStackTrace();
                        return null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("postRequest result", "" + result);

                // Same result handling as getRequest: parse, then an optional status check, then
                // the completion.
                if (result != null) {

                    JSONObject obj = null;
                    try {
                        obj = (JSONObject) new JSONParser().parse(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (errorHandler != null) {
                        if (errorHandler.check(obj)) {
                            if (requestCompletion != null) {
                                requestCompletion.completion(obj);
                            }
                        }
                    } else {
                        if (requestCompletion != null) {
                            requestCompletion.completion(obj);
                        }
                    }

                } else {
                    if (errorHandler != null) {
                        errorHandler.handleNetworkError();

                    } else {
                        if (requestCompletion != null) {
                            requestCompletion.completion(null);
                        }

                    }
                }
            }
        }.execute();
    }

    /**
     * Always sends JSON and, unlike GET and POST, strips no quotes from the path or body.
     */
    public void putRequest(String path, String putData, final RequestCompletion requestCompletion, final ErrorHandler errorHandler) {

        String urlString = BASE_API_URL + path;

        final String urlStringF = urlString;
        final String putDataF = putData;

        // Logs under the "postRequest" tag, so PUT traffic appears with POST traffic in logcat.
        Log.i("postRequest", "urlString:" + urlString + " - putData: " + putData);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String result;
                try {

                    URL url = new URL(urlStringF);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("PUT");
                    conn.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = conn.getOutputStream();
                    // A null putData throws here and ends as a network error, as in postRequest.
                    os.write(putDataF.getBytes());
                    os.flush();

                    if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                        Log.e("Sender", "Sender : HTTP error code : " + conn.getResponseCode());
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
                        Log.e("Sender", "Sender error conn.disconnect");
                        e.printStackTrace();
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("postRequest result", "" + result);

                // Same result handling as getRequest: a null result goes to handleNetworkError, or
                // to a null completion when no ErrorHandler is set.
                if (result != null) {

                    JSONObject obj = null;
                    try {
                        obj = (JSONObject) new JSONParser().parse(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (errorHandler != null) {
                        if (errorHandler.check(obj)) {
                            if (requestCompletion != null) {
                                requestCompletion.completion(obj);
                            }
                        }
                    } else {
                        if (requestCompletion != null) {
                            requestCompletion.completion(obj);
                        }
                    }

                } else {
                    if (errorHandler != null) {
                        errorHandler.handleNetworkError();

                    } else {
                        if (requestCompletion != null) {
                            requestCompletion.completion(null);
                        }

                    }
                }
            }
        }.execute();
    }

}
