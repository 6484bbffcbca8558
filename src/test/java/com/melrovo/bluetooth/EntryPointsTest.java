/*
 * Tests the parts that work without a car: ScreenOrientonService driven by orientation intents,
 * DBHelp's per-package forced flag, the calibration and single-instance activities, the components
 * that start MainService, and the application class. The orientation test passes intents straight
 * to onStartCommand. It then reads the window manager's views, the accelerometer rotation setting
 * and the static isLand flag. Its unforced part depends on a monitor that looks at the top task
 * and DBHelp, so each change gets about 1500 ms before isLand is read.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.Settings;
import android.view.ViewGroup;

import com.eric.bluetooth.manager.MainService;
import com.eric.bluetooth.manager.ScreenOrientonService;
import com.eric.bluetooth.utils.DBHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import standin.Idle;

/** The orientation service, the database and the other entry points. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private static final String NAV = "com.example.nav";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent that ScreenOrientonService reads: 0 for landscape, -1 for portrait, and
     * isForce for a forced request.
     */
    private static Intent orientation(int orientation, boolean isForce) {
        return new Intent().putExtra("orientation", orientation).putExtra("isForce", isForce);
    }

    /**
     * Returns -1 when the setting was never written, so a written 0 can be told apart from a
     * missing value.
     */
    private int rotation() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
    }

    @Test
    public void forcedLandscapePutsTheOverlayUpAndTheForcedFlagRotatesTheTopApp() throws Exception {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        ServiceController<ScreenOrientonService> controller = Robolectric.buildService(ScreenOrientonService.class).create();
        ScreenOrientonService service = controller.get();
        // Forced landscape must add exactly one overlay view and write 0 to the rotation setting.
        service.onStartCommand(orientation(0, true), 0, 1);
        assertTrue(ScreenOrientonService.isLand);
        assertEquals(1, wm.getViews().size());
        assertEquals(0, rotation());
        // Portrait removes the overlay and writes 1.
        service.onStartCommand(orientation(-1, false), 0, 2);
        assertFalse(ScreenOrientonService.isLand);
        assertEquals(0, wm.getViews().size());
        assertEquals(1, rotation());

        // unforced: landscape only while the top app is marked forced
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(NAV, NAV + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // The flag is stored under the package of the top task, which is the package the monitor
        // checks.
        DBHelp db = new DBHelp(app);
        db.addAppForceInfo(NAV, true);
        service.onStartCommand(orientation(0, false), 0, 3);
        // The monitor has 1500 ms to read true and turn to landscape. Setting the flag to false
        // must then turn it back.
        Idle.forMillis(1500);
        assertTrue(ScreenOrientonService.isLand);
        db.addAppForceInfo(NAV, false);
        Idle.forMillis(1500);
        assertFalse(ScreenOrientonService.isLand);
        // destroyed, the service's monitor takes its last look and stops: the forced app no longer rotates
        controller.destroy();
        // Waiting 1100 ms lets the monitor's last pass run first. After that, setting the flag
        // again leaves isLand false.
        Idle.forMillis(1100);
        db.addAppForceInfo(NAV, true);
        Idle.forMillis(1500);
        assertFalse(ScreenOrientonService.isLand);
    }

    @Test
    public void dbHelpStoresTheForcedFlagPerApp() {
        DBHelp db = new DBHelp(app);
        // An unknown package reads as not forced. For the same package, the value from the later
        // call is the one read back.
        assertFalse(db.isAppForceEnable("com.example.unknown"));
        db.addAppForceInfo(NAV, true);
        assertTrue(db.isAppForceEnable(NAV));
        db.addAppForceInfo(NAV, false);
        assertFalse(db.isAppForceEnable(NAV));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenCheckActivityShowsFivePointsAndStays() {
        ScreenCheckActivity activity = Robolectric.setupActivity(ScreenCheckActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ScreenCheckView view = (ScreenCheckView) content.getChildAt(0);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // After drawing, the view has taken the display width as its screenWidth.
        assertEquals(w, view.screenWidth);
        assertEquals(Color.rgb(219, 219, 219), screen.getPixel(5, h - 5));
        // point 3, top left, is the crosshair: a black line right of the circle
        assertEquals(Color.BLACK, screen.getPixel(w / 4 + 65, h / 4));
        assertEquals(Color.rgb(203, 203, 203), screen.getPixel(w / 2 + 55, h / 2));
        // finish() leaves the activity not finishing, so this screen stays open when asked to
        // close.
        activity.finish();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nonActivityKeepsOneInstance() {
        // Showing a second instance finishes the first. The static showing flag must still be true
        // after the older instance's destroy runs late, and finishActivity closes the current one
        // and clears the flag.
        ActivityController<NonActivity> first = Robolectric.buildActivity(NonActivity.class).setup();
        assertTrue(NonActivity.isShowing());
        NonActivity second = Robolectric.setupActivity(NonActivity.class);
        assertTrue(first.get().isFinishing());
        // the first is destroyed after the second shows: the second stays the one showing
        first.destroy();
        assertTrue(NonActivity.isShowing());
        NonActivity.finishActivity();
        assertTrue(second.isFinishing());
        assertFalse(NonActivity.isShowing());
    }

    @Test
    public void testActivityAndTheBootReceiverStartMainService() throws Exception {
        Robolectric.setupActivity(TestActivity.class);
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            // delivered as Android does: to the receivers the manifest declares for it
            for (ResolveInfo declared : app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0)) {
                ((BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance())
                        .onReceive(app, new Intent(action));
            }
            // getNextStartedService removes what it returns, so each action must start MainService
            // again.
            assertEquals(MainService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void theApplicationClassLogsLowMemory() {
        // The manifest must name BluetoothApplication as the application class.
        assertTrue(app instanceof BluetoothApplication);
        app.onLowMemory();
        assertEquals("===onLowMemory", ShadowLog.getLogsForTag("BluetoothApplication").get(0).msg);
    }
}
