/*
 * Keeps one force flag per package name in the appInfo table of the database returned by
 * DataBaseHelper.getInstance. addAppForceInfo updates the existing row for a package or inserts a
 * new one, and isAppForceEnable reads that flag back, giving false when no row exists.
 */
package com.eric.bluetooth.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelp {
	private Context mContext = null;
	private SQLiteOpenHelper dbHelper = null;
	
	public DBHelp(Context mContext) {
		super();
		this.mContext = mContext;
		dbHelper =DataBaseHelper.getInstance(mContext);
	}
	
	public  void addAppForceInfo(String pkg,boolean isForce){
		SQLiteDatabase sld=dbHelper.getWritableDatabase();
		String sql="select * from appInfo where pkgName=?";
		// String.valueOf turns a null package into the text "null" for this lookup.
		Cursor cs=sld.rawQuery(sql, new String[]{String.valueOf(pkg)});
		if(cs.getCount()>0){
			ContentValues values = new ContentValues();
			values.put("isForce",isForce);
			sld.update("appInfo", values,"pkgName=?",new String[]{String.valueOf(pkg)});
		}else{
			ContentValues values = new ContentValues();   
	        values.put("pkgName",pkg);   
	        // Stored as 1 or 0; isAppForceEnable counts only 1 as enabled.
	        values.put("isForce",isForce?1:0);   
	        sld.insert("appInfo", "_id", values);   
		}
		cs.close();
	}
	
	public boolean isAppForceEnable(String pkg){
		boolean isForceEnable=false;
		int isForce=0;
		SQLiteDatabase sld=dbHelper.getReadableDatabase();
		String sql="select * from appInfo where pkgName=?";
		Cursor cs=sld.rawQuery(sql, new String[]{String.valueOf(pkg)});
		if(cs.getCount()>=1){
			// only the first matching row is read
			if (cs.moveToNext()) {
				isForce=cs.getInt(cs.getColumnIndex("isForce"));
			}
			// Any value other than 1 gives false.
			if(isForce==1){
				isForceEnable=true;
			}else{
				isForceEnable=false;
			}
		}
		if(!cs.isClosed()){
			cs.close();
		}
		return isForceEnable;
	}
	

}
