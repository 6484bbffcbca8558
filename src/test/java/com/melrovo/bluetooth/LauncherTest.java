/*
 * Opens LauncherActivity over 23 launchable apps and checks its layout, its page dots, app
 * launching, closing by broadcast and the usage-access dialog. With an app marked as used, the
 * launcher shows no dialog. Without one, each launch shows the dialog, and the settings screen it
 * opens depends on which settings actions resolve.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eric.bluetooth.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Idle;

/** The car launcher. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The bottom grid takes five of the 23, and the other 18 are spread over two pager pages.
     */
    private static void installApps() {
        for (int i = 0; i < 22; i++) { // with this app itself, 23 launchable apps
            Phone.install(String.format("com.example.app%02d", i), "App" + i);
        }
    }

    /**
     * Returns the drawable resource id of dot i, so point_selected can be told from point_nor.
     */
    private static int dot(LinearLayout dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsFiveAppsBelowAndTheRestInPagesAndOpensATappedApp() throws Exception {
        installApps();
        Phone.use("com.example.app00");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        GridView bottom = launcher.findViewById(R.id.gv_bottomList);
        assertEquals(5, bottom.getAdapter().getCount());
        assertEquals("App0", ((AppInfo) bottom.getAdapter().getItem(0)).getLabel());
        ViewPager pager = launcher.findViewById(R.id.vp_setting);
        assertEquals(2, pager.getAdapter().getCount());
        LinearLayout dots = launcher.findViewById(R.id.ll_pagePoint);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.point_selected, dot(dots, 0));
        // Moving to page 1 must move the selection: dot 0 returns to point_nor.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.point_nor, dot(dots, 0));
        assertEquals(R.drawable.point_selected, dot(dots, 1));

        // Tapping position 1 must start com.example.app01.
        shadowOf(bottom).performItemClick(1);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.app01", opened.getComponent().getPackageName());

        // The finish_launcher broadcast closes the launcher, and 50 ms lets its receiver run.
        app.sendBroadcast(new Intent("action.da.finish_launcher"));
        Idle.forMillis(50);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withoutUsageAccessTheDialogLeadsToTheFirstSettingsThatResolve() throws Exception {
        installApps();
        // Each pass makes one more action resolve, and the newest one must open. First only the
        // general settings resolve, then security, then usage access. So the dialog tries usage
        // access first and falls back in the reverse order of this array.
        String[] chain = {Settings.ACTION_SETTINGS, Settings.ACTION_SECURITY_SETTINGS,
                Settings.ACTION_USAGE_ACCESS_SETTINGS};
        LauncherActivity launcher = null;
        for (String settings : chain) {
            ResolveInfo resolves = new ResolveInfo();
            resolves.activityInfo = new ActivityInfo();
            resolves.activityInfo.packageName = "com.android.settings";
            resolves.activityInfo.name = settings;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(settings), resolves);
            LauncherActivity previous = launcher;
            // Each new launcher must finish the one before it.
            launcher = Robolectric.setupActivity(LauncherActivity.class);
            if (previous != null) {
                assertTrue("one launcher at a time", previous.isFinishing());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.btn_open_setting).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(settings, shadowOf(launcher).getNextStartedActivity().getAction());
        }
        // finishSelf is static and finishes whichever launcher is current.
        LauncherActivity.finishSelf();
        assertTrue(launcher.isFinishing());
    }
}
