/*
 * Declares what a platform delegate must supply: Init binds it to the activity, and each Call
 * method takes a method name and a string parameter. The Call methods answer with nothing, a
 * Boolean, an int or a String, and the remaining methods share their names with the Activity
 * lifecycle callbacks.
 */
package Common;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The platform delegate of EngineActivity: SDKPlatform calls and the activity's lifecycle go to it.
 */
public abstract class PlatformBase {
	/**
	 * Left for subclasses to fill; nothing in this class assigns it.
	 */
	protected EngineActivity mActivity;

	public abstract void Init(EngineActivity activity);
	public abstract void callMethodCallback(String method_name, String method_param);
	public abstract Boolean CallBoolFunc(String method_name, String method_param);
	public abstract int CallIntFunc(String method_name, String method_param);
	public abstract String CallStringFunc(String method_name, String method_param);

	public abstract void onResume();
	public abstract void onStart();
	public abstract void onRestart();
	public abstract void onPause();
	public abstract void onStop();
	public abstract void onDestroy();
	public abstract void onNewIntent(Intent intent);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onConfigurationChanged(Configuration newConfig);
	public abstract void onWindowFocusChanged(boolean hasFocus);
}
