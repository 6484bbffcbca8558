/*
 * Displays the useage layout resource, with no further setup or behaviour.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.os.Bundle;

public class UsageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.useage);
		super.onCreate(savedInstanceState);
	}
}
