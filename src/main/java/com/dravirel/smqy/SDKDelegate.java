/*
 * Bridges game engine commands to a third-party SDK. The engine calls callMethodCallback with a
 * command name and JSON text, and most commands are posted to the UI thread through mActivity.
 * Results go back through EngineCallback.Do under "SDKPlatform" and the command name. Init must
 * run first because it sets mActivity, which every path uses. Login stores the SDK user id, and
 * the type "102" SubmitExtendData event stores server and role ids plus feature flags; later gift,
 * extra-pay, support and pay commands and the CallIntFunc queries read this shared state, so they
 * see empty strings or false until those steps have run.
 */
package com.dravirel.smqy;

import Common.EngineActivity;
import Common.EngineCallback;
import Common.PlatformBase;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.OnPermissionListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.ui.SplashView;
import com.zalbezo.gp.utils.LogUtil;

import java.io.File;

import org.json.JSONObject;

public class SDKDelegate extends PlatformBase 
{
	private static final String TAG = "SDKDelegate";
	private int mFBCount=0;
	/**
	 * SDK user id from the last successful login. It is empty until then and is sent with the
	 * gift, extra-pay, support and payment calls.
	 */
	private String sdkUid = "";
	
	/**
	 * Filled from the SDK's answer to the type 102 role event and read back through CallIntFunc;
	 * all stay false until that answer arrives.
	 */
	private boolean app_isFBshow = false;//脸书
	private boolean app_isFbEffectShow = false;//脸书操作
	private boolean app_isMorePayShow = false;//第三方支付
	private boolean app_isEvalShow = false;//好评评论
	
	/**
	 * Saved by the type 102 event; the gift, extra-pay and support commands reuse them instead of
	 * reading ids from their own parameters.
	 */
	private String eyou_server_id = "";
	private String eyou_role_id = "";
	

	@Override
	public void Init(final EngineActivity activity) 
	{
		Log.i(TAG,"SDKDelegate Init");
		// Set before the SDKInit dispatch below, because that path and every other command go
		// through mActivity.
		mActivity = activity;
		// Reuses the dispatcher so SDK start-up is posted to the UI thread like the other
		// commands.
		callMethodCallback("SDKInit", "");
    }
	
