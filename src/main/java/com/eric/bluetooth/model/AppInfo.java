/*
 * Plain mutable data holder for one app entry: its label, icon, package and class names, a launch
 * Intent, type and id numbers, several flags and two timestamps. Every field is set and read
 * through its own accessor with no validation or derived state, so callers fill it field by field.
 */
package com.eric.bluetooth.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppInfo {
	private String label;
	private Drawable icon;
	private String pkgName;
	private int id;
	private int type;
	private boolean isSystemApp;
	private boolean isFilter;
	private long lastSetupTime;
	/**
	 * Starts false explicitly; every other field keeps its Java default of null, 0 or false until
	 * a setter runs.
	 */
	private boolean isForceEnable=false;
	private Intent intnet;
	private long updateTime;
	private String clsName;
	private String model;
	
	
	public boolean isFilter() {
		return isFilter;
	}
	
	@Override
	public String toString() {
		return "AppInfo [label=" + label + ", clsName=" + clsName
				+ ", pkgName=" + pkgName + ", id=" + id + "]";
	}

	public void setFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getClsName() {
		return clsName;
	}


	public void setClsName(String clsName) {
		this.clsName = clsName;
	}

	
	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * The intent is read through getIntent but written through setIntnet, so the accessor pair
	 * does not share one property name.
	 */
	public Intent getIntent() {
		return intnet;
	}
	
	public void setIntnet(Intent intnet) {
		this.intnet = intnet;
	}

	
	public boolean isSystemApp() {
		return isSystemApp;
	}
	
	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}
	
	public boolean isForceEnable() {
		return isForceEnable;
	}
	
	public void setForceEnable(boolean isForceEnable) {
		this.isForceEnable = isForceEnable;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public long getLastSetupTime() {
		return lastSetupTime;
	}

	public void setLastSetupTime(long lastSetupTime) {
		this.lastSetupTime = lastSetupTime;
	}
}
