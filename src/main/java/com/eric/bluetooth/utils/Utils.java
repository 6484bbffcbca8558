/*
 * Stateless static checks that read the platform through Build, the PackageManager and the
 * ActivityManager; no method keeps state or calls another.
 */
package com.eric.bluetooth.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.eric.bluetooth.manager.UndeathReceiver;

import java.util.List;

public class Utils {

	public static boolean isAndroidL() {
		// Lollipop is API level 21.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * 能否开机自启动：开机广播接收器没有被禁用
	 */
	public static boolean isAutoSetupEnable(Context context) {
		// Only an explicit DISABLED counts as off; DEFAULT, which leaves it to the manifest, and
		// ENABLED both count as on.
		return context.getPackageManager().getComponentEnabledSetting(
				new ComponentName(context, UndeathReceiver.class)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
		// startActivity can pick.
		return context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Matches on the fully qualified service class name; an empty service list gives false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {

		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		if (!(serviceList.size() > 0)) {
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public static boolean isXiaoMi(Context context) {
		// The context is not used; only Build.MANUFACTURER is compared, ignoring case.
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

}