	/**
	 * Dispatches on the exact command name, and an unknown name does nothing. A null name throws,
	 * and the outer catch swallows that silently. Work is posted to the UI thread, so this returns
	 * before the SDK call runs; exceptions inside a posted Runnable are caught there, not by the
	 * outer catch.
	 */
	@Override
    public void callMethodCallback(String method_name, String method_param) 
	{
		try
		{
			if(method_name.equals("SDKInit"))
			{
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							Log.i(TAG,"SDKInit Start!");
							// Shown before sdkInitialize, so the splash is already up even if
							// initialisation throws into the catch below.
							SplashView.show(mActivity);
							EyouSDK.sdkInitialize(mActivity);//SDK初始化
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			else if(method_name.equals("LoginRequest"))
			{
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.i(TAG,"LoginRequest Start!");
						// A failed login sends nothing back to the engine; only success produces a
						// LoginRequest reply.
						EyouSDK.getInstance().login(mActivity,new OnLoginListener() {

							@Override
							public void onLoginSuccessful(String sdkuid) {
								// Stored before the reply is built, so later commands have this id
								// even if the JSON put fails.
								sdkUid = sdkuid;
								JSONObject jsonObj = new JSONObject();
					            try 
					            {
					            	Log.i(TAG,"Uid=" + sdkuid);
					            	jsonObj.put("uid", sdkUid);
					            } catch (Exception e) { 
					            	e.printStackTrace();
					            }
					            // Sends {"uid": id}; if the put failed, the engine still receives
					            // "{}".
					            EngineCallback.Do("SDKPlatform", "LoginRequest", jsonObj.toString());
							}

							@Override
							public void onLoginFailed(String reason) {
							}
				        });
					}
				});
			}
			else if(method_name.equals("SubmitExtendData"))
			{
				// Captured in a final local so the posted Runnable can use it.
				final String param_data = method_param;//获取参数
				mActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						try
						{
							JSONObject jsonObj = new JSONObject(param_data);
							String type = jsonObj.getString("type");
							// Only type "102" is handled, and other types are parsed and ignored.
							// A missing "type", "role_id" or "real_server" key throws
							// JSONException into the catch before anything is stored.
							if(type.equals("102"))
							{
								String roleID = jsonObj.getString("role_id");
								String serverID = jsonObj.getString("real_server");
								
								// Saved before the SDK call, so later commands reuse these ids
								// even if the callback never fires.
								eyou_server_id = serverID;
								eyou_role_id = roleID;
								
								EyouSDK.getInstance().initEyouServiceInfo(mActivity, serverID, roleID, sdkUid, new OnActiveListener() {
									
									@Override
									public void onSuccess(boolean isFbShow, boolean isMorePayShow,
											boolean isFbEffectShow, boolean isEvalShow) {
										
										LogUtil.d("isFBshow :" + isFbShow + "＋ isMorePayShow :"+
                                                isMorePayShow + " isFbEffectShow :" + isFbEffectShow + 
                                                " isEvalShow :" + isEvalShow);
										
										// These answers drive the SupportOtherPay and IsShowFB
										// results in CallIntFunc.
										app_isFBshow = isFbShow;
										app_isFbEffectShow = isFbEffectShow;
										app_isMorePayShow = isMorePayShow;
										app_isEvalShow = isEvalShow;
									}
								});
							}
						}
						catch (Exception e)
				    	{
				    		e.printStackTrace();
				    	}
					}
				});
			}
			else if(method_name.equals("FacebookAction"))
			{
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							// Uses ids saved by login and the type 102 event; before those have
							// run, empty strings are passed.
							EyouSDK.getInstance().startForGift(mActivity, eyou_server_id, eyou_role_id, sdkUid,"");
							
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else if(method_name.equals("OtherPayRequest"))
			{
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							// The channel constant is passed as the last argument.
							EyouSDK.getInstance().morePay(mActivity, eyou_server_id, eyou_role_id, sdkUid, SyConfig.channel);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else if(method_name.equals("OpenGooglePay"))
			{
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							// Passes this app's own package name as the store target.
							EyouSDK.getInstance().goGooglePlay(mActivity, mActivity.getPackageName());
							
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else if(method_name.equals("CallEyouGM"))
			{
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
							// Unlike the other SDK calls here, this one takes no activity, only
							// the saved ids.
							EyouSDK.getInstance().openCustomerService(eyou_server_id,eyou_role_id,sdkUid);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else if(method_name.equals("RoleTimeNotify"))
			{
			
			}
			else if(method_name.equals("PayRequest"))
			{
				Log.i(TAG,"PayRequest Start!");
				final String param_data = method_param;
				mActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
						try
						{
							JSONObject jsonObj = new JSONObject(param_data);
							
							// All six keys must be present; a missing one throws JSONException,
							// and no payment starts.
							String product_name = jsonObj.getString("product_name");
							String real_server = jsonObj.getString("real_server");
							String role_id = jsonObj.getString("role_id");
							String order_num = jsonObj.getString("order_num");
							// Joins the order number and channel with a hyphen. For example, order
							// "1001" with channel "c" gives "1001-c".
							String ctext = order_num + "-" + SyConfig.channel;
							// The amount and store product id are trimmed of surrounding
							// whitespace; the other fields are passed as read.
							String pay_money = jsonObj.getString("pay_money").trim();
							String appstore_product_id = jsonObj.getString("appstore_product_id").trim();//google id
							
							PayParam payParam = new PayParam();
							payParam.serverId = real_server;
							payParam.roleid = role_id;
							// The user id comes from the stored login, not from the request, so
							// paying before login sends an empty id.
							payParam.sdkuid = sdkUid;
							payParam.product = product_name;
							payParam.amount = pay_money;
							payParam.googleSku = appstore_product_id;
							payParam.cpOrderId = order_num;
							payParam.ctext = ctext;
							
							EyouSDK.getInstance().eyouPay(mActivity, payParam);
							
						}
						catch(Exception e)
				    	{
				    		e.printStackTrace();
				    	}
					}
				});
			}
			else if(method_name.equals("SDKExit"))
			{
				
			}
			else if(method_name.equals("LoginOut"))
			{
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							Log.i(TAG,"LoginOut Start!");
							// Logging out only turns off auto-login; the stored user, server and
							// role ids are kept.
							EyouSDK.getInstance().setAutoLoginStauts(mActivity, false);//设置自动登陆标识(false 不支持自动登陆)
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			else if(method_name.equals("StartRecord"))
			{
				
				Log.i(TAG, "StartRecord ...");
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Asks for the microphone permission. The engine receives {"show":"1"}
							// on grant or {"show":"0"} on denial.
							String[] audio_permission = new String[] {"android.permission.RECORD_AUDIO"};
							EyouSDK.getInstance().requestPermission(audio_permission, new OnPermissionListener() {
								
								@Override
								public void onSuccess() {
									record_permission_callback("1");
								}
								
								@Override
								public void onFail() {
									record_permission_callback("0");
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}catch(Exception e)
        {
          
        }
	}
	
	/**
	 * Wraps the permission outcome as {"show": value} and reports it to the engine under
	 * StartRecord.
	 */
	private void record_permission_callback(String value){
		JSONObject jsonObj = new JSONObject();
        try 
        {
        	jsonObj.put("show", value);
        } 
        catch (Exception e) 
        { 
        	e.printStackTrace();
        }
        
        EngineCallback.Do("SDKPlatform","StartRecord",jsonObj.toString());
	}
	/**
	 * Answers false for every command name.
	 */
	@Override
	public Boolean CallBoolFunc(String method_name, String method_param)
	{
		return false;
	}
	/**
	 * Synchronous queries that return 0 for unknown names. The flag-based answers reflect the last
	 * type 102 response, so they are 0 before it arrives.
	 */
	@Override
	public int CallIntFunc(String method_name, String method_param) 
	{
		int result = 0;
		if(method_name.equals("GetFacebookActionCount"))
		{
			return mFBCount;
		}
		else if(method_name.equals("IsTWArea"))
		{
			// Gives 1 when the SDK reports TWD currency for this activity, otherwise 0.
			boolean isTWD = EyouSDK.getInstance().isTWDCurrency(mActivity);
			
			if(isTWD){
				result = 1;
			}else{
				result = 0;
			}
		}
		else if(method_name.equals("SupportOtherPay"))
		{
			if(app_isMorePayShow)
			{
				result = 1;
			}
			else{
				result = 0;
			}
		}
		else if(method_name.equals("IsShowFB"))
		{
			// Returns one of three values: 0 when hidden, 1 when shown with its effect, 2 when
			// shown without it. For example, isFbShow true and isFbEffectShow false gives 2.
			if (app_isFBshow == true) 
			{
				if(app_isFbEffectShow == true)
				{
					result = 1;
				}
				else
				{
					result = 2;
				}
			}
			else
			{
				result = 0;
			}
		}else if(method_name.equals("StartRecord"))
		{
			// Always 1; the actual grant result arrives separately through the StartRecord
			// command's callback.
			result = 1;
		}
		return result;
	}
	/**
	 * Only OBBPath yields a path; other names, or a failed package lookup, return an empty string.
	 */
	@Override
	public String CallStringFunc(String method_name, String method_param)
	{
		try {
			if(method_name.equals("OBBPath"))
			{
				String pkName = mActivity.getPackageName();
				PackageInfo pack_info = mActivity.getPackageManager().getPackageInfo(pkName, 0);
				int versionCode = pack_info.versionCode;
				File sdcard = Environment.getExternalStorageDirectory();
				String main_obbfile_path = "";
				// try every version number from the current one down, return the newest existing main obb
				for(int index=versionCode;index>=0;index--)
				{
					// For version 12 and package p.q, this checks
					// sdcard/Android/obb/p.q/main.12.p.q.obb, then main.11, and so on down to
					// main.0.
					String main_filename = "main." + index + "." + pkName + ".obb";
					main_obbfile_path = sdcard.toString() + EXP_PATH + pkName + "/" + main_filename;
					Log.i(TAG,"file:" + main_obbfile_path);
					if(fileIsExists(main_obbfile_path))
					{
						return main_obbfile_path;
					}
				}
				// If no file exists, it still returns the current version's path, so the caller
				// always gets a path for OBBPath.
				return sdcard.toString() + EXP_PATH + pkName + "/main." + versionCode + "." + pkName + ".obb";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static final String EXP_PATH = "/Android/obb/";
	
	/**
	 * Returns true only when File.exists reports the path; any exception, such as a
	 * SecurityException, counts as absent.
	 */
	public boolean fileIsExists(String path){  
        try{  
                File f=new File(path);  
                if(!f.exists()){  
                        return false;  
                }  
                  
        }catch (Exception e) {  
        	return false;
        }  
          
        return true;  
	}  
	   
	@Override
	public void onResume() 
	{

	}

	@Override
	public void onStart() 
	{

	}

	@Override
	public void onRestart() 
	{

	}

	@Override
	public void onPause() 
	{

	}

	@Override
	public void onStop() 
	{

	}

	@Override
	public void onDestroy() 
	{
		// Releases the SDK first, then kills the current process, so no later lifecycle or engine
		// call runs after this Runnable.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					EyouSDK.getInstance().onDestroy();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) 
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "requestCode:"+requestCode);
		// Forwards every activity result to the SDK unfiltered.
		EyouSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{

	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		
	}
}
