/*
 * Hosts a Unity player view inside an Android activity and bridges the game to native services.
 * onCreate builds the player, starts crash reporting and initializes the speech SDK with an app
 * key read from manifest metadata. The later lifecycle, intent and result callbacks are relayed to
 * the platform delegate, with the player also paused, resumed and quit, while input events go to
 * the player. The game calls GameCallInto and the typed Call*Func methods with a JSON string whose
 * "module" and "func" fields choose the handler, and asynchronous results return to the game
 * through EngineCallback.
 */
package Common;

import Device.BatteryData;
import Device.SystemBright;

import IGIM.IMController;

import Lame.LameUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.iflytek.cloud.SpeechRecognizer;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class EngineActivity extends Activity {

	/**
	 * Latches on the first SubmitExtendData request so the crash-report user id is set at most
	 * once per activity instance.
	 */
	protected boolean set_report_user = false;
	
	protected UnityPlayer mUnityPlayer;
	/**
	 * Receives all "SDKPlatform" requests and the lifecycle events after onCreate; each override
	 * dereferences it unconditionally, so it must be non-null before onStart runs.
	 */
	protected PlatformBase mSdkDelegate;

	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mUnityPlayer = new UnityPlayer(this);
		
		setContentView(mUnityPlayer);
		// Focus goes to the player view so key events reach it first.
		mUnityPlayer.requestFocus();
		Context context = getApplicationContext();
        CrashReport.initCrashReport(context);
        
        try
        {
            // A package with no metadata leaves bundle null, and that exception, a missing key or
            // a failed SDK init is caught and logged, so the activity still starts, just without
            // speech input.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String keyString = bundle.getString("MSC_APPKEY");
         
    		IMController.InitSDK(context,keyString);
        }
        catch (Exception err)
        { 
        	Log.e("ChatSpeaker",err.toString());
        }

	}

	// Quit Unity
	@Override
	protected void onDestroy() {
		// The player is quit before the delegate is torn down, and super runs last.
		mUnityPlayer.quit();
		mSdkDelegate.onDestroy();
		super.onDestroy();
	}

	// Pause Unity
	@Override
	protected void onPause() {
		mSdkDelegate.onPause();
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override
	protected void onResume() {
		mSdkDelegate.onResume();
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onStart() {
		mSdkDelegate.onStart();
		super.onStart();
	}

	@Override
	protected void onRestart() {
		mSdkDelegate.onRestart();
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		mSdkDelegate.onStop();
		super.onStop();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		mSdkDelegate.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSdkDelegate.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Notify Unity and the SDK of the configuration change.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
		mSdkDelegate.onConfigurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		mSdkDelegate.onWindowFocusChanged(hasFocus);
	}

	// Force event injection of multiple-type key events by overriding dispatchKeyEvent().
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// All other actions take normal dispatch, which ends in onKeyDown or onKeyUp below when no
		// view consumes them.
		if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}



	/**
	 * Fire-and-forget entry for the game: unknown modules or funcs fall through silently, and any
	 * JSON or handler exception is logged and swallowed. Example:
	 * {"module":"SystemBright","func":"SetBright","bright":120} ends in
	 * SystemBright.SetBright(this, 120).
	 */
	public void GameCallInto(String in)
	{
		Log.i("GameCallInto", "GameCallInto:" + in);
		try {
			JSONObject m = new JSONObject(in);
			String module = m.getString("module");
			String method_name = m.getString("func");
			if(module.equals("SDKPlatform"))
			{
				// The delegate always gets the request first; the crash-report user is derived
				// afterwards, and only for SubmitExtendData.
				mSdkDelegate.callMethodCallback(method_name, in);
				if(method_name.equals("SubmitExtendData") && !set_report_user)
				{
					// The flag is set before the names are read, so if either field is missing the
					// exception is logged and the user id is not tried again.
					set_report_user = true;

					String server_name = m.getString("server_name");//服务器名称
					String role_name = m.getString("role_name");//角色

					// For example, server_name "S1" and role_name "Hero" give the user id
					// "S1,Hero".
					String info = server_name + "," + role_name;

					EngineCallback.SetCrashReportUser(info);
				}
			}
			else if(module.equals("PhonePhoto"))
			{
				// The base GameCallIntoCustom does nothing, so PhonePhoto requests have effect
				// only in a subclass that overrides it.
				GameCallIntoCustom(in);
			}
			else if(module.equals("SDKBudly"))
			{

			}
			else if(module.equals("SDKIFLYTEK"))
			{

			}
			else if(module.equals("BatteryModule"))
			{
				BatteryData.InitBatteryState(this);
			}
			else if(module.equals("ChatSpeaker"))
			{
				if(method_name.equals("StartRecord"))
				{
					IMController.StartRecord(m);
				}
				else if (method_name.equals("StopRecord"))
				{
					IMController.StopRecord();
				}
				else if (method_name.equals("CancelRecord"))
				{
					// Cancel goes straight to the shared recognizer, unlike the other ChatSpeaker
					// funcs, which go through IMController.
					SpeechRecognizer.getRecognizer().cancel();
				}
				else if (method_name.equals("SetLanguage"))
				{
					IMController.SetLanguage(m);
				}
				else if (method_name.equals("SetParamter"))
				{
					IMController.SetParamter(m);
				}
				else if (method_name.equals("Convert"))
				{
					String wavPath = m.getString("wavPath");
					String mp3Path = m.getString("mp3Path");
					// The finish line is logged only when convertmp3 returns without throwing.
					LameUtil.convertmp3(wavPath, mp3Path);
					Log.i("Lame", "Convert Finished!!!");
				}

			}
			else if(module.equals("SystemBright"))
			{
				if(method_name.equals("SetBright"))
				{
					int bright = m.getInt("bright");
					SystemBright.SetBright(this, bright);
				}

			}
		}catch(Exception e)
		{
			Log.e("GameCallInto", e.toString());
		}
	}
	
	public void GameCallIntoCustom(String in)
	{
		//Override
	}
	
	/**
	 * Returns 0 for an unknown module or func and for any exception, so a caller cannot tell a
	 * real 0 from a failure.
	 */
	public int CallIntFunc(String in)
	{
		try {
			JSONObject m = new JSONObject(in);
			String module = m.getString("module");
			String method_name = m.getString("func");
			if(module.equals("SDKPlatform"))
			{
				return mSdkDelegate.CallIntFunc(method_name, in);
			}
			else if(module.equals("SDKBudly"))
			{

			}
			else if(module.equals("SDKIFLYTEK"))
			{

			}
			else if(module.equals("SystemBright"))
			{
				if(method_name.equals("GetBright"))
				{
					return SystemBright.getSystemBrightness(this);
				}

			}
		}catch(Exception e)
		{

		}
		return 0;
	}
	
	/**
	 * Falls back to false for unknown modules, unmatched funcs and exceptions alike.
	 */
	public Boolean CallBoolFunc(String in)
	{
		try {
			JSONObject m = new JSONObject(in);
			String module = m.getString("module");
			String method_name = m.getString("func");
			if(module.equals("SDKPlatform"))
			{
				return mSdkDelegate.CallBoolFunc(method_name, in);
			}
			else if(module.equals("SDKBudly"))
			{

			}
			else if(module.equals("SDKIFLYTEK"))
			{

			}
		}catch(Exception e)
		{
			
		}
		return false;
	}

	/**
	 * Starts from an empty string, which is returned for unknown modules, unmatched funcs and
	 * swallowed exceptions such as a SecurityException when the phone-state permission is missing.
	 */
	public String CallStringFunc(String in)
	{
		String result = "";
		try {
			JSONObject m = new JSONObject(in);
			String module = m.getString("module");
			String method_name = m.getString("func");
			if(module.equals("SDKPlatform"))
			{
				result = mSdkDelegate.CallStringFunc(method_name, in);
			}
			else if(module.equals("SDKBudly"))
			{

			}
			else if(module.equals("SDKIFLYTEK"))
			{

			}
			else if(module.equals("SDKSystem"))
			{
				if(method_name.equals("GetIMEI"))
				{
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					return tm.getDeviceId();
				}

			}
		}catch(Exception e)
		{

		}
		return result;
	}

	/**
	 * Repeats the crash-report initialization that onCreate already performs, then logs it.
	 */
	public void InitBuglySDK()
	{
		Context context = getApplicationContext();
		CrashReport.initCrashReport(context);
		Log.i("BuglySDK","InitBuglySDK");
	}

}
