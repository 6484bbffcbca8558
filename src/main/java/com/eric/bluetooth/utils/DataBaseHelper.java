/*
 * Opens the app's SQLite database through one shared helper; the first getInstance call creates it
 * from the application context, so the helper never keeps an activity alive. The only table,
 * appInfo, holds a package name and an isForce integer in each row.
 */
package com.eric.bluetooth.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "bluetooth.db";
	private static final int DB_VERSION = 1;
	private static DataBaseHelper instance;

	private DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DataBaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DataBaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table appInfo(_id integer primary key autoincrement, pkgName text, isForce integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
