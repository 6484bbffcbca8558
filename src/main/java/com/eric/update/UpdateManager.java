/*
 * The check runs on a thread of its own, because the network may not be used on the main thread,
 * and posts the dialog back through a Handler on the main looper, where dialogs must be shown. Any
 * failure falls to the single catch and is only logged: a timeout, a missing line (readLine
 * returns null and trim throws), or a version code that is not a number. Showing the dialog needs
 * mContext to be able to show a window.
 */
package com.eric.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melrovo.bluetooth.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the newest version from the update address (R.string.update_url): a line each of version
 * code, version name and download address. A newer version than the installed one gives a dialog
 * that opens the download; anything else, an unreachable server included, gives nothing.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							mContext.getString(R.string.update_url)).openConnection();
					// Five seconds each for connecting and for reading, so a server that never
					// answers still ends the thread.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							conn.getInputStream(), "UTF-8"));
					int versionCode = Integer.parseInt(reader.readLine().trim());
					final String versionName = reader.readLine().trim();
					final String downloadUrl = reader.readLine().trim();
					reader.close();
					int currentCode = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					// Only a strictly newer version counts: a server code of 12 against an
					// installed 12 shows nothing, and 13 shows the dialog.
					if (versionCode > currentCode) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(versionName, downloadUrl);
							}
						});
					}
				} catch (Exception e) {
					Log.i(TAG, "no update: " + e);
				}
			}
		}.start();
	}

	private void showUpdateDialog(String versionName, final String downloadUrl) {
		new AlertDialog.Builder(mContext)
				.setMessage("发现新版本 " + versionName + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				})
				.setNegativeButton("取消", null)
				.create().show();
	}
}
