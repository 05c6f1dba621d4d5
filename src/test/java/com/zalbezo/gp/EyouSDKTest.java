/*
 * Robolectric tests of the SDKPlatform functions on the game activity, with the SdkServer run by
 * Launcher: login and logout, server flags after role data, pages under the server address, the
 * microphone reply and the OBB path. call sends every function with role R7 on server S1. login
 * waits for the first message to the game and takes it off UnityPlayer.sent.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.dravirel.smqy.AppTest;
import com.dravirel.smqy.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Launcher;
import standin.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class EyouSDKTest {
	private UnityPlayerActivity game;

	@Before
	public void start() throws Exception {
		game = Launcher.start(new PlayBilling());
	}

	private void call(String func) {
		game.GameCallInto("{\"module\":\"SDKPlatform\",\"func\":\"" + func
				+ "\",\"type\":\"102\",\"role_id\":\"R7\",\"real_server\":\"S1\",\"server_name\":\"S1\",\"role_name\":\"Hero\"}");
	}

	private int callInt(String func) {
		return game.CallIntFunc("{\"module\":\"SDKPlatform\",\"func\":\"" + func + "\"}");
	}

	private String login() throws Exception {
		call("LoginRequest");
		assertTrue(Launcher.await(() -> UnityPlayer.sent.size() > 0, 100));
		return UnityPlayer.sent.remove(0);
	}

	@Test
	public void loginSendsTheUidAndLoginOutMakesTheNextLoginAskTheServer() throws Exception {
		String first = login();
		// The uid must be all digits, placed inside data as an escaped JSON string.
		assertTrue(first.matches(".*\"func\":\"LoginRequest\",\"data\":\"\\{\\\\\"uid\\\\\":\\\\\"\\d+\\\\\"}\".*"));
		// With the server stopped, login still gives the same message, so it must come from what
		// the app kept; after LoginOut, a login sends nothing within 30 rounds.
		Launcher.server.stop();
		try {
			assertEquals(first, login());
			call("LoginOut");
			call("LoginRequest");
			Launcher.await(null, 30);
			assertEquals(0, UnityPlayer.sent.size());
		} finally {
			// Restarted in finally on the port the page URLs below expect.
			Launcher.server.start(8765);
		}
		assertEquals(first, login());
	}

	@Test
	public void roleDataGivesTheServerFlags() throws Exception {
		login();
		// Each case is {fb_effect_show and more_pay_show, fb_show, expected IsShowFB};
		// SupportOtherPay must equal the first value.
		int[][] cases = {{1, 1, 1}, {0, 1, 2}, {0, 0, 0}};
		for (int[] c : cases) {
			Launcher.server.flags.put("fb_show", c[1] + "");
			Launcher.server.flags.put("fb_effect_show", c[0] + "");
			Launcher.server.flags.put("more_pay_show", c[0] + "");
			call("SubmitExtendData");
			// The flags arrive after the submission, so IsShowFB is polled.
			assertTrue(Launcher.await(() -> callInt("IsShowFB") == c[2], 100));
			assertEquals(c[0], callInt("SupportOtherPay"));
		}
	}

	@Test
	public void pageActionsOpenTheirPages() throws Exception {
		// Dropping every non-digit from the login message leaves the uid.
		String uid = login().replaceAll("\\D", "");
		call("SubmitExtendData");
		// Each page path carries game_id, server S1, role R7 and the uid; only the pay page has a
		// nonempty extra.
		String[][] pages = {{"FacebookAction", "page/gift?game_id=1001&server_id=S1&role_id=R7&uid=" + uid + "&extra="},
				{"OtherPayRequest", "page/pay?game_id=1001&server_id=S1&role_id=R7&uid=" + uid + "&extra=lz_eyou_hero_en"},
				{"CallEyouGM", "page/service?game_id=1001&server_id=S1&role_id=R7&uid=" + uid + "&extra="}};
		for (String[] page : pages) {
			call(page[0]);
			Intent opened = shadowOf(game).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://127.0.0.1:8765/" + page[1], opened.getDataString());
		}
		call("OpenGooglePay");
		assertEquals("market://details?id=com.dralelin", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void startRecordAsksForTheMicrophone() {
		// With permission granted the game hears show 1; after a denial and a refusal on the
		// permission screen it hears show 0.
		call("StartRecord");
		assertTrue(UnityPlayer.sent.get(0).contains("{\\\"show\\\":\\\"1\\\"}"));
		shadowOf(game.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
		call("StartRecord");
		AppTest.refuse();
		assertTrue(UnityPlayer.sent.get(1).contains("{\\\"show\\\":\\\"0\\\"}"));
		assertEquals(1, callInt("StartRecord"));
	}

	@Test
	public void obbPathIsTheNewestExistingMainObbElseTheCurrentOne() throws Exception {
		String q = "{\"module\":\"SDKPlatform\",\"func\":\"OBBPath\"}";
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dralelin");
		// With no OBB file present, the path of main.1 is given; once files exist, the highest
		// existing number wins.
		assertEquals(new File(dir, "main.1.com.dralelin.obb").getPath(), game.CallStringFunc(q));
		dir.mkdirs();
		new File(dir, "main.0.com.dralelin.obb").createNewFile();
		assertEquals(new File(dir, "main.0.com.dralelin.obb").getPath(), game.CallStringFunc(q));
		new File(dir, "main.1.com.dralelin.obb").createNewFile();
		assertEquals(new File(dir, "main.1.com.dralelin.obb").getPath(), game.CallStringFunc(q));
	}
}
