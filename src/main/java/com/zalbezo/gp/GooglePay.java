/*
 * Runs a Google Play in-app purchase from start to server credit. The constructor starts billing
 * setup. startPay checks the order and queries owned items. It then either resubmits an existing
 * purchase, or fetches the SKU's price details, creates a server order through PayManager and
 * launches the purchase flow with a '$'-joined developer payload. A finished purchase is posted to
 * the configured pay URL and, on an accepted reply (or codes 409 and 466), consumed. Outcomes
 * reach the caller through notifySuccess or notifyFailure, each of which also fires the
 * FinishCallback.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zalbezo.gp.core.PayManager;
import com.zalbezo.gp.core.SdkConfig;
import com.zalbezo.gp.google.IabHelper;
import com.zalbezo.gp.google.IabResult;
import com.zalbezo.gp.google.Inventory;
import com.zalbezo.gp.google.Purchase;
import com.zalbezo.gp.listener.FinishCallback;
import com.zalbezo.gp.listener.OnGooglePayListener;
import com.zalbezo.gp.listener.OnQueryPricesListener;
import com.zalbezo.gp.listener.PayCallback;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.zalbezo.gp.utils.TrackerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay {
	/**
	 * Set to null by release; the inventory, purchase and consume listeners check it and return
	 * early, so results arriving after release are ignored.
	 */
	IabHelper iabHelper;
	private OnGooglePayListener payListener;
	private IInAppBillingService billingService;
	/**
	 * Becomes true only when the asynchronous setup started in the constructor succeeds; startPay
	 * will not query inventory until then.
	 */
	private boolean setupComplete = false;
	@SuppressWarnings("unused")
	private boolean enabled = true;
	/**
	 * Order fields filled by startPay and read later by the listeners, so a second startPay before
	 * the first flow ends overwrites them.
	 */
	private String gameId;
	private String productId;
	private String roleId;
	private String sdkUid;
	private String amount;
	private String coOrderId;
	private String serverId;
	private Activity activity;
	private String sku;
	private String coinId;
	private String ctext;
	private Context context;
	/**
	 * Price currency read from the SKU details and written into the developer payload as its tenth
	 * field.
	 */
	private String currencyCode = "";
	private int requestNum;
	/**
	 * Public flag: 1 after construction, 0 after release.
	 */
	public int active = 0;
	/**
	 * Supplied by each startPay call; fired by notifySuccess and notifyFailure and on the
	 * validation exits of startPay.
	 */
	private FinishCallback finishCallback;

	public GooglePay(Context context) {
		this.context = context;
		active = 1;
		LogUtil.i("base64EncodedPublicKey=  "+SdkConfig.getInstance(context).publicKey);
		iabHelper = new IabHelper(context, SdkConfig.getInstance(context).publicKey);
		// Setup is asynchronous, so a startPay call before this listener runs sees setupComplete
		// false and ends with the initialization toast.
		iabHelper.startSetup(new IabHelper.SetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				LogUtil.d("Setup finished");
				if (!result.isSuccess()) {
					showError("Problem setting up in-app billing: " + result);
					return;
				} else {
					// If release ran during setup, the flag stays false.
					if (iabHelper == null) {
						return;
					}
					LogUtil.d("Setup successful. Querying inventory.");
					setupComplete = true;
				}
			}
		});
	}

	public void setPayListener(OnGooglePayListener listener) {
		payListener = listener;
	}

	/**
	 * Entry point for one payment. serverId, roleId, sdkUid, coOrderId and amount must be
	 * non-empty, and sku must be non-empty and not "0". Otherwise the FinishCallback fires and a
	 * toast is shown without touching billing.
	 */
	public void startPay(Activity activity, String serverId, String roleId,
			String sdkUid, String productId, String amount, String coOrderId, String sku,
			String ctext, FinishCallback c) {
		finishCallback = c;
		this.activity = activity;
		gameId = SdkConfig.getInstance(context).gameId;
		coinId = SdkConfig.getInstance(context).coinId;
		this.productId = productId;
		this.roleId = roleId;
		this.sdkUid = sdkUid;
		this.amount = amount;
		this.coOrderId = coOrderId;
		this.serverId = serverId;
		this.ctext = ctext ;
		this.sku = sku;
		LogUtil.d("Gameid: " + gameId + "roleId:" + this.roleId + " sdkUid:"
				+ this.sdkUid + " serverId:" + serverId + " coOrderId:"
				+ coOrderId + " amount:" + amount + " product:" +  productId + "coin" + coinId + "Ctext" + ctext );
		
		//sku不能为空，不能为0
		if(TextUtils.isEmpty(sku)||sku.equals("0")){
			if (finishCallback != null) {
				finishCallback.onFinish();
			}
			Toast.makeText(context, "sku不能为0或则NULL", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TextUtils.isEmpty(this.roleId)||TextUtils.isEmpty(this.sdkUid)||TextUtils.isEmpty(serverId)||TextUtils.isEmpty(coOrderId)||TextUtils.isEmpty(amount)){
			if (finishCallback != null) {
				finishCallback.onFinish();
			}
			Toast.makeText(context, "请检查参数类型是否正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// When the Play Store package is absent, the method returns without invoking either
		// callback.
		if (isGooglePlayInstalled()) {
			if (setupComplete) {
				try {
					// Continues in inventoryListener once the helper has read the owned items.
					iabHelper.queryInventoryAsync(inventoryListener);
				} catch (IabHelper.IabException e) {
					showError("Error querying inventory. Another async operation in progress.");
				}
			} else {
				if (finishCallback != null) {
					finishCallback.onFinish();
				}
				Toast.makeText(context, "Google Play initialization failed, please check", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	void showError(String message) {
		Log.d("ContentValues", "**** TrivialDrive Error: " + message);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles the owned-item query. An owned, unconsumed purchase of the same sku with a non-null
	 * payload is sent straight to the server again instead of being bought anew. Otherwise price
	 * details are fetched and a new order starts.
	 */
	IabHelper.InventoryFinishedListener inventoryListener = new IabHelper.InventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			LogUtil.d("Query inventory finished.");
			if (iabHelper == null)
				return;
			if (result.isFailure()) {
				showError("Failed to query inventory: " + result);
				notifyFailure();
				return;
			}
			Purchase purchase = inventory.getPurchase(sku);
			if (purchase != null && isPurchaseValid(purchase)) {
				LogUtil.d(" inventory query go to callback pay");
				handlePurchase(purchase);
			} else {
				ArrayList<String> aSkuList = new ArrayList<>();
				aSkuList.add(sku);
				// queryPrices runs synchronously, so the whole create-order step below runs from
				// within this callback.
				queryPrices(aSkuList, new OnQueryPricesListener() {

					@Override
					public void querySuccess(ArrayList<String> details) {
						LogUtil.d("querySuccess");
						for (String j : details) {
							try {
								JSONObject jsonObject = new JSONObject(j);
								// A missing field throws JSONException, which the catch at the end
								// of this loop body handles.
								currencyCode = jsonObject
										.getString("price_currency_code");

								PrefsUtil.put(context,
										"currency_code", currencyCode);
								LogUtil.d("currency_code"
										+ currencyCode);
								// Creates the server order; its reply must have status "1" and
								// code "100" before the purchase flow starts.
								PayManager.getInstance().createOrder(activity, gameId, serverId,
										roleId, sdkUid, productId, amount,
										coOrderId, sku, coinId, ctext,
										new PayCallback() {

											@Override
											public void onResponse(
													String response) {
												try {
													JSONObject jsonObject = new JSONObject(
															response);
													String status = jsonObject
															.optString("status");
													String code = jsonObject
															.optString("code");
													String message = jsonObject
															.optString("message");
													if (status
															.equals("1")&&code.equals("100")) {
														// data is itself a JSON string holding the server
														// order id and, optionally, a sku and amount that
														// replace the ones passed to startPay when present.
														String data = jsonObject
																.optString("data");
														JSONObject data_jsonObject = new JSONObject(data);
														String ey_order_id = data_jsonObject
																.optString("ey_order_id");
														String ring_sku = data_jsonObject
																.optString("sku");
														String inter_amount = data_jsonObject.optString("amount");
														if(ZalbeZoUtil.isNullOrEmpty(inter_amount)){
															inter_amount = GooglePay.this.amount;
														}
														if(ZalbeZoUtil.isNullOrEmpty(ring_sku)){
															ring_sku = GooglePay.this.sku;
														}
														// split drops trailing empty strings, so an empty
														// ctext would leave the payload with 11 fields and
														// fail the length check in submitOrder. The
														// placeholder keeps a twelfth field; note that this
														// also overwrites the ctext field.
														if(ZalbeZoUtil.isNullOrEmpty(ctext)){
															ctext = "ctext";
														}
														// The field order is fixed and read back by index in
														// submitOrder and handleServerResponse. For example,
														// g$c1$s1$r1$u1$4.99$p1$o1$sku1$USD$E9$ctext splits
														// into 12 parts, with index 3 the roleId and index 5
														// the amount.
														String developerPayload = gameId
																+ "$" + coinId
																+ "$"
																+ serverId
																+ "$"
																+ roleId
																+ "$"
																+ sdkUid
																+ "$"
																+ inter_amount
																+ "$"
																+ productId
																+ "$"
																+ coOrderId
																+ "$"
																+ ring_sku
																+ "$"
																+ currencyCode
																+ "$"
																+ ey_order_id
																+ "$"
																+ ctext;
														try {
															// The result comes back through
															// handleActivityResult, which hands it to
															// purchaseListener.
															iabHelper.launchPurchaseFlow(
																	activity,
																	ring_sku,10001, purchaseListener,
																	developerPayload);
														} catch (IabHelper.IabException e) {
															e.printStackTrace();
														}
													} else {
														notifyFailure();
														Toast.makeText(
																activity,
																message,
																Toast.LENGTH_SHORT).show();
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailure() {
												notifyFailure();
											}
										});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void queryFaile() {
						notifyFailure();
						LogUtil.i("queryFaile");
						Toast.makeText(activity, "net error 1002", Toast.LENGTH_SHORT).show();

					}
				});
				LogUtil.d("Initial inventory query finished; enabling main UI.");
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
		// Called by the helper after the Play purchase screen closes.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.d("Purchase finished: " + result + ", purchase: "
					+ purchase);
			// if we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;
			if (result.isFailure()) {
				notifyFailure();
				return;
			}
			// A purchase with no payload cannot be split by submitOrder, so it stops here.
			if (!isPurchaseValid(purchase)) {
				showError("Error purchasing. Authenticity verification failed.");
				return;
			}
			LogUtil.d("Purchase successful.");
			handlePurchase(purchase);
		}
	};

	/**
	 * Both a freshly bought item and an unconsumed one found in inventory pass through here to
	 * submitOrder.
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase == null) {
			notifyFailure();
			LogUtil.i("purchase null ");
		} else {
			submitOrder(purchase);
		}
	}

	/** 释放引用的对象 */
	public void release(){
		// active is public, so callers can read whether release has run.
		active = 0;
		if(iabHelper !=null){
			iabHelper=null;
		}
	}

	// Verifies the developer payload of a purchase.
	boolean isPurchaseValid(Purchase purchase) {
		// Only null is rejected. Any other string, including one with fewer than 12 fields, passes
		// here and is checked later in submitOrder.
		String payload = purchase.getPayload();
		if (payload == null) {
			return false;
		}
		return true;
	}

	/** 消耗完成后的回调 */
	IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
		// Consumption is the last step. Its success is what reports onSuccess, so a
		// server-accepted purchase counts as successful only after Play has consumed it.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.d("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			if (iabHelper == null)
				return;
			if (result.isSuccess()) {

				LogUtil.d("Consumption successful. Provisioning.");
				notifySuccess();
			} else {
				notifyFailure();
				LogUtil.d("Consumption faile ");
			}
		}
	};

	/**
	 * Blocking query of the billing service for SKU details, passing version 3 and the "inapp"
	 * type. Neither listener method runs when the helper or its service is null, or when a
	 * RemoteException occurs.
	 */
	public void queryPrices(ArrayList<String> itemIds,
			OnQueryPricesListener listener) {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", itemIds);
		if (iabHelper != null) {
			billingService = iabHelper.getBillingService();
			if (billingService != null) {
				try {
					Bundle skuDetails = billingService.getSkuDetails(
							3,
							context.getPackageName(),
							"inapp",
							querySkus);
					if (skuDetails.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> responseList = skuDetails
								.getStringArrayList("DETAILS_LIST");
						// Each DETAILS_LIST entry is a JSON string, which inventoryListener parses
						// for price_currency_code.
						listener.querySuccess(responseList);
					} else {
						LogUtil.d("reNum========" + requestNum);
						listener.queryFaile();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Must be forwarded from the host Activity's onActivityResult; the purchase flow started in
	 * inventoryListener completes only through this call.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (iabHelper != null
				&& iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			LogUtil.d("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Scans every installed package for the Play Store package name.
	 */
	private boolean isGooglePlayInstalled() {
		for (PackageInfo packageInfo : getInstalledPackages(context)) {
			if (GOOGLE_PLAY.equals(packageInfo.packageName)) {
				return true;
			}
		}

		return false;
	}

	private final String GOOGLE_PLAY = "com.android.vending";

	/**
	 * Copies the list returned by the PackageManager into a new ArrayList; flag 0 asks for no
	 * extra package details.
	 */
	public static List<PackageInfo> getInstalledPackages(Context context) {
		ArrayList<PackageInfo> appList = new ArrayList<PackageInfo>();
		List<PackageInfo> pakageInfos = context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < pakageInfos.size(); i++) {
			appList.add(pakageInfos.get(i));
		}
		return appList;
	}
	
	/**
	 * Posts a completed purchase to the server. The payload must split into at least 12
	 * '$'-separated fields; otherwise only a toast is shown. Those fields, plus the Play
	 * signature, original JSON and token, are joined by ZalbeZoUtil.spliceParam and sent as the
	 * single order_info parameter.
	 */
	private void submitOrder(final Purchase purchase) {
		String payLoad = purchase.getPayload();
		final String[] payData = payLoad.split("\\$");
		if (payData.length < 12) {
			Toast.makeText(context, "paydata length error " + payData.length,
					Toast.LENGTH_SHORT).show();
			return;
		}
		LogUtil.d("payData.length" + payData.length);
		final String gameid = payData[0];
		final String coinId = payData[1];
		final String server_id = payData[2];
		// By the payload order, index 3 is the roleId and index 4 the sdkUid, so Uid carries
		// roleId and Lnid carries sdkUid.
		final String uid = payData[3];
		final String lnid = payData[4];
		final String payAmout = payData[5];
		final String product = payData[6];
		final String coorderid = payData[7];
		final String paySku = payData[8];
		final String currencyPayCode = payData[9];
		final String ey_order_id = payData[10];
		final String ctext = payData[11];
		LogUtil.d("payAmout" + payAmout);
		LogUtil.d("payload" + payLoad);
		LogUtil.d("purchase ==================sku:" + purchase.getSku());
		LogUtil.d("CurrencyCode=============+" + currencyPayCode);
		final String android_device_id = "" + PrefsUtil.get(context,
				"android_device_id", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("Success", "1");
		params.put("Mode", "1");
		params.put("Coin", coinId);
		params.put("Product", product);
		params.put("Uid", uid);
		params.put("Amount", payAmout);
		params.put("Coorderid", coorderid);
		// 支付渠道的商品id
		params.put("Sku", purchase.getSku());
		params.put("Lnid", lnid);
		params.put("Client_id", gameid);
		params.put("Isfix", "0");
		params.put("Gorid", purchase.getOrderId());
		// 服务器id
		params.put("ServerId", server_id);
		// ctext
		params.put("Ctext", ctext);
		params.put("hdid", android_device_id);
		// tax and pay_account_region both hold the value mapped from the payload's currency code.
		params.put("tax", ZalbeZoUtil.getCurrencyCode(currencyPayCode));
		params.put("CurrencyPayCode", currencyPayCode);
		params.put("signture", purchase.getSignature());
		params.put("OriginalJson", purchase.getOriginalJson());
		// 从原始订单中获取PackageName
		params.put("package_name", purchase.getPackageName());
		params.put("receipt_token", purchase.getToken());
		params.put("pay_account_region",
				ZalbeZoUtil.getCurrencyCode(currencyPayCode));
		params.put("ey_order_id", ey_order_id);
		String submitString = ZalbeZoUtil.spliceParam(params);
		Map<String, String> paramsnew = new HashMap<String, String>();
		paramsnew.put("order_info", submitString);
		HttpUtil.request(SdkConfig.getInstance(context).getBaseUrl()
				+ SdkConfig.getInstance(context).payPath, paramsnew,
				new HttpCallback() {
					@Override
					public void onError(Call call, Exception e, int code) {
						// On a network error the purchase stays unconsumed, so the next startPay
						// for the same sku finds it in inventory and resubmits it.
						notifyFailure();
						LogUtil.d("SECOND_REQUEST Call" + call + "Exception "
								+ e.toString() + "code " + code);
						LogUtil.d("支付成功，提交服务器失败,尝试重新请求");

						Toast.makeText(
								context,
								MResource.getIdByName(context, "string",
										"network_error_request_again"), Toast.LENGTH_LONG)
								.show();

					}

					@Override
					public void onResponse(String response, int code) {
						handleServerResponse(response, purchase);

					}
				});

	}

	/**
	 * Decides whether to consume. Status "1" shows success, records the purchase with
	 * TrackerManager and consumes it. Codes 409 and 466 report failure but still consume. Any
	 * other code leaves the purchase owned for a later resubmission.
	 */
	private void handleServerResponse(String response,
			final Purchase purchase) {

		if (null != response && !"".equals(response.trim())) {
			LogUtil.d("服务器返回数据 : " + response);
			try {
				JSONObject json = new JSONObject(response);
				String status = json.optString("status");
				String msg = json.optString("message");
				String codestr = json.optString("code");
				if (status.equals("1")) {
					Toast.makeText(
							context,
							MResource.getIdByName(context, "string",
									"successful_recharge"), Toast.LENGTH_SHORT)
							.show();

					// Re-splits the payload because only the Purchase is passed in. For the
					// example payload, the tracker id becomes r1_s1_u1 with amount 4.99.
					final String[] payData = purchase.getPayload().split(
							"\\$");
					if (payData.length < 12) {
						Toast.makeText(context,
								"paydata length error " + payData.length, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					final String server_id = payData[2];
					final String uid = payData[3];
					final String lnid = payData[4];
					final String payAmout = payData[5];
					TrackerManager.getInstance().trackPurchase(
							context,
							uid + "_" + server_id + "_" + lnid,
                            payAmout, "googlePay");
					LogUtil.v("请求成功    mHelper是否为空: " + (iabHelper == null));
					try {
						iabHelper.consumeAsync(purchase, consumeListener);
					} catch (IabHelper.IabException e) {
						showError("Error consuming gas. Another async operation in progress.");
					}
				} else {
					// notifyFailure runs before the consume here, so for 409 and 466 the consume
					// listener later fires a second listener call plus another onFinish.
					notifyFailure();
					Toast.makeText(context, codestr + ":" + msg, Toast.LENGTH_SHORT).show();
					if (codestr.equals("409")) {
						LogUtil.i("服务端已加过元宝");
						try {
							iabHelper.consumeAsync(purchase, consumeListener);
						} catch (IabHelper.IabException e) {
							showError("Error consuming gas. Another async operation in progress.");
						}
					} else if (codestr.equals("466")) {
						LogUtil.i("黑名单支付失败");
						try {
							iabHelper.consumeAsync(purchase, consumeListener);
						} catch (IabHelper.IabException e) {
							showError("Error consuming gas. Another async operation in progress.");
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			// A null or blank body counts as failure.
			Toast.makeText(
					context,
					MResource.getIdByName(context, "string",
							"request_order_error"), Toast.LENGTH_LONG).show();
			notifyFailure();
		}
	}

	/**
	 * Fires the listener, then the FinishCallback; both are optional.
	 */
	private void notifySuccess() {
		if (payListener != null) {
			payListener.onSuccess();
		}
		if (finishCallback != null) {
			finishCallback.onFinish();
		}
	}

	/**
	 * Same order as notifySuccess, calling onFaile instead.
	 */
	private void notifyFailure() {
		if (payListener != null) {
			payListener.onFaile();
		}
		if (finishCallback != null) {
			finishCallback.onFinish();
		}
	}

}
