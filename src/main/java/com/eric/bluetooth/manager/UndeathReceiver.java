/*
 * Starts MainService on every broadcast it receives, after logging the action, then asks for a
 * garbage collection.
 */
package com.eric.bluetooth.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UndeathReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent data) {
		Log.i("test", "UndeathReceiver-->" + data.getAction());
		Intent mIntent = new Intent(context, MainService.class);
		context.startService(mIntent);
		System.gc();
	}

}
