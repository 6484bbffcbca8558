/*
 * Forces a screen orientation by attaching a 1x1 overlay window whose layout parameters request
 * it, and releases it by removing the overlay and turning accelerometer rotation back on. Start
 * intents carry "orientation" and "isForce", and a forced request is applied at once. An unforced
 * request for any other orientation starts AppMonitorThread, which checks the top activity against
 * AppManager once a second. It posts 1 or 2 to mHandler so the change is made on the handler's
 * thread. An UNSPECIFIED request or onDestroy clears threadFlag, which ends the monitor loop.
 */
package com.eric.bluetooth.manager;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.eric.bluetooth.utils.DebugUtils;

import java.util.List;

public class ScreenOrientonService extends Service {
    // 屏幕横竖屏
    private static int screen_oriention = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private View screenControlView;
    /**
     * True only when the latest start intent asked for landscape; AppMonitorThread reads it.
     */
    private static boolean want2Land = false;
    /**
     * Stops a second monitor thread from starting, and ends the running one when cleared.
     */
    private volatile boolean threadFlag = false;
    private AppManager appOratationManager;
    private Handler mHandler;
    /**
     * Set true when a landscape overlay is added and false when the overlay is removed.
     */
    public static boolean isLand = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the orientation change; the AppManager and handler below are still
        // rebuilt.
        if (intent != null) {
            int orientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            want2Land = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            boolean isForce = intent.getBooleanExtra("isForce", false);
            DebugUtils.Log("test", "===onStartCommand 横竖屏 orientation=" + orientation
                    + " isForce=" + isForce);
            setScreen2Land(orientation, isForce);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                // An UNSPECIFIED request stops the monitor loop after setScreen2Land has already
                // removed the overlay.
                threadFlag = false;
            }

        }
        DebugUtils.Log("test", "===onStartCommand 横竖屏 intent=" + intent);
        appOratationManager = new AppManager(this);
        // Rebuilt on each start. Message 1 forces landscape and message 2 releases the
        // orientation; AppMonitorThread sends both.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        setScreen2Land(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, true);
                        break;
                    case 2:
                        setScreen2Land(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false);
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        DebugUtils.Log("test", "===onStartCommand 横竖屏 onDestroy");
        threadFlag = false;
        // Removes the overlay if present and turns auto-rotation back on, so the orientation is
        // not left locked.
        setScreen2Land(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, false);
        super.onDestroy();
    }

    /**
     * 设置屏幕横竖屏
     *
     * @param orientation
     * @param isForce
     */
    public void setScreen2Land(int orientation, boolean isForce) {
        if (getResources().getConfiguration().orientation == orientation) {
            return;
        }
        screen_oriention = orientation;
        // Forced requests and UNSPECIFIED act at once; any other request goes to the
        // monitor-thread branch below.
        if (isForce || orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            DebugUtils.Log("test", "orientation=" + orientation);
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // 强制横竖屏
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                // The overlay is a 1x1, not-focusable, toast-type window, and its
                // screenOrientation field carries the requested orientation.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(1, 1,// 以 1
                        // 像素填充
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                // 透明效果
                layoutParams.gravity = Gravity.TOP; // 悬浮窗的位置
                // 调整悬浮窗口至顶部
                if (screenControlView == null) {
                    // The view is created once and reused for every later add and remove.
                    screenControlView = new View(this);
                    screenControlView.setBackgroundColor(Color.RED);
                }
                layoutParams.screenOrientation = orientation;
                try {
                    // If addView throws, the catch swallows it, and isLand, onScreenLandscape and
                    // the rotation setting are skipped.
                    windowManager.addView(screenControlView, layoutParams);
                    isLand = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    onScreenLandscape();
                    // 禁止横竖自动转屏
                    Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

                } catch (Exception e) {
                }
            } else {
                // 设置竖屏
                if (screenControlView != null) {
                    try {
                        isLand = false;
                        // Removal is tried only once a view exists; auto-rotation is turned back
                        // on below whether or not it succeeded.
                        windowManager.removeView(screenControlView);
                        onScreenPortrait();
                    } catch (Exception e) {
                    }
                }
                // 设置竖屏可以自动横竖屏切换
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            }

        } else if (!threadFlag) {
            // Set before the thread starts, so later unforced requests do not start a second
            // monitor.
            threadFlag = true;
            new AppMonitorThread().start();

        }
    }

    /**
     * Hook called after the overlay is removed; it does nothing here.
     */
    public void onScreenPortrait() {
    }

    /**
     * Hook called after a landscape or other forced overlay is added; it does nothing here.
     */
    public void onScreenLandscape() {
    }

    /**
     * Takes the top activity of the most recent running task and asks AppManager whether that
     * package and class may be forced; getRunningTasks(1) returns at most one entry.
     */
    public boolean getForceEnable() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<RunningTaskInfo> runningTask = am.getRunningTasks(1);
        RunningTaskInfo cinfo = runningTask.get(0);
        ComponentName topComponent = cinfo.topActivity;
        return appOratationManager.isAppForceEnable(
                topComponent.getPackageName(), topComponent.getClassName());
    }

    /**
     * Every second it posts 1 while landscape was requested and the top activity is force-enabled,
     * and 2 otherwise; 1 adds the landscape overlay and 2 removes it.
     */
    class AppMonitorThread extends Thread {
        public void run() {
            while (threadFlag) {
                try {
                    Thread.sleep(1000);
                    if (want2Land && getForceEnable()) {
                        DebugUtils.Log("test", "getForceEnable=" + getForceEnable());
                        mHandler.sendEmptyMessage(1);
                    } else {
                        mHandler.sendEmptyMessage(2);
                        DebugUtils.Log("test", "getForceEnable false  screen_oriention=" + screen_oriention);

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
