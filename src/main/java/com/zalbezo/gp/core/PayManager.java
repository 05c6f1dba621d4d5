/*
 * Sends one order to the SDK server: createOrder POSTs the given fields as a form to the base URL
 * plus ORDER_PATH. The raw response body goes to PayCallback.onResponse, and any failure calls
 * onFailure.
 */
package com.zalbezo.gp.core;

import android.app.Activity;

import com.zalbezo.gp.listener.PayCallback;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class PayManager {
	private static final PayManager instance = new PayManager();

	public static PayManager getInstance() {
		return instance;
	}

	/** Creates the order on the SDK server before the purchase. */
	public void createOrder(Activity activity, String gameId, String serverId, String roleId, String sdkUid,
			String productId, String amount, String coOrderId, String sku, String coinId, String ctext,
			final PayCallback callback) {
		// Null values are sent as empty strings by HttpUtil.
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_id", gameId);
		params.put("server_id", serverId);
		params.put("role_id", roleId);
		params.put("uid", sdkUid);
		params.put("product", productId);
		params.put("amount", amount);
		params.put("coorderid", coOrderId);
		params.put("sku", sku);
		params.put("coin_id", coinId);
		params.put("ctext", ctext);
		// Any HTTP status other than 200 also arrives through onError, so onFailure covers it.
		// onResponse gets the body unparsed, even when the server reports a failure inside it.
		HttpUtil.request(SdkConfig.getInstance(activity).getBaseUrl() + SdkConfig.ORDER_PATH, params,
				new HttpCallback() {
					@Override
					public void onError(Call call, Exception e, int code) {
						callback.onFailure();
					}

					@Override
					public void onResponse(String response, int code) {
						callback.onResponse(response);
					}
				});
	}
}
