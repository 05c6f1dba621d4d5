package com.zalbezo.gp.utils;

import android.content.Context;

public class MResource {
	/** The id of resource name of type className ("string", "drawable"...), 0 when there is none. */
	public static int getIdByName(Context context, String className, String name) {
		// getIdentifier looks up by name at runtime, so resource shrinking must keep resources
		// used only this way.
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
