/*
 * Receives the order server's raw response body, or a bare failure.
 */
package com.zalbezo.gp.listener;

public interface PayCallback {
	void onResponse(String response);

	void onFailure();
}
