package com.renneren.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class Device {

	/**
	 * ANDROID_ID, or where the device gives none, an id made once and kept in the preferences.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = preferences.getString("deviceId", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString("deviceId", id).apply();
			}
		}
		return id;
	}

	public enum AppType {
		ANDROID
	}
}
