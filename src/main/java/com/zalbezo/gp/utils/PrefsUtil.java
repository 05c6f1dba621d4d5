package com.zalbezo.gp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's saved values: strings and booleans. */
public class PrefsUtil {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("zalbezo_sdk", Context.MODE_PRIVATE);
	}

	public static void put(Context context, String key, Object value) {
		// Booleans are stored as booleans and everything else as its string form, so numbers come
		// back as strings.
		if (value instanceof Boolean) {
			prefs(context).edit().putBoolean(key, (Boolean) value).apply();
		} else {
			prefs(context).edit().putString(key, String.valueOf(value)).apply();
		}
	}

	/** The saved value of key, of the type of defaultValue. */
	public static Object get(Context context, String key, Object defaultValue) {
		// The type of the default picks the getter. Reading a key saved with the other type throws
		// ClassCastException.
		if (defaultValue instanceof Boolean) {
			return prefs(context).getBoolean(key, (Boolean) defaultValue);
		}
		// String.valueOf turns a null default into "null".
		return prefs(context).getString(key, String.valueOf(defaultValue));
	}
}
