/*
 * Wraps the billing service binder. startSetup binds it and must finish before any other call,
 * since each one uses service. Inventory queries, purchases and consumption share one busy flag:
 * begin refuses a second operation with IabException until end clears it. end runs on the main
 * thread after async work, on early failures, or when handleActivityResult takes the buy screen's
 * result. The activity must forward its results to handleActivityResult.
 */
package com.zalbezo.gp.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.zalbezo.gp.utils.LogUtil;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing, version 3, through Play's billing service. Only purchases whose
 * signature verifies with the public key are taken.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNAVAILABLE = -1009;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final String publicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	/**
	 * Holds the name of the running operation, or null when idle; only begin and end change it.
	 */
	private String asyncOperation;
	private int requestCode;
	/**
	 * Kept between launchPurchaseFlow and handleActivityResult; a null value means no purchase is
	 * waiting.
	 */
	private PurchaseFinishedListener purchaseListener;

	public interface SetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface InventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface ConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Thrown when an operation starts while another asynchronous one runs. */
	public static class IabException extends Exception {
		public IabException(String message) {
			super(message);
		}
	}

	public IabHelper(Context context, String publicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	/** Binds Play's billing service and checks that it supports in-app items. */
	public void startSetup(final SetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound = context.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// Version 3 must report OK for in-app items. Any other response still reaches
					// the listener, as a failed IabResult carrying that code.
					int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later calls fail: queries and consumes with
				// REMOTE_EXCEPTION, and the purchase flow with SEND_INTENT_FAILED.
				service = null;
			}
		}, Context.BIND_AUTO_CREATE);
		// When the bind is refused, the listener hears of it at once and onServiceConnected never
		// runs.
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public IInAppBillingService getBillingService() {
		return service;
	}

	/** The owned purchases, asked off the main thread and answered on it. */
	public void queryInventoryAsync(final InventoryFinishedListener listener) throws IabException {
		// begin runs on the caller's thread, so a busy helper throws before any thread starts.
		begin("queryInventory");
		final Inventory inventory = new Inventory();
		new Thread(new AsyncJob() {
			@Override
			IabResult work() throws Exception {
				Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
				int response = owned.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The data and signature lists are matched by index. A purchase that fails
					// verification is left out without error, and the result stays OK.
					for (int i = 0; i < data.size(); i++) {
						if (verify(data.get(i), signatures.get(i))) {
							inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						}
					}
				}
				return new IabResult(response, "Inventory refresh");
			}

			@Override
			void done(IabResult result) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		}).start();
	}

	/** Starts Play's buy screen for sku; the result comes through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedListener listener, String developerPayload) throws IabException {
		begin("launchPurchaseFlow");
		try {
			// developerPayload comes back inside the purchase JSON, where Purchase.getPayload
			// reads it.
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				end();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// The request code and listener are stored only once a buy intent exists.
			this.requestCode = requestCode;
			purchaseListener = listener;
			// The busy flag stays set until handleActivityResult sees this request code.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			end();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString()), null);
		}
	}

	/** Takes the buy screen's result; true when it was the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results arriving when no purchase is waiting, are
		// left to the caller. A second delivery is ignored because the listener is cleared below.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		// The listener is cleared and end runs before the callback, so the callback may start a
		// new operation such as consume.
		PurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		end();
		// A missing intent, or any result besides RESULT_OK, counts as the user cancelling.
		if (data == null || resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not completed"), null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
			} else if (!verify(json, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed"), new Purchase(json, signature));
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
						new Purchase(json, signature));
			}
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, e.toString()), null);
		}
		return true;
	}

	/** Consumes purchase off the main thread, so that it can be bought again; answered on the main thread. */
	public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) throws IabException {
		begin("consume");
		new Thread(new AsyncJob() {
			@Override
			IabResult work() throws Exception {
				int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
				return new IabResult(response, "Consume of " + purchase.getSku());
			}

			@Override
			void done(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		}).start();
	}

	/** Work off the main thread; then, on it, the operation ends and done gets the result. */
	private abstract class AsyncJob implements Runnable {
		abstract IabResult work() throws Exception;

		abstract void done(IabResult result);

		@Override
		public void run() {
			IabResult result;
			try {
				result = work();
			} catch (Exception e) {
				// Any exception from work, including one caused by a null service, becomes
				// REMOTE_EXCEPTION.
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
			}
			final IabResult answer = result;
			// end runs before done, so done may start the next operation, for example a consume
			// right after an inventory query.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					end();
					done(answer);
				}
			});
		}
	}

	/** Whether signature is the SHA1withRSA signature of data by the public key. */
	boolean verify(String data, String signature) {
		try {
			// The key is decoded and parsed on each call. A key or signature that fails to decode
			// or parse, or a null input, makes verify return false instead of throwing.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LogUtil.d("Purchase signature not verified: " + e);
			return false;
		}
	}

	/**
	 * synchronized because begin may run on any thread, while end runs on the main thread after
	 * async work.
	 */
	private synchronized void begin(String operation) throws IabException {
		if (asyncOperation != null) {
			throw new IabException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
	}

	private synchronized void end() {
		asyncOperation = null;
	}
}
