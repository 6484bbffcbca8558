/*
 * Builds one list of every launcher activity on the phone and lets callers look apps up by id,
 * package or type. loadAllAppList queries the PackageManager, sorts, numbers and tags each entry,
 * then stores the result in the static allAppList in one assignment, so every AppManager shares
 * the same list. The getters load it on first use and never reload it; only another call to
 * loadAllAppList picks up installs and removals.
 */
package com.eric.bluetooth.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.eric.bluetooth.model.AppInfo;
import com.eric.bluetooth.utils.DBHelp;
import com.melrovo.bluetooth.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 手机上可以启动的应用，所有AppManager共用一份列表
 */
public class AppManager {
	// 5000 留给本应用自己
	static final int SELF_APP_ID = 5000;
	/**
	 * Shared by all instances; null until the first load, then replaced whole and never edited in
	 * place.
	 */
	private static List<AppInfo> allAppList;
	private Context mContext;

	public AppManager(Context context) {
		mContext = context;
	}

	/**
	 * 重新读取所有可启动的应用；按包名排序编号，同样的应用得到同样的id
	 */
	public void loadAllAppList() {
		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		// Sorting by package, then by activity class, fixes the order the ids come from: with the
		// same launcher activities installed, each gets the same number again.
		Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				int c = lhs.activityInfo.packageName.compareTo(rhs.activityInfo.packageName);
				return c != 0 ? c : lhs.activityInfo.name.compareTo(rhs.activityInfo.name);
			}
		});
		// Both lists come from comma-separated resources and match package names exactly, with no
		// trimming.
		List<String> naviList = Arrays.asList(mContext.getString(R.string.navi_support_app_list).split(","));
		List<String> musicList = Arrays.asList(mContext.getString(R.string.music_support_app_list).split(","));
		List<AppInfo> list = new ArrayList<AppInfo>();
		int id = 0;
		for (ResolveInfo ri : resolveInfos) {
			AppInfo appInfo = new AppInfo();
			String pkgName = ri.activityInfo.packageName;
			appInfo.setPkgName(pkgName);
			appInfo.setClsName(ri.activityInfo.name);
			appInfo.setLabel(ri.loadLabel(pm) + "");
			appInfo.setIcon(ri.loadIcon(pm));
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setComponent(new ComponentName(pkgName, ri.activityInfo.name));
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appInfo.setIntnet(launchIntent);
			appInfo.setSystemApp((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
			// Ids count from 1 and jump over SELF_APP_ID: the 5000th activity gets 5001, and later
			// ones shift up by one.
			id++;
			if (id == SELF_APP_ID) {
				id++;
			}
			appInfo.setId(id);
			// A package in both lists counts as navigation (1), because that test runs first; a
			// package in neither gets 0.
			appInfo.setType(naviList.contains(pkgName) ? 1 : musicList.contains(pkgName) ? 2 : 0);
			list.add(appInfo);
		}
		allAppList = list;
	}

	/**
	 * 车机启动界面显示的应用
	 */
	public List<AppInfo> getSystemAppList() {
		if (allAppList == null) {
			loadAllAppList();
		}
		return allAppList;
	}

	/**
	 * 某一类的应用：1 导航，2 音乐
	 */
	public List<AppInfo> getAppListByType(int type) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (AppInfo appInfo : getSystemAppList()) {
			if (appInfo.getType() == type) {
				list.add(appInfo);
			}
		}
		return list;
	}

	public String getPkgNameById(int id) {
		for (AppInfo appInfo : getSystemAppList()) {
			if (appInfo.getId() == id) {
				return appInfo.getPkgName();
			}
		}
		return null;
	}

	/**
	 * 已安装时返回该应用，否则为null
	 */
	public AppInfo isAppInstall(String pkgName) {
		// An app with several launcher activities has several entries; the first in sort order is
		// returned.
		for (AppInfo appInfo : getSystemAppList()) {
			if (appInfo.getPkgName().equals(pkgName)) {
				return appInfo;
			}
		}
		return null;
	}

	public boolean isAppForceEnable(String pkgName, String clsName) {
		return new DBHelp(mContext).isAppForceEnable(pkgName);
	}

	public boolean isAppHidden(String pkgName, String clsName) {
		// An app counts as hidden exactly when it has no launcher entry in the loaded list.
		return isAppInstall(pkgName) == null;
	}

}
