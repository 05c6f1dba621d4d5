/*
 * Puts a full-screen image, looked up by resource name, over the activity's content and removes it
 * after SHOW_MILLIS.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalbezo.gp.utils.MResource;

/** The splash over the game view while the SDK starts; removed after a short delay. */
public class SplashView {
	/**
	 * 2000 ms, counted from the call to show, not from when the image is drawn.
	 */
	private static final long SHOW_MILLIS = 2000;

	public static void show(Activity activity) {
		final ImageView splash = new ImageView(activity);
		// MResource gives 0 when the drawable is missing, which leaves the view without an image.
		splash.setImageResource(MResource.getIdByName(activity, "drawable", "zalbezo_splash"));
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		activity.addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		splash.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) splash.getParent()).removeView(splash);
			}
		}, SHOW_MILLIS);
	}
}
