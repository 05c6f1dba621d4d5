/*
 * Holds one shared SDK instance, which sdkInitialize binds to an activity. sdkInitialize must run
 * before the other calls, because they read its config and googlePay. Server calls go through
 * post, which POSTs a form to the configured base URL and splits the reply between onData and
 * onFailed. Pages open as VIEW intents with the game, server, role, uid and extra as query
 * parameters. The device id, the uid and the auto-login flag live in PrefsUtil.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalbezo.gp.core.SdkConfig;
import com.zalbezo.gp.listener.FinishCallback;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.PrefsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

import org.json.JSONObject;

/** The SDK's entry: login, service flags, pages, Google Play payment and permissions. */
public class EyouSDK {
	private static final EyouSDK instance = new EyouSDK();
	private Activity activity;
	private SdkConfig config;
	GooglePay googlePay;

	public static EyouSDK getInstance() {
		return instance;
	}

	public static void sdkInitialize(Activity activity) {
		instance.activity = activity;
		instance.config = SdkConfig.getInstance(activity);
		// The device id is made once and kept in the preferences, so later guest logins send the
		// same id.
		if ("".equals(PrefsUtil.get(activity, "android_device_id", ""))) {
			PrefsUtil.put(activity, "android_device_id", UUID.randomUUID().toString());
		}
		instance.googlePay = new GooglePay(activity);
	}

	/** Answers the saved uid while auto login is on; else a guest login of this device on the server. */
	public void login(final Activity activity, final OnLoginListener listener) {
		String uid = (String) PrefsUtil.get(activity, "sdk_uid", "");
		// Auto login needs both the flag and a saved uid; with the flag on but no uid, the server
		// login still runs.
		if ((Boolean) PrefsUtil.get(activity, "auto_login", false) && uid.length() > 0) {
			listener.onLoginSuccessful(uid);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_id", config.gameId);
		params.put("device_id", (String) PrefsUtil.get(activity, "android_device_id", ""));
		post(SdkConfig.LOGIN_PATH, params, new ServerAnswer() {
			@Override
			void onData(JSONObject data) {
				String uid = data.optString("uid");
				// Saving the uid and turning auto login on lets the next login answer from the
				// preferences without a request.
				PrefsUtil.put(activity, "sdk_uid", uid);
				setAutoLoginStauts(activity, true);
				listener.onLoginSuccessful(uid);
			}

			@Override
			void onFailed(String reason) {
				listener.onLoginFailed(reason);
			}
		});
	}

	/**
	 * Passing false sends the next login to the server again.
	 */
	public void setAutoLoginStauts(Context context, boolean auto) {
		PrefsUtil.put(context, "auto_login", auto);
	}

	/** Asks the server which of its features this server and role show. */
	public void initEyouServiceInfo(Activity activity, String serverId, String roleId, String sdkUid,
			final OnActiveListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_id", config.gameId);
		params.put("server_id", serverId);
		params.put("role_id", roleId);
		params.put("uid", sdkUid);
		post(SdkConfig.SERVICE_PATH, params, new ServerAnswer() {
			@Override
			void onData(JSONObject data) {
				// A flag is true only for the string "1", so a missing field reads as false.
				listener.onSuccess("1".equals(data.optString("fb_show")), "1".equals(data.optString("more_pay_show")),
						"1".equals(data.optString("fb_effect_show")), "1".equals(data.optString("eval_show")));
			}

			@Override
			void onFailed(String reason) {
				// On failure the error is only logged, and the listener is not called.
				LogUtil.d("initEyouServiceInfo failed: " + reason);
			}
		});
	}

	public void startForGift(Activity activity, String serverId, String roleId, String sdkUid, String extra) {
		openPage(activity, SdkConfig.GIFT_PATH, serverId, roleId, sdkUid, extra);
	}

	public void morePay(Activity activity, String serverId, String roleId, String sdkUid, String extra) {
		openPage(activity, SdkConfig.MORE_PAY_PATH, serverId, roleId, sdkUid, extra);
	}

	public void openCustomerService(String serverId, String roleId, String sdkUid) {
		openPage(activity, SdkConfig.SERVICE_PAGE_PATH, serverId, roleId, sdkUid, "");
	}

	public void goGooglePlay(Activity activity, String packageName) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public void eyouPay(Activity activity, PayParam p) {
		// Passes PayParam's fields one by one to GooglePay.startPay; the FinishCallback only logs,
		// so the game hears nothing back through it.
		googlePay.startPay(activity, p.serverId, p.roleid, p.sdkuid, p.product, p.amount, p.cpOrderId, p.googleSku,
				p.ctext, new FinishCallback() {
					@Override
					public void onFinish() {
						LogUtil.d("pay finished");
					}
				});
	}

	public void requestPermission(String[] permissions, OnPermissionListener listener) {
		EyouPermission.request(activity, permissions, listener);
	}

	/** Whether the currency of the last Google Play prices was TWD. */
	public boolean isTWDCurrency(Context context) {
		// Stays false until currency_code has been saved as TWD.
		return "TWD".equals(PrefsUtil.get(context, "currency_code", ""));
	}

	/**
	 * googlePay is created by sdkInitialize, which must have run before these calls forward to it.
	 */
	public void onDestroy() {
		googlePay.release();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		googlePay.handleActivityResult(requestCode, resultCode, data);
	}

	private void openPage(Activity activity, String path, String serverId, String roleId, String sdkUid,
			String extra) {
		// appendQueryParameter encodes each value, so an id containing & or a space stays a single
		// parameter. The path is joined to the base URL as plain text, so the base URL needs its
		// trailing slash.
		Uri uri = Uri.parse(config.getBaseUrl() + path).buildUpon().appendQueryParameter("game_id", config.gameId)
				.appendQueryParameter("server_id", serverId).appendQueryParameter("role_id", roleId)
				.appendQueryParameter("uid", sdkUid).appendQueryParameter("extra", extra).build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** An answer of the SDK server: {"status":"1","data":{...}} or a failure with its message. */
	private abstract static class ServerAnswer {
		abstract void onData(JSONObject data);

		abstract void onFailed(String reason);
	}

	/**
	 * All failures end in onFailed: network and HTTP errors, a status other than "1", a missing
	 * data object and JSON that cannot be parsed. Both answers arrive on the main thread, because
	 * HttpUtil posts them there.
	 */
	private void post(String path, Map<String, String> params, final ServerAnswer answer) {
		HttpUtil.request(config.getBaseUrl() + path, params, new HttpCallback() {
			@Override
			public void onError(Call call, Exception e, int code) {
				answer.onFailed(e.toString());
			}

			@Override
			public void onResponse(String response, int code) {
				try {
					JSONObject json = new JSONObject(response);
					// {"status":"1","data":{"uid":"42"}} reaches onData with {"uid":"42"}.
					// optString also turns a numeric status 1 into "1".
					if ("1".equals(json.optString("status"))) {
						answer.onData(json.getJSONObject("data"));
					} else {
						answer.onFailed(json.optString("message"));
					}
				} catch (Exception e) {
					answer.onFailed(e.toString());
				}
			}
		});
	}
}
