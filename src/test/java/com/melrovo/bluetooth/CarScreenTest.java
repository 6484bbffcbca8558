/*
 * Checks how a connected car's frames drive the phone's screen: rotation, opening and closing the
 * GOOGLE package, calibration with its point dialog, and HDMI messages. MainService is started
 * directly, the car shakes hands, and each frame is followed by a short Idle wait before Phone,
 * the activity manager shadow or the latest dialog is read. Later steps rely on earlier ones. The
 * app used in landscape must be remembered before landscape is asked for again, and the dialog
 * that 0x0d opens is the same one that 0x07 later shows and hides.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.eric.bluetooth.manager.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import standin.CarBluetoothAdapter;
import standin.CarHeadUnit;
import standin.Idle;

/** Rotation, the Google app, calibration and HDMI. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarBluetoothAdapter.class)
public class CarScreenTest {
    private static final String MAP = "com.autonavi.minimap";
    private static final String GOOGLE = "com.google.android.googlequicksearchbox";

    /**
     * A single ordered run: which app is remembered, which orientation is current and whether the
     * dialog is open all carry over from step to step.
     */
    @Test
    public void theCarTurnsAndCalibratesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.install(MAP, "Map");
        Phone.install("com.example.home", "Home");
        for (int i = 0; i < 3; i++) {
            Phone.install("com.example.app" + i, "App" + i); // the car launcher shows five at least
        }
        // A HOME filter on the home package lets the phone count as at home once that package is
        // used. That is the case in which 0x02 2 opens the car launcher.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.home", "com.example.home.Main"), home);
        // The only task has MAP's Main on top, and reopening the remembered app must start exactly
        // that component.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(MAP, MAP + ".Main");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        BluetoothAdapter.getDefaultAdapter().enable();
        // Started without any activity. The handshake reply is only checked to exist.
        MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
        CarHeadUnit car = CarHeadUnit.connect();
        car.send(CarHeadUnit.frame(0x01));
        assertNotNull(Idle.reply(car, 0x01));

        // 0x02 1: landscape; nothing remembered yet, so the car launcher
        car.send(CarHeadUnit.frame(0x02, 1));
        Idle.forMillis(300);
        // Landscape sends orientation 0 and portrait -1. The default of -2 only makes a missing
        // extra fail the assertion.
        assertEquals(0, Phone.lastOrientation().getIntExtra("orientation", -2));
        assertEquals(LauncherActivity.class.getName(), Phone.lastStarted().getComponent().getClassName());
        // the app used in landscape is remembered; 0x02 0 goes back to portrait and closes the launcher
        Phone.use(MAP);
        // The 1000 ms wait lets the use of MAP be seen while in landscape. Broadcasts are cleared
        // so that the finish_launcher check sees only what the portrait command sends.
        Idle.forMillis(1000);
        shadowOf(app).clearBroadcastIntents();
        car.send(CarHeadUnit.frame(0x02, 0));
        Idle.forMillis(300);
        assertEquals(-1, Phone.lastOrientation().getIntExtra("orientation", -2));
        assertNotNull(Phone.lastBroadcast("action.da.finish_launcher"));
        // landscape again reopens the remembered app
        car.send(CarHeadUnit.frame(0x02, 1));
        Idle.forMillis(300);
        assertEquals(new ComponentName(MAP, MAP + ".Main"), Phone.lastStarted().getComponent());
        car.send(CarHeadUnit.frame(0x02, 0));
        Idle.forMillis(300);
        // 0x02 2 wakes the phone: the car launcher when the phone is at home
        Phone.use("com.example.home");
        Idle.forMillis(1000);
        Phone.lastStarted();
        car.send(CarHeadUnit.frame(0x02, 2));
        Idle.forMillis(300);
        assertEquals(LauncherActivity.class.getName(), Phone.lastStarted().getComponent().getClassName());
        // back to portrait: the wake lock, taken at each landscape and wake, is let go ten seconds later
        car.send(CarHeadUnit.frame(0x02, 0));
        Idle.forMillis(300);
        // idleFor moves the main looper 11 seconds on, past the ten-second delay, so the release
        // posted on the return to portrait has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 0x03: 0 opens the Google app, 1 closes it
        car.send(CarHeadUnit.frame(0x03, 0));
        Idle.forMillis(300);
        assertEquals(GOOGLE, Phone.lastStarted().getComponent().getPackageName());
        car.send(CarHeadUnit.frame(0x03, 1));
        Idle.forMillis(300);
        // Closing shows up as the GOOGLE package being sent to the background through the activity
        // manager.
        assertEquals(GOOGLE, shadowOf(am).getBackgroundPackage());

        // 0x0d: 2 portrait, 1 forced landscape, each with the calibration screen; 0 free and closed
        car.send(CarHeadUnit.frame(0x0d, 2));
        Idle.forMillis(300);
        // Calibration portrait sends orientation 1, not the -1 of normal portrait. The dialog
        // opened here is kept, so later commands can be checked against the same instance.
        assertEquals(1, Phone.lastOrientation().getIntExtra("orientation", -2));
        Dialog calibration = ShadowDialog.getLatestDialog();
        assertTrue(calibration.isShowing());
        car.send(CarHeadUnit.frame(0x0d, 1));
        Idle.forMillis(300);
        Intent forced = Phone.lastOrientation();
        assertEquals(0, forced.getIntExtra("orientation", -2));
        assertTrue(forced.getBooleanExtra("isForce", false));
        car.send(CarHeadUnit.frame(0x0d, 0));
        Idle.forMillis(300);
        assertEquals(-1, Phone.lastOrientation().getIntExtra("orientation", -2));
        assertFalse(calibration.isShowing());

        // 0x07: point 2 is shown, drawn once as the screen would, and its coordinates go back
        car.clearReplies();
        // Replies were cleared just before, so the 0x06 read below can only be the answer to this
        // request for point 2.
        car.send(CarHeadUnit.frame(0x07, 1, 2));
        Idle.forMillis(300);
        assertTrue(calibration.isShowing());
        ViewGroup content = calibration.findViewById(android.R.id.content);
        View view = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // The coordinates are expected only after one draw into a bitmap of screen size.
        view.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        int x = (int) (0.75 * w);
        int y = (int) (0.25 * h);
        // Each coordinate is sent as high byte, then low byte. On a 320 by 470 screen, x = 240
        // goes as 0, 240, and y = (int) 117.5 = 117 goes as 0, 117.
        assertArrayEquals(CarHeadUnit.frame(0x06, 2, x >> 8, x & 0xff, y >> 8, y & 0xff),
                Idle.reply(car, 0x06));
        car.send(CarHeadUnit.frame(0x07, 0, 0));
        Idle.forMillis(300);
        assertFalse(calibration.isShowing());

        // HDMI in and out, as the observer reports them
        Handler handler = ReflectionHelpers.getField(service, "mHandler");
        // Messages are sent straight to the service's mHandler, as the HDMI observer would send
        // them. After each one, the last state sent must match it.
        handler.sendEmptyMessage(MainService.MESSAGE_HDMI_IN);
        Idle.forMillis(50);
        assertEquals(MainService.DA_STATE_HDMI_IN, Phone.lastState());
        handler.sendEmptyMessage(MainService.MESSAGE_HDMI_OUT);
        Idle.forMillis(50);
        assertEquals(MainService.DA_STATE_HDMI_OUT, Phone.lastState());
    }
}
