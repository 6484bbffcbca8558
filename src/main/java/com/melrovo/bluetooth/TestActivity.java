/*
 * Starts MainService when created and sets no content view, so this activity serves only to launch
 * that service.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eric.bluetooth.manager.MainService;

public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = new Intent();
		intent.setClass(this, MainService.class);
		startService(intent);
		super.onCreate(savedInstanceState);
	}
}
