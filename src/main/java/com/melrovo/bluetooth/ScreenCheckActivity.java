/*
 * Full-screen host for the calibration drawing: it shows a ScreenCheckView and overrides finish()
 * so calls to it do nothing.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/*
 * 依据分辨率
 * 画点
 * */
public class ScreenCheckActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(new ScreenCheckView(this));
		Log.i("test", "开始屏幕较正在");

		super.onCreate(savedInstanceState);

	}

	// -- 按键，无效
	@Override
	public void finish() {
	}

}
