/*
 * Installs an SDKDelegate before EngineActivity's onCreate runs, then calls its Init with this
 * activity.
 */
package com.dravirel.smqy;

import Common.EngineActivity;

import android.os.Bundle;

public class UnityPlayerActivity extends EngineActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSdkDelegate = new SDKDelegate();
		super.onCreate(savedInstanceState);
		mSdkDelegate.Init(this);
	}
}
