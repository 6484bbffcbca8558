/*
 * Covers MainActivity as reached from its launch intent, and the screens and dialogs it opens:
 * buttons, HDMI state broadcasts, the hidden frame list, the device list flow, the menu, the
 * auto-start dialog and the update check. Tests start from launch() and read results through the
 * activity shadow's queue of started intents. Starts queued during launch are therefore drained
 * before a button's start is read. The update tests run an UpdateServer at the R.string.update_url
 * address and poll with Idle until it has been asked or a dialog appears.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eric.bluetooth.manager.BlueToothManager;
import com.eric.bluetooth.manager.BluetoothService;
import com.eric.bluetooth.manager.MainService;
import com.eric.bluetooth.manager.UndeathReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import standin.UpdateServer;
import standin.Idle;

/** The main screen as its user reaches it, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The launch intent makes the activity receive the same intent a tap on its icon would, and 50
     * ms lets posted work finish.
     */
    private MainActivity launch() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Idle.forMillis(50);
        return main;
    }

    /**
     * Explicit starts are named by class and implicit ones, such as Bluetooth settings, by action.
     * getNextStartedActivity removes the intent it returns.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        // Drops any start queued during launch, so the next read belongs to the detail button.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.btn_detail).performClick();
        assertEquals(DetailActivity.class.getName(), started(main));
        main.findViewById(R.id.btn_version).performClick();
        assertEquals(VersionActivity.class.getName(), started(main));
        main.findViewById(R.id.iv_icon).performClick();
        assertEquals(UsageActivity.class.getName(), started(main));
        main.findViewById(R.id.blueSetting).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started(main));
        main.findViewById(R.id.btn_reconnect).performClick();
        assertNotNull(Phone.lastBroadcast(MainService.RECONNECT_ACTION_RECEIVER));

        TextView version = Robolectric.setupActivity(VersionActivity.class).findViewById(R.id.tv_version);
        // Expected text is the version_code string, a space, then the version name 1.0.
        assertEquals(app.getString(R.string.version_code) + " 1.0", version.getText().toString());
        assertNotNull(Robolectric.setupActivity(DetailActivity.class).findViewById(android.R.id.content));
        assertNotNull(Robolectric.setupActivity(UsageActivity.class).findViewById(android.R.id.content));
    }

    @Test
    public void hdmiStatesShowWhetherTheCarShookHands() throws Exception {
        MainActivity main = launch();
        TextView state = main.findViewById(R.id.da_state);
        // The handshake flag is set directly. HDMI in shows the app name only when the handshake
        // succeeded. HDMI out without it returns to the disconnected text and brings back the
        // settings button.
        BlueToothManager.isHandShakeSuccss = true;
        app.sendBroadcast(new Intent(MainService.DA_STATE).putExtra("state", MainService.DA_STATE_HDMI_IN));
        Idle.forMillis(50);
        assertEquals(app.getString(R.string.app_name), state.getText().toString());
        BlueToothManager.isHandShakeSuccss = false;
        app.sendBroadcast(new Intent(MainService.DA_STATE).putExtra("state", MainService.DA_STATE_HDMI_OUT));
        Idle.forMillis(50);
        assertEquals(app.getString(R.string.bluetooth_disconnect), state.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.blueSetting).getVisibility());
    }

    @Test
    public void sixTouchesInTheTopFifthShowTheFrameList() throws Exception {
        MainActivity main = launch();
        // Sent as a MESSAGE_READ broadcast before the list opens. The list shows each byte as
        // lowercase hex after a fixed prefix.
        byte[] frame = {(byte) 0xff, 0x55, 0x01, 0x0c, 0x0d};
        app.sendBroadcast(new Intent(MainService.MESSAGE_ACTION_RECEIVER)
                .putExtra("type", MainService.MESSAGE_READ).putExtra("data", frame));
        Idle.forMillis(50);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        ListView list = main.findViewById(R.id.debug_list);
        // h / 10 lies inside the top fifth, that is, above h / 5. The touch in the middle resets
        // the count, so after five, one elsewhere and five more the list is still hidden. Only the
        // sixth in a row shows it and hides the function panel.
        for (int i = 0; i < 5; i++) {
            touch(main, w / 2, h / 10);
        }
        touch(main, w / 2, h / 2); // elsewhere: the count starts again
        for (int i = 0; i < 5; i++) {
            touch(main, w / 2, h / 10);
        }
        assertEquals(View.GONE, list.getVisibility());
        touch(main, w / 2, h / 10);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.function).getVisibility());
        assertEquals("收到:  0xff 0x55 0x01 0x0c 0x0d", list.getAdapter().getItem(0));
    }

    /**
     * Only ACTION_DOWN is sent, straight to onTouchEvent, and each call counts as one touch.
     */
    private static void touch(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void devicesMenuConnectsToThePickedDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("paired");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        MainActivity main = launch();
        shadowOf(main).getNextStartedActivity();
        // The menu item must be handled and must start DeviceListActivity for a result. Its intent
        // is reused to build the list and to return the result.
        assertTrue(shadowOf(main).clickMenuItem(R.id.secure_connect_scan));
        Intent forList = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), forList.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, forList).setup().get();
        ListView pairedList = list.findViewById(R.id.paired_devices);
        // Entries read as name, a newline, then address.
        assertEquals("paired\n00:11:22:33:44:55", pairedList.getAdapter().getItem(0));
        list.findViewById(R.id.button_scan).performClick();
        // Scanning starts discovery and sets the scanning title. The finished broadcast replaces
        // it with select_device.
        assertTrue(adapter.isDiscovering());
        assertEquals(app.getString(R.string.scanning), list.getTitle().toString());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("found");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Idle.forMillis(50);
        assertEquals(app.getString(R.string.select_device), list.getTitle().toString());
        ListView newList = list.findViewById(R.id.new_devices);
        assertEquals("found\n66:77:88:99:AA:BB", newList.getAdapter().getItem(0));
        // Tapping a found device finishes the list with RESULT_OK. receiveResult passes its result
        // intent back to the main screen.
        shadowOf(newList).performItemClick(0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        shadowOf(main).receiveResult(forList, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        Idle.forMillis(50);
        // The connecting title shows first, and the further 500 ms lets the link reach
        // STATE_CONNECTED.
        assertEquals(app.getString(R.string.title_connecting), main.getTitle().toString());
        Idle.forMillis(500);
        BluetoothService link = main.mainService.getBlueService();
        assertEquals(BluetoothService.STATE_CONNECTED, link.getState());
    }

    @Test
    public void devicesListWithNothingPairedOrFoundSaysSo() throws Exception {
        DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
        ListView pairedList = list.findViewById(R.id.paired_devices);
        // With nothing bonded, the list holds the none_paired text. Tapping it must not finish the
        // activity.
        assertEquals(app.getString(R.string.none_paired), pairedList.getAdapter().getItem(0));
        shadowOf(pairedList).performItemClick(0);
        assertFalse(list.isFinishing());
        list.findViewById(R.id.button_scan).performClick();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Idle.forMillis(50);
        ListView newList = list.findViewById(R.id.new_devices);
        assertEquals(app.getString(R.string.none_found), newList.getAdapter().getItem(0));
    }

    @Test
    public void discoverableAndExitFromTheMenu() throws Exception {
        MainActivity main = launch();
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).clickMenuItem(R.id.discoverable);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
        // The request asks for 300 seconds of discoverability.
        assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        shadowOf(main).clickMenuItem(R.id.exit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes only the dialog. Confirming stops MainService, unbinds at least one
        // connection and finishes the activity.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Idle.forMillis(50);
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.forMillis(50);
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void autoStartDialogShowsOncePerProcessWhenTheBootReceiverIsDisabled() throws Exception {
        // Resetting the static isDialogShown makes the test act as a new process. Disabling
        // UndeathReceiver is what brings the dialog up.
        ReflectionHelpers.setStaticField(MainActivity.class, "isDialogShown", false); // a new process
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, UndeathReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_open_setting).performClick();
        assertFalse(dialog.isShowing());
        // A second launch in the same process adds no dialog, so the latest dialog is still the
        // dismissed one.
        launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewerVersionAtTheUpdateServerOffersItsDownload() throws Exception {
        String apk = "http://127.0.0.1:18099/bluetooth-2.0.apk";
        // The server offers version code 2 named 2.0, one above the 1 of the same-version test,
        // and its apk link is what the download must carry.
        UpdateServer server = new UpdateServer(app.getString(R.string.update_url), 2, "2.0", apk);
        try {
            MainActivity main = launch();
            // Polls up to 100 times at 50 ms each, about five seconds, for the offer dialog.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Idle.forMillis(50);
            }
            shadowOf(main).getNextStartedActivity();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Idle.forMillis(50);
            // Confirming opens the apk link with ACTION_VIEW.
            Intent download = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(apk, download.getDataString());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void theSameVersionOrNoServerOffersNothing() throws Exception {
        UpdateServer server = new UpdateServer(app.getString(R.string.update_url), 1, "1.0", "http://127.0.0.1:18099/a.apk");
        try {
            launch();
            // Waits until the server has seen exactly one request, then 300 ms more, so the answer
            // has been read and still offers nothing.
            for (int i = 0; i < 100 && server.requests.get() == 0; i++) {
                Idle.forMillis(50);
            }
            assertEquals(1, server.requests.get());
            Idle.forMillis(300);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop();
        }
        // With the server stopped, the request cannot be answered, and no dialog may appear
        // either.
        launch();
        Idle.forMillis(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
