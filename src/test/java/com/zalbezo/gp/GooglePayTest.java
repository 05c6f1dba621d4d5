/*
 * Robolectric tests of the Google Play payment flow. pay sends PayRequest through the game bridge,
 * the app creates an order on SdkServer, and PlayBilling cancels the buy, so the listener hears
 * failed. Purchases are then fed in by hand, as owned items or straight to purchaseListener, to
 * check signatures, crediting and consumption.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dravirel.smqy.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.zalbezo.gp.google.IabResult;
import com.zalbezo.gp.google.Purchase;
import com.zalbezo.gp.listener.OnGooglePayListener;
import com.zalbezo.gp.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Launcher;
import standin.PlayBilling;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	private final SdkServer server = Launcher.server;
	private final List<String> results = new ArrayList<String>();
	private final List<String> consumed = new ArrayList<String>();
	private String owned;
	private UnityPlayerActivity game;
	private String uid;

	@Before
	public void start() throws Exception {
		// Lets a test add one owned purchase with a fixed signature, and records every token the
		// app asks to consume.
		game = Launcher.start(new PlayBilling() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
				if (owned != null) {
					answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned);
					answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("bm90IHNpZ25lZA==");
				}
				return answer;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				consumed.add(purchaseToken);
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		});
		game.GameCallInto("{\"module\":\"SDKPlatform\",\"func\":\"LoginRequest\"}");
		assertTrue(Launcher.await(() -> UnityPlayer.sent.size() > 0, 100));
		// Dropping every non-digit from the login message leaves the uid used in payloads.
		uid = UnityPlayer.sent.get(0).replaceAll("\\D", "");
		EyouSDK.getInstance().googlePay.setPayListener(new OnGooglePayListener() {
			@Override
			public void onSuccess() {
				results.add("paid");
			}

			@Override
			public void onFaile() {
				results.add("failed");
			}
		});
	}

	private String pay(String sku, String role) throws Exception {
		// Returns the key of the order this call added, taken by position in server.orders, or
		// null when none was made, after waiting up to 100 rounds for a listener result.
		int orders = server.orders.size();
		game.GameCallInto("{\"module\":\"SDKPlatform\",\"func\":\"PayRequest\",\"product_name\":\"gems\",\"real_server\":\"S1\",\"role_id\":\""
				+ role + "\",\"order_num\":\"A1\",\"pay_money\":\" 0.99 \",\"appstore_product_id\":\"" + sku + "\"}");
		Launcher.await(() -> results.size() > 0, 100);
		return server.orders.size() > orders ? new ArrayList<String>(server.orders.keySet()).get(orders) : null;
	}

	private String purchase(String orderId) throws Exception {
		// Builds Play purchase JSON whose developerPayload joins with $ the fields pay sent, the
		// uid, USD and the order id, with token-orderId as its token.
		return new JSONObject().put("orderId", "GPA.1").put("packageName", "com.dralelin").put("productId", "gems_60")
				.put("purchaseToken", "token-" + orderId).put("developerPayload", "1001$1$S1$R7$" + uid
						+ "$0.99$gems$A1$gems_60$USD$" + orderId + "$A1-lz_eyou_hero_en").toString();
	}

	@Test
	public void unpaidPurchaseFailsAfterTheOrderIsCreated() throws Exception {
		Map<String, String> order = server.orders.get(pay("gems_60", "R7"));
		assertEquals("[failed]", results.toString());
		// pay_money is sent as " 0.99 " yet the order holds 0.99.
		assertEquals("gems_60 0.99 A1 R7 " + uid + " A1-lz_eyou_hero_en", order.get("sku") + " " + order.get("amount") + " "
				+ order.get("coorderid") + " " + order.get("role_id") + " " + order.get("uid") + " " + order.get("ctext"));
		// The currency code comes from SKU details, which PlayBilling gives in the device locale's
		// currency, USD by default, so IsTWArea answers 0.
		assertEquals("USD", PrefsUtil.get(game, "currency_code", ""));
		assertEquals(0, game.CallIntFunc("{\"module\":\"SDKPlatform\",\"func\":\"IsTWArea\"}"));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void pricesInTaiwanDollarsMakeItTheTWArea() throws Exception {
		// With the zh-rTW locale SKU details come in TWD, which makes IsTWArea answer 1.
		pay("gems_60", "R7");
		assertEquals(1, game.CallIntFunc("{\"module\":\"SDKPlatform\",\"func\":\"IsTWArea\"}"));
	}

	@Test
	public void payStopsBeforeBillingWithoutSkuOrRole() throws Exception {
		int orders = server.orders.size();
		// A sku of "0" or empty, or an empty role, makes no order and reaches no listener.
		pay("0", "R7");
		pay("", "R7");
		pay("gems_60", "");
		assertEquals(orders, server.orders.size());
		assertEquals("[]", results.toString());
	}

	@Test
	public void ownedPurchaseWhoseSignatureFailsIsNotSubmitted() throws Exception {
		// An earlier order becomes an owned purchase whose signature fails; the next pay still
		// makes an order, but nothing is credited or consumed.
		owned = purchase(pay("gems_60", "R7"));
		int credited = server.credited.size();
		results.clear();
		assertTrue(pay("gems_60", "R7") != null);
		assertEquals(credited, server.credited.size());
		assertEquals("[]", consumed.toString());
	}

	@Test
	public void verifiedPurchaseIsSubmittedThenConsumedAndCreditedOnce() throws Exception {
		String orderId = pay("gems_60", "R7");
		Purchase purchase = new Purchase(purchase(orderId), "c2lnbmF0dXJl");
		int credited = server.credited.size();
		GooglePay googlePay = EyouSDK.getInstance().googlePay;
		// Calls the app's purchase listener directly, as Play would on a finished buy; result 0 is
		// success.
		googlePay.purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		assertTrue(Launcher.await(() -> consumed.size() == 1, 100));
		Map<String, String> info = server.credited.get(credited);
		// The credited record holds the order id, R7 under Uid, the uid under Lnid, the SKU,
		// Play's order id, USD, region US and the signature.
		assertEquals(orderId + " R7 " + uid + " gems_60 GPA.1 USD US c2lnbmF0dXJl", info.get("ey_order_id") + " "
				+ info.get("Uid") + " " + info.get("Lnid") + " " + info.get("Sku") + " " + info.get("Gorid") + " "
				+ info.get("CurrencyPayCode") + " " + info.get("pay_account_region") + " " + info.get("signture"));
		assertEquals("token-" + orderId, consumed.get(0));

		// The same purchase delivered again is consumed a second time but credited only once.
		googlePay.purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		assertTrue(Launcher.await(() -> consumed.size() == 2, 100));
		assertEquals(credited + 1, server.credited.size());
	}
}
