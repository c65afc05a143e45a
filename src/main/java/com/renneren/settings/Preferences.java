package com.renneren.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.renneren.entity.EnvironmentFields;
import com.renneren.util.JSONSerializer;

/**
 * Values and entities kept in the app's SharedPreferences. Entities are stored as their
 * JSONSerializer text, so lists keep each element's @Class.
 */
public class Preferences {

	public static int simplePushNotificationIcon;
	public static EnvironmentFields environmentFields = new EnvironmentFields();

	private static String prefsName;

	public static void setPrefsName(Context context) {
		prefsName = context.getPackageName();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(prefsName != null ? prefsName : context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** null when the key is absent. */
	public static String getValue(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/** A null value removes the key. */
	public static void saveValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/** null when the key is absent or its text does not parse as clazz. */
	public static <T> T getObject(Context context, Class<T> clazz, String key) {
		String json = getValue(context, key);
		if (json == null)
			return null;
		try {
			return JSONSerializer.toObject(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A null value removes the key. */
	public static void saveObject(Context context, String key, Object value) {
		saveValue(context, key, JSONSerializer.toJSONString(value));
	}
}
