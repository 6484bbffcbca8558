/*
 * Hosts a LauncherView as the whole screen and lets a new instance replace the old one: each
 * onCreate finishes the previously recorded activity and stores itself in the static selfActivity.
 * Other code can close it with the static finishSelf or with a broadcast whose action is
 * "action.da.finish_launcher". On each resume, when Utils.isAndroidL() is true and UStats returns
 * an empty list, it shows a system-alert dialog whose button opens a settings screen. On destroy
 * it resets the launcher's remembered page, unregisters its receiver and dismisses the dialog.
 */
package com.melrovo.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.eric.bluetooth.utils.UStats;
import com.eric.bluetooth.utils.Utils;

public class LauncherActivity extends Activity {

    private static LauncherView launcherView;
    /**
     * Static so finishSelf can reach the most recently created instance without a reference to it.
     */
    private static Activity selfActivity;
    private BroadcastReceiver broadcastReceiver;
    private Dialog recentAppSettingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is built and filled before setContentView, so its pages and bottom bar exist
        // when it is first shown.
        launcherView = new LauncherView(LauncherActivity.this);
        launcherView.initData();
        setContentView(launcherView);
        super.onCreate(savedInstanceState);
        // Finishes the earlier instance, if any, so a relaunch replaces it instead of stacking a
        // second launcher.
        if (selfActivity != null) {
            selfActivity.finish();
        }
        selfActivity = this;
        Log.i("test", " LauncherActivity=create");


        // Finishes this activity on the finish broadcast unless it is already finishing. The
        // matching unregisterReceiver call is in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFinishing()) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter("action.da.finish_launcher");
        registerReceiver(broadcastReceiver, filter);
    }


    private void showRecentAPPSettingDialog() {
        // Dismisses a dialog still on screen before the field is replaced, so repeated onResume
        // calls do not leave several dialogs showing.
        if (recentAppSettingDialog != null && recentAppSettingDialog.isShowing()) {
            recentAppSettingDialog.dismiss();
        }
        // The dialog is built on the application context, so it gets the TYPE_SYSTEM_ALERT window
        // type below, which needs the SYSTEM_ALERT_WINDOW permission.
        recentAppSettingDialog = new Dialog(getApplicationContext());
        View recentAppDialog = LayoutInflater.from(this).inflate(R.layout.recent_app_setting_dialog, null);
        recentAppSettingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // requestFeature must run before addContentView, because requesting a window feature after
        // content is added throws.
        recentAppSettingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        recentAppSettingDialog.addContentView(recentAppDialog, layoutParams);
        Button btnKonw = (Button) recentAppDialog.findViewById(R.id.btn_open_setting);
        btnKonw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Falls back to security settings, and then to general settings, whenever
                // Utils.isIntentAvailable reports the current action as unavailable.
                if (!Utils.isIntentAvailable(LauncherActivity.this, intent)) intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                if (!Utils.isIntentAvailable(LauncherActivity.this, intent)) intent.setAction(Settings.ACTION_SETTINGS);
                startActivity(intent);
                recentAppSettingDialog.dismiss();
            }
        });
        if (!recentAppSettingDialog.isShowing()) {
            recentAppSettingDialog.show();
        }

    }

    /**
     * Can be called before any instance exists; in that case it retries once after 1000 ms. new
     * Handler() binds to the calling thread's Looper, so the caller must be on a thread that has
     * one, such as the main thread.
     */
    public static void finishSelf() {
        Log.i("test", "LauncherActivity finishSelf");
        if (selfActivity != null) {
            selfActivity.finish();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selfActivity != null) {
                        selfActivity.finish();
                    }
                }
            }, 1000);

        }
    }

    @Override
    protected void onDestroy() {
        // Resets LauncherView's static currentPage so the next launcher opens on the first page.
        LauncherView.reInitLauncherView();
        unregisterReceiver(broadcastReceiver);
        if (recentAppSettingDialog != null) {
            recentAppSettingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        System.gc();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the prompt keeps coming back until the usage stats list is no
        // longer empty.
        if (Utils.isAndroidL() && UStats.getUsageStatsList(this).size() == 0) {
            showRecentAPPSettingDialog();
        }

    }

    /**
     * Consumes every key event without calling super, so Back does not finish the activity through
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
