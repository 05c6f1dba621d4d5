package com.zalbezo.gp.utils;

import java.util.Map;

public class ZalbeZoUtil {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** "k=v&k=v" of params. */
	public static String spliceParam(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Keys and values go in unencoded, in the map's iteration order; an empty map gives "".
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(e.getKey()).append("=").append(e.getValue());
		}
		return sb.toString();
	}

	/** The country of an ISO 4217 currency code: its first two letters ("TWD" gives "TW"). */
	public static String getCurrencyCode(String currency) {
		// Null or under three characters gives "" instead of throwing.
		return isNullOrEmpty(currency) || currency.length() < 3 ? "" : currency.substring(0, 2);
	}
}
