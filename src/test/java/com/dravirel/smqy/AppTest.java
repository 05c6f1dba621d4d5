/*
 * Robolectric tests of the launch path. AuthorizationActivity goes on to UnityPlayerActivity only
 * after permissions are granted. The game screen shows the Unity view under a splash that leaves
 * after a few seconds. refuse is public so other tests can answer no on the permission screen.
 */
package com.dravirel.smqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.yanzhenjie.permission.PermissionActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.Launcher;
import standin.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/** The user answers no to the permission screen that was started. */
	public static void refuse() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent asked = app.getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
		// Opens the permission screen that was asked for and answers RECORD_AUDIO with -1,
		// Android's denied result.
		Robolectric.buildActivity(PermissionActivity.class, asked).setup().get()
				.onRequestPermissionsResult(1, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {-1});
		app.getNextStartedActivity(); // the system's permission dialog
		// Runs one second of delayed main-thread work so the refusal is handled before the test
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void launchOpensTheGameOnlyWhenPermissionsAreGranted() throws Exception {
		Launcher.install(new PlayBilling());
		Activity refused = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		refuse();
		// After a refusal nothing more starts and AuthorizationActivity stays open.
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertFalse(refused.isFinishing());

		Launcher.grant();
		Activity granted = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		Intent next = shadowOf(granted).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(granted.isFinishing());
	}

	@Test
	public void gameScreenShowsUnityUnderTheSplashAndAnswersTheGame() throws Exception {
		UnityPlayerActivity game = Launcher.start(new PlayBilling());
		ViewGroup content = game.findViewById(android.R.id.content);
		// The Unity view is the first child of the content frame and the splash the second; after
		// 3 seconds of looper time only one child remains.
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		View splash = content.getChildAt(1);
		assertNotNull(splash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, content.getChildCount());

		game.GameCallInto("{\"module\":\"SDKPlatform\",\"func\":\"LoginRequest\"}");
		// Up to 100 rounds of looper work with 30 ms sleeps are allowed for the login answer to
		// reach the game.
		assertTrue(Launcher.await(() -> UnityPlayer.sent.toString().contains("uid"), 100));
	}
}
