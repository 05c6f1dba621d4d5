/*
 * Keeps the purchase JSON string and its signature unchanged and parses the string once, so each
 * getter reads one field of the parsed object.
 */
package com.zalbezo.gp.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A Play purchase: its INAPP_PURCHASE_DATA JSON and the signature of that JSON. */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	/**
	 * Throws JSONException when originalJson is not a JSON object, so no Purchase exists for bad
	 * data.
	 */
	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPayload() {
		// The other getters give an empty string for a missing field, but this one gives null.
		return json.optString("developerPayload", null);
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getToken() {
		return json.optString("purchaseToken");
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
