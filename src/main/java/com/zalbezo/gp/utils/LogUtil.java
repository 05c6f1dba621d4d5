/*
 * Writes debug, info and verbose lines to the Android log under one tag.
 */
package com.zalbezo.gp.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "ZalbeZo";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}
}
