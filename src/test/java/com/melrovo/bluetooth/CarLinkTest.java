/*
 * Runs one car session from start to reconnect. The app is opened through its own launch intent,
 * its service must listen, and a CarHeadUnit connects and sends frames whose replies are checked:
 * the handshake, then the version, the screen width and the map-in-use report. Process and usage
 * changes then drive new map-in-use reports. Pressing reconnect must drop back to the disconnected
 * text and open a new listening socket that a second CarHeadUnit reaches. The Config installs
 * CarBluetoothAdapter as the shadow of the adapter.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.eric.bluetooth.manager.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.CarBluetoothAdapter;
import standin.CarHeadUnit;
import standin.Idle;

/** The app started from the launcher, the car's handshake, and reconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarBluetoothAdapter.class)
public class CarLinkTest {

    /**
     * The steps must run in this order, because each reply is read in the state the step before it
     * left.
     */
    @Test
    public void startListensAndTheCarHandshakeConnectsTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The map package is installed before launch, yet the first 0x05 reply is still 0, because
        // nothing has it in front or in use.
        Phone.install("com.autonavi.minimap", "Map");
        BluetoothAdapter.getDefaultAdapter().enable();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Gives the service 100 ms to start listening before the screen text and the link state
        // are read.
        Idle.forMillis(100);
        TextView state = main.findViewById(R.id.da_state);
        assertEquals(app.getString(R.string.bluetooth_disconnect), state.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.blueSetting).getVisibility());
        assertNotNull(shadowOf(main.mainService).getLastForegroundNotification());
        assertEquals(BluetoothService.STATE_LISTEN, main.mainService.getBlueService().getState());

        CarHeadUnit car = CarHeadUnit.connect();
        car.send(CarHeadUnit.frame(0x01));
        // The handshake frame 0x01 must be answered with 0x01, 0x01. Only after that does the
        // screen show the app name and the reconnect button, and hide the Bluetooth settings
        // button.
        assertArrayEquals(CarHeadUnit.frame(0x01, 0x01), Idle.reply(car, 0x01));
        assertEquals(2, Phone.lastState());
        assertEquals(app.getString(R.string.app_name), state.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_reconnect).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.blueSetting).getVisibility());
        assertArrayEquals("version", CarHeadUnit.frame(0x03, 1), Idle.reply(car, 0x03));
        byte[] pixel = Idle.reply(car, 0x02);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The width comes back big-endian in bytes 4 and 5. Masking with 0xff undoes Java's signed
        // bytes, so a width of 1080 arrives as 0x04, 0x38 and rebuilds to 1080.
        assertEquals(width, ((pixel[4] & 0xff) << 8) | (pixel[5] & 0xff));
        assertArrayEquals("no map running", CarHeadUnit.frame(0x05, 0), Idle.reply(car, 0x05));

        // the monitor reports the app in use as it changes: a navigation app in front is type 1, then none
        car.clearReplies();
        ActivityManager.RunningAppProcessInfo map =
                new ActivityManager.RunningAppProcessInfo("com.autonavi.minimap", 1, null);
        map.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        map.processState = 2;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(map));
        assertArrayEquals(CarHeadUnit.frame(0x05, 1), Idle.reply(car, 0x05));
        // With processState 6 the same foreground process no longer counts, so the report falls
        // back to 0.
        map.processState = 6;
        shadowOf(am).setProcesses(Collections.singletonList(map));
        assertArrayEquals(CarHeadUnit.frame(0x05, 0), Idle.reply(car, 0x05));
        // Clearing first means the next 0x05 read cannot be the earlier report of 0. Phone.use
        // then marks the map as used, and the report goes back to 1.
        car.clearReplies();
        Phone.use("com.autonavi.minimap");
        assertArrayEquals(CarHeadUnit.frame(0x05, 1), Idle.reply(car, 0x05));

        // reconnect: the service recovers (state 3) and listens again for the car
        BluetoothServerSocket first = CarHeadUnit.listening();
        main.findViewById(R.id.btn_reconnect).performClick();
        Idle.forMillis(100);
        assertEquals(3, Phone.lastState());
        assertEquals(app.getString(R.string.bluetooth_disconnect), state.getText().toString());
        // The second car connects through the socket captured before the click. After that a
        // different socket must be listening, and the new link answers the handshake as the first
        // one did.
        CarHeadUnit again = CarHeadUnit.connect(first);
        assertNotSame(first, CarHeadUnit.listening());
        again.send(CarHeadUnit.frame(0x01));
        assertArrayEquals(CarHeadUnit.frame(0x01, 0x01), Idle.reply(again, 0x01));
    }
}
