/*
 * Keeps at most one live instance in a static field: creating a new instance finishes the one
 * recorded before it and takes its place. Other code can query or close the current instance
 * through the static methods without holding a reference to it.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.eric.bluetooth.utils.DebugUtils;

public class NonActivity extends Activity {

	static Activity activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (activity != null) {
			activity.finish();
		}
		
		activity = this;
		Log.e("test", "==NonActivity onCreate");
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public static boolean isShowing() {
		DebugUtils.Log("test", "activity  ="+activity);
		return activity != null;
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Finishes the recorded instance and clears the field; any exception is swallowed.
	 */
	public static void finishActivity() {
		try {
			if (activity != null) {
				activity.finish();
				activity = null;
				Log.e("test", "==NonActivity finishActivity");
			}
		} catch (Exception e) {
		}
	}
	
	
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// a later instance may already have taken the field
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}
	
}
