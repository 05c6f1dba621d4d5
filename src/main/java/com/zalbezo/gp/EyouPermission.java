/*
 * Finds the permissions that the app's manifest requests and that belong to a runtime permission
 * group, then asks for all of them at once through AndPermission. The listener's onSuccess runs
 * from the granted action and onFail from the denied action.
 */
package com.zalbezo.gp;

import android.content.Context;
import android.content.pm.PackageManager;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.zalbezo.gp.listener.OnPermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EyouPermission {

	/**
	 * Only members of these groups count as dangerous, so a manifest permission outside them is
	 * never asked for.
	 */
	private static final String[][] DANGEROUS_GROUPS = {Permission.Group.CALENDAR, Permission.Group.CAMERA,
			Permission.Group.CONTACTS, Permission.Group.LOCATION, Permission.Group.MICROPHONE, Permission.Group.PHONE,
			Permission.Group.SENSORS, Permission.Group.SMS, Permission.Group.STORAGE};

	/** Asks for the dangerous permissions that the manifest requests. */
	public static void init(Context context, OnPermissionListener listener) {
		List<String> requested = new ArrayList<String>();
		try {
			requested.addAll(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, requested stays empty and nothing matches below.
			e.printStackTrace();
		}
		List<String> dangerous = new ArrayList<String>();
		// The result follows the order of the groups, not the order of the manifest.
		for (String[] group : DANGEROUS_GROUPS) {
			for (String permission : group) {
				if (requested.contains(permission)) {
					dangerous.add(permission);
				}
			}
		}
		request(context, dangerous.toArray(new String[0]), listener);
	}

	/**
	 * Package-private so that EyouSDK.requestPermission can ask for any list. PermissionRationale
	 * is set as the rationale, and the granted and denied lists themselves are not passed on.
	 */
	static void request(Context context, String[] permissions, final OnPermissionListener listener) {
		AndPermission.with(context).runtime().permission(permissions).rationale(new PermissionRationale())
				.onGranted(new Action<List<String>>() {
					@Override
					public void onAction(List<String> granted) {
						listener.onSuccess();
					}
				}).onDenied(new Action<List<String>>() {
					@Override
					public void onAction(List<String> denied) {
						listener.onFail();
					}
				}).start();
	}
}
