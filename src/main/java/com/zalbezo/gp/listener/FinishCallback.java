package com.zalbezo.gp.listener;

/** Called when a payment ends, whatever its result. */
public interface FinishCallback {
	/**
	 * EyouSDK.eyouPay's callback only logs this.
	 */
	void onFinish();
}
