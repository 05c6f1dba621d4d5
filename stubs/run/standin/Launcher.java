package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.dravirel.smqy.AuthorizationActivity;
import com.dravirel.smqy.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.zalbezo.gp.core.SdkConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher of a run, under Robolectric in place of a device. Android's and the user's part: it
 * starts the SDK server stand-in, sets the battery, marks Play installed with its billing stand-in, grants the
 * permissions, launches AuthorizationActivity and follows it to UnityPlayerActivity. Then the game's
 * part: each line "METHOD JSON" of the calls file (-Dcalls, default examples/calls.txt) goes to that
 * public method of the activity; it prints each return value, message to the game and intent started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static final SdkServer server = new SdkServer();
	private static boolean serverUp;

	/** The device before the app starts: SDK server up, battery at 80%, Play installed with billing as given. */
	public static void install(PlayBilling billing) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (!serverUp) {
			server.start(Uri.parse(SdkConfig.getInstance(app).getBaseUrl()).getPort());
			serverUp = true;
		}
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(play);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
	}

	/** The user grants every permission the app asks for. */
	public static void grant() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** Launches the app as Android does and follows it to the game screen. */
	public static UnityPlayerActivity start(PlayBilling billing) throws Exception {
		install(billing);
		grant();
		UnityPlayer.sent.clear();
		AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class,
				shadowOf(auth).getNextStartedActivity()).setup().get();
		await(null, 10);
		return game;
	}

	/** Runs the main thread's work, rounds times at most, until done (null: all rounds). */
	public static boolean await(Callable<Boolean> done, int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done != null && done.call()) {
				return true;
			}
			Thread.sleep(30);
		}
		return false;
	}

	@Test
	public void run() throws Exception {
		UnityPlayerActivity game = start(new PlayBilling());
		BufferedReader calls = new BufferedReader(new FileReader(System.getProperty("calls", "examples/calls.txt")));
		for (String line; (line = calls.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] call = line.trim().split(" ", 2);
			Method method = call.length == 1 ? game.getClass().getMethod(call[0])
					: game.getClass().getMethod(call[0], String.class);
			Object result = call.length == 1 ? method.invoke(game) : method.invoke(game, call[1]);
			if (method.getReturnType() != void.class) {
				System.out.println("returns " + result);
			}
			await(null, 20);
			for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null;) {
				System.out.println("startActivity " + started.getAction() + " " + started.getDataString());
			}
		}
		calls.close();
	}
}
