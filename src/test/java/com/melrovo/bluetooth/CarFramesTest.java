/*
 * Keeps one MainService and one car link through a run of disturbances: several frames in one
 * send, malformed bytes, Bluetooth switched off and on, an ACL disconnect, the car dropping the
 * link, and the service destroyed and created again. After each one, a 0x0b frame must still come
 * back unchanged, which shows that both the link and the command handling are alive. The server
 * socket listening before each break is kept in before and passed to CarHeadUnit.connect to
 * reconnect.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import com.eric.bluetooth.manager.BluetoothService;
import com.eric.bluetooth.manager.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.CarBluetoothAdapter;
import standin.CarHeadUnit;
import standin.Idle;

/** Frames queued in order, bad frames dropped, the link through Bluetooth off and on and lost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarBluetoothAdapter.class)
public class CarFramesTest {

    @Test
    public void framesRunInOrderBadOnesAreDroppedAndTheLinkComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        MainService service = controller.get();
        CarHeadUnit car = CarHeadUnit.connect();

        // frames of different lengths in one read run one after the other (0x0b echoes a frame back)
        car.send(CarHeadUnit.frame(0x0b, 9, 1), CarHeadUnit.frame(0x04), CarHeadUnit.frame(0x0b, 2));
        // Replies come back in the order sent, with the 0x04 reply between the two echoes, so
        // frames carrying two, zero and one values are split apart correctly.
        assertArrayEquals(CarHeadUnit.frame(0x0b, 9, 1), Idle.reply(car, 0x0b));
        assertArrayEquals(CarHeadUnit.frame(0x03, 1), Idle.reply(car, 0x03));
        assertArrayEquals(CarHeadUnit.frame(0x0b, 2), Idle.reply(car, 0x0b));

        // a frame too short and bytes without the header are dropped; the next frame still runs
        car.send(new byte[] {(byte) 0xff, 0x55});
        // Each bad send gets time to be dropped before the next one arrives, so the later echo can
        // only come from the valid frame.
        Idle.forMillis(300);
        car.send(new byte[] {0x01, 0x02, 0x01, 0x0b, 0x07, 0x0a});
        Idle.forMillis(300);
        car.send(CarHeadUnit.frame(0x0b, 3));
        assertArrayEquals(CarHeadUnit.frame(0x0b, 3), Idle.reply(car, 0x0b));

        // Bluetooth off stops the link, on listens again
        BluetoothServerSocket before = CarHeadUnit.listening();
        adapter.disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Idle.forMillis(100);
        // Turning Bluetooth off must end in STATE_NONE, the state that BluetoothService.stop()
        // sets.
        assertEquals(BluetoothService.STATE_NONE, service.getBlueService().getState());
        adapter.enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The 4500 ms wait gives the service time to start listening again after Bluetooth comes
        // back.
        Idle.forMillis(4500);
        assertEquals(BluetoothService.STATE_LISTEN, service.getBlueService().getState());
        car = CarHeadUnit.connect(before);
        car.send(CarHeadUnit.frame(0x0b, 4));
        assertArrayEquals(CarHeadUnit.frame(0x0b, 4), Idle.reply(car, 0x0b));

        // an ACL disconnect recovers: screen back to free, launcher closed, state 3; then listens
        before = CarHeadUnit.listening();
        BluetoothDevice carDevice = adapter.getRemoteDevice(CarHeadUnit.ADDRESS);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, carDevice));
        Idle.forMillis(100);
        assertEquals(3, Phone.lastState());
        assertNotNull(Phone.lastBroadcast("action.da.finish_launcher"));
        // With a default of 0, a missing orientation extra fails this check.
        assertEquals(-1, Phone.lastOrientation().getIntExtra("orientation", 0));
        car = CarHeadUnit.connect(before);

        // the car going away is a lost link: the app listens again
        before = CarHeadUnit.listening();
        // The car leaving ends ConnectedThread's read; connectionLost reports the loss and start()
        // listens again, so a new connection is accepted.
        car.disconnect();
        car = CarHeadUnit.connect(before);
        car.send(CarHeadUnit.frame(0x0b, 5));
        assertArrayEquals(CarHeadUnit.frame(0x0b, 5), Idle.reply(car, 0x0b));

        // the service destroyed lets go of its receivers and command task, so that, started again, it answers
        controller.destroy();
        // No receiver for ACTION_STATE_CHANGED may remain once the service is destroyed.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        before = CarHeadUnit.listening();
        // A new service must answer on a new link, which shows the destroyed one left nothing
        // behind that gets in its way.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        car = CarHeadUnit.connect(before);
        car.send(CarHeadUnit.frame(0x0b, 6));
        assertArrayEquals(CarHeadUnit.frame(0x0b, 6), Idle.reply(car, 0x0b));
    }
}
