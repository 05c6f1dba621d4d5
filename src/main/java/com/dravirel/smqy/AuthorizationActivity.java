/*
 * Gates app start on a permission request. When the SDK's permission setup reports success, it
 * opens UnityPlayerActivity and finishes itself, which removes it from the back stack. On failure
 * nothing happens, so the activity stays open.
 */
package com.dravirel.smqy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalbezo.gp.EyouPermission;
import com.zalbezo.gp.listener.OnPermissionListener;

public class AuthorizationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 EyouPermission.init(this,new OnPermissionListener() {
			 	
		    	@Override
				public void onSuccess() {
		    		Log.i("SDKDelegate", "permision got...");
		    		StartMainActivity();
				}
		    	@Override
				public void onFail() {
				}
		    });
     
 	}
	
	private void StartMainActivity()
	{
		Intent intent = new Intent(AuthorizationActivity.this,UnityPlayerActivity.class);
		 startActivity(intent);
		 finish();
	}
	    
}
