/*
 * Builds one shared config lazily, under a lock, from the application's meta-data on the first
 * getInstance call. Later calls ignore their context and return the same object.
 */
package com.zalbezo.gp.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The SDK's settings, from the manifest's meta-data, and the paths of its server. */
public class SdkConfig {
	/**
	 * These are relative paths, joined to baseUrl by plain string concatenation.
	 */
	public static final String LOGIN_PATH = "user/login";
	public static final String SERVICE_PATH = "game/service";
	public static final String ORDER_PATH = "pay/order";
	public static final String TRACK_PATH = "track/purchase";
	public static final String GIFT_PATH = "page/gift";
	public static final String MORE_PAY_PATH = "page/pay";
	public static final String SERVICE_PAGE_PATH = "page/service";

	private static SdkConfig instance;
	public String gameId;
	public String coinId;
	/** Base64 RSA key of the Play purchases' signatures. */
	public String publicKey;
	/**
	 * This is only a default, since the meta-data does not set it.
	 */
	public String payPath = "pay/submit";
	private String baseUrl;

	public static synchronized SdkConfig getInstance(Context context) {
		if (instance == null) {
			Bundle meta;
			try {
				meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
			instance = new SdkConfig();
			// String.valueOf keeps numeric meta-data as text, so an integer 1001 becomes "1001",
			// and an absent key gives "null".
			instance.gameId = String.valueOf(meta.get("ZALBEZO_GAME_ID"));
			instance.coinId = String.valueOf(meta.get("ZALBEZO_COIN_ID"));
			// The public key falls back to a default, while an absent base URL stays null.
			instance.publicKey = meta.getString("ZALBEZO_PUBLIC_KEY", "");
			instance.baseUrl = meta.getString("ZALBEZO_BASE_URL");
		}
		return instance;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
