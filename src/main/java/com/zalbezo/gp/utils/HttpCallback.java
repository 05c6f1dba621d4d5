package com.zalbezo.gp.utils;

import okhttp3.Call;

/** Answers of HttpUtil.request, on the main thread. */
public interface HttpCallback {
	/**
	 * code is 0 for network errors; otherwise it is the HTTP status.
	 */
	void onError(Call call, Exception e, int code);

	void onResponse(String response, int code);
}
