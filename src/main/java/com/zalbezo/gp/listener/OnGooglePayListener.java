/*
 * Two callbacks, one for success and one for failure, carrying no data.
 */
package com.zalbezo.gp.listener;

public interface OnGooglePayListener {
	void onSuccess();

	void onFaile();
}
