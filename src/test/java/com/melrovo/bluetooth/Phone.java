/*
 * Test helper that sets up the phone through Robolectric shadows and reads back what the app did
 * to it. install and use put apps and usage data into the shadow package and usage-stats managers,
 * and the last* methods look at what the app broadcast or started. lastStarted and lastOrientation
 * take items off the shadow application's queues of started activities and services, so each call
 * sees only what came since the previous call. lastBroadcast reads the whole broadcast list
 * without removing anything, so an old broadcast stays visible until a newer one with the same
 * action replaces it.
 */
package com.melrovo.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.eric.bluetooth.manager.MainService;
import com.eric.bluetooth.manager.ScreenOrientonService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

/** The phone's part in tests: apps installed, the app in use, broadcasts seen. */
final class Phone {
    private Phone() {
    }

    /** Installs an app with one launcher activity, pkg + ".Main". */
    static void install(String pkg, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        // The package alone has no activities; the activity and its MAIN/LAUNCHER filter are added
        // next, so that a launcher query resolves to pkg/pkg.Main.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager())
                .addIntentFilterForActivity(new ComponentName(pkg, activity.name), launcher);
    }

    /** Makes pkg the app used last, as usage access reports it. */
    static void use(String pkg) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        // The stat runs from one second before now to now, so a daily query that covers the
        // present finds it. A later call gives a later or equal last-used time, equal when both
        // calls fall in the same millisecond.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now)
                        .build());
    }

    /** The last broadcast with that action, or null. */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks from the newest end, so with broadcasts A(state 1), B, A(state 2), asking for A
        // gives the one with state 2.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The last activity started since the last call, or null. */
    static Intent lastStarted() {
        Intent last = null;
        // Each getNextStartedActivity call removes the intent it returns, so this loop empties the
        // queue and keeps only the newest start.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** The last start of ScreenOrientonService since the last call, or null. */
    static Intent lastOrientation() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Services of other classes are taken off the queue here too, and a later call will
            // not see them.
            if (next.getComponent().getClassName().equals(ScreenOrientonService.class.getName())) {
                last = next;
            }
        }
        return last;
    }

    /** The state of the last DA_STATE broadcast, -1 when none. */
    static int lastState() {
        Intent state = lastBroadcast(MainService.DA_STATE);
        // Gives -1 both when no such broadcast was sent and when the newest one has no "state"
        // extra.
        return state == null ? -1 : state.getIntExtra("state", -1);
    }
}
