/*
 * Reports a purchase to the SDK server. trackPurchase takes game_id from the context's SdkConfig
 * and adds the user, amount and channel it is given. It passes them to HttpUtil.request for the
 * base URL followed by TRACK_PATH. The reply or error only goes to the debug log.
 */
package com.zalbezo.gp.utils;

import android.content.Context;

import com.zalbezo.gp.core.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/** Reports events to the SDK server. */
public class TrackerManager {
	private static final TrackerManager instance = new TrackerManager();

	public static TrackerManager getInstance() {
		return instance;
	}

	public void trackPurchase(Context context, String userId, String amount, String channel) {
		SdkConfig config = SdkConfig.getInstance(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_id", config.gameId);
		params.put("user", userId);
		params.put("amount", amount);
		params.put("channel", channel);
		HttpUtil.request(config.getBaseUrl() + SdkConfig.TRACK_PATH, params, new HttpCallback() {
			@Override
			public void onError(Call call, Exception e, int code) {
				LogUtil.d("trackPurchase failed: " + e);
			}

			@Override
			public void onResponse(String response, int code) {
				LogUtil.d("trackPurchase: " + response);
			}
		});
	}
}
