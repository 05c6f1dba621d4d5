/*
 * Sends form POSTs through one shared OkHttp client and hands every answer back on the main
 * thread, so callbacks may touch views.
 */
package com.zalbezo.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {
	private static final OkHttpClient client = new OkHttpClient();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** POSTs params as a form to url; the callback is called on the main thread. */
	public static void request(String url, Map<String, String> params, final HttpCallback callback) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Null values are sent as empty strings.
			form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
		LogUtil.d("request " + url + " " + params);
		client.newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A network failure has no HTTP status, so it reports code 0.
						callback.onError(call, e, 0);
					}
				});
			}

			@Override
			public void onResponse(final Call call, Response response) throws IOException {
				final int code = response.code();
				// The body is read here on the background thread, and only the string crosses to
				// the main thread.
				final String body = response.body().string();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only 200 counts as success, so a 201 or a 404 reaches onError with the
						// code and body in the exception message.
						if (code == 200) {
							callback.onResponse(body, code);
						} else {
							callback.onError(call, new IOException("HTTP " + code + ": " + body), code);
						}
					}
				});
			}
		});
	}
}
