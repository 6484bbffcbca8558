/*
 * Reads app usage records from UsageStatsManager, and getForegroundApp picks from them the package
 * used most recently.
 */
package com.eric.bluetooth.utils;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class UStats {

	/**
	 * 最近一天的应用使用记录；没有查看使用情况的权限时为空列表
	 */
	public static List<UsageStats> getUsageStatsList(Context context) {
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long endTime = System.currentTimeMillis();
		// The window is the last 24 * 60 * 60 * 1000 = 86,400,000 ms, ending now.
		List<UsageStats> list = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
				endTime - 24 * 60 * 60 * 1000, endTime);
		return list == null ? new ArrayList<UsageStats>() : list;
	}

	/**
	 * 最后使用的应用包名，没有记录时为null
	 */
	public static String getForegroundApp(Context context) {
		UsageStats last = null;
		for (UsageStats u : getUsageStatsList(context)) {
			// The strict comparison keeps the first record when several share the same last-used
			// time.
			if (last == null || u.getLastTimeUsed() > last.getLastTimeUsed()) {
				last = u;
			}
		}
		return last == null ? null : last.getPackageName();
	}

}
