package com.iflytek.cloud;

import android.content.Context;

/** Stand-in for the speech SDK's login to its cloud: there is no cloud to reach. */
public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
