/*
 * Passes the tag and message straight to Android's info-level Log.i.
 */
package com.eric.bluetooth.utils;

import android.util.Log;

public class DebugUtils {

	public static void Log(String tag,String log) {
		Log.i(tag, log);
	}
	
	

}
