package com.renneren.server;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP calls run off the main thread; the delegate runs on the main thread with the response body
 * (lines joined, no line breaks), or with null on any failure.
 */
public class Communicator {
	public static final String TAG = "Communicator";

	public interface CommunicatorDelegate {
		void handle(boolean success, String result);
	}

	/** The delegate may be null. */
	public static void sendGetRequest(String urlWithQuery, CommunicatorDelegate delegate) {
		send(urlWithQuery, null, false, delegate);
	}

	/** params is appended as is, so it is empty or starts with "?". */
	public static void sendGetRequest(String url, String params, CommunicatorDelegate delegate) {
		send(url + params, null, false, delegate);
	}

	/** Builds "?k=v&k2=v2" in the map's order, with no encoding. */
	public static void sendGetRequest(Map<String, Object> params, String url, CommunicatorDelegate delegate) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet())
			query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append("=").append(entry.getValue());
		send(url + query, null, false, delegate);
	}

	/** json picks the content type: application/json, else a form body sent as given. */
	public static void sendPostRequest(String url, String data, boolean json, CommunicatorDelegate delegate) {
		send(url, data.getBytes(StandardCharsets.UTF_8), json, delegate);
	}

	public static void sendPostRequest(String url, byte[] data, boolean json, CommunicatorDelegate delegate) {
		send(url, data, json, delegate);
	}

	/** Blocks the calling thread; returns the body or null. */
	public static String sendSyncPostRequest(String url, boolean json, String data) {
		return request(url, data.getBytes(StandardCharsets.UTF_8), json);
	}

	private static void send(final String url, final byte[] body, final boolean json, final CommunicatorDelegate delegate) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return request(url, body, json);
			}

			@Override
			protected void onPostExecute(String result) {
				if (delegate != null)
					delegate.handle(result != null, result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** A GET when body is null, else a POST. */
	private static String request(String urlString, byte[] body, boolean json) {
		Log.i(TAG, "request: " + urlString);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.flush();
			} else {
				conn.setRequestMethod("GET");
			}
			// A non-2xx status makes getInputStream throw, which gives null.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
				result.append(line);
			br.close();
			return result.toString();
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + urlString + " " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
