package Device;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/** Screen brightness on the 0-255 scale of the system setting. */
public class SystemBright {

	/** Sets the brightness of the activity's window; the system setting stays as it is. */
	public static void SetBright(final Activity activity, final int bright)
	{
		// Window attributes are changed on the UI thread, whatever thread calls this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// The window wants 0 to 1: 255 gives 1.0 and 128 about 0.5.
				lp.screenBrightness = bright / 255f;
				activity.getWindow().setAttributes(lp);
			}
		});
	}

	/** The system's SCREEN_BRIGHTNESS, or 255 when it is not set. */
	public static int getSystemBrightness(Activity activity)
	{
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}
}
