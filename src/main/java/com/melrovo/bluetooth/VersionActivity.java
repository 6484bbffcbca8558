/*
 * Shows the app's version by reading versionName from the PackageManager and writing it into the
 * tv_version text view.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class VersionActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.version);
		super.onCreate(savedInstanceState);
		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			String version = info.versionName;
			TextView tv_version = (TextView) findViewById(R.id.tv_version);
			// The label is the version_code string, a space, then versionName; string
			// concatenation turns a null versionName into "null".
			tv_version.setText(getString(R.string.version_code)+" "+version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
