/*
 * Keeps one battery receiver registered on the application context. Each battery broadcast becomes
 * a JSON object with the percent and the charging state, which goes to EngineCallback.Do for
 * BatteryModule.
 */
package Device;

import Common.EngineCallback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

/**
 * Sends the battery level in percent and whether it is charging to the game, at once and on each
 * change.
 */
public class BatteryData {
	private static BroadcastReceiver receiver;

	public static void InitBatteryState(Activity activity)
	{
		// A repeat call first unregisters the old receiver, so only one stays registered.
		if(receiver != null)
			activity.getApplicationContext().unregisterReceiver(receiver);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				JSONObject json = new JSONObject();
				try {
					// Integer division turns the level into a percent: level 45 of scale 50 gives
					// 45 * 100 / 50 = 90.
					json.put("level", level * 100 / scale);
					// A full battery also counts as charging.
					json.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
				} catch (Exception e) {
					e.printStackTrace();
				}
				EngineCallback.Do("BatteryModule", "BatteryChanged", json.toString());
			}
		};
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// at once.
		activity.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
