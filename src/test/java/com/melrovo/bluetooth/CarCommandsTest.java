/*
 * Drives MainService end to end over Bluetooth, with CarHeadUnit playing the car. The test
 * installs six map apps and one music app through Phone, starts the service and connects. It then
 * sends each command frame and checks the frame that comes back, or the activity or broadcast the
 * command causes. Replies are fetched by type with Idle.reply, and Idle.forMillis gives the
 * service time before started activities or broadcasts are inspected.
 */
package com.melrovo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.eric.bluetooth.manager.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.CarBluetoothAdapter;
import standin.CarHeadUnit;
import standin.Idle;

/** The car's questions and commands, answered by the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarBluetoothAdapter.class)
public class CarCommandsTest {

    @Test
    public void theCarsCommandsGetTheirReplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] maps = {"com.autonavi.minimap", "com.baidu.BaiduMap", "com.google.android.apps.maps",
                "com.sogou.map.android.maps", "com.tencent.map", "com.autonavi.xmgd.navigator"};
        for (int i = 0; i < maps.length; i++) {
            Phone.install(maps[i], "地图" + i);
        }
        Phone.install("com.tencent.qqmusic", "音乐");
        // Bluetooth is switched on before the service starts, so the service has an adapter to
        // listen on.
        BluetoothAdapter.getDefaultAdapter().enable();
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        CarHeadUnit car = CarHeadUnit.connect();

        // 0x04 version, 0x05 awake (screen on: 0), 0x06 map state, 0x08 pixels
        car.send(CarHeadUnit.frame(0x04));
        assertArrayEquals(CarHeadUnit.frame(0x03, 1), Idle.reply(car, 0x03));
        car.send(CarHeadUnit.frame(0x05));
        assertArrayEquals(CarHeadUnit.frame(0x04, 0), Idle.reply(car, 0x04));
        car.send(CarHeadUnit.frame(0x06));
        assertArrayEquals(CarHeadUnit.frame(0x05, 0), Idle.reply(car, 0x05));
        // Using a map app changes the map state reply from 0 to 1.
        Phone.use(maps[2]);
        car.send(CarHeadUnit.frame(0x06));
        assertArrayEquals(CarHeadUnit.frame(0x05, 1), Idle.reply(car, 0x05));
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        car.send(CarHeadUnit.frame(0x08));
        // Width and height each go out as a high byte and a low byte: a width of 1080 would be
        // sent as 4 and 56, since 4 * 256 + 56 = 1080.
        assertArrayEquals(CarHeadUnit.frame(0x02, w >> 8, w & 0xff, h >> 8, h & 0xff),
                Idle.reply(car, 0x02));

        // 0x09 navigation apps: the count, then the list in frames of up to five
        car.send(CarHeadUnit.frame(0x09, 1));
        // The six installed map apps appear as 0 and 6 after the echoed 1; the music app is not
        // counted.
        assertArrayEquals(CarHeadUnit.frame(0x09, 1, 0, 6), Idle.reply(car, 0x09));
        List<String> names = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // Six entries in frames of up to five make two frames, five entries and then one, as the
        // count check below requires.
        for (int frames = 0; frames < 2; frames++) {
            byte[] list = Idle.reply(car, 0x0a);
            int appsInFrame = 0;
            // Entries start at index 4 and the last byte is left out. Each entry is a two-byte
            // position, a two-byte id, a length byte and that many bytes of UTF-16BE name, so
            // "地图2", three characters, takes 5 + 6 = 11 bytes.
            for (int i = 4; i < list.length - 1; i += 5 + list[i + 4]) {
                // Positions run 1, 2, 3 and so on across both frames, always one more than the
                // number of names read so far.
                assertEquals(names.size() + 1, ((list[i] & 0xff) << 8) | (list[i + 1] & 0xff));
                ids.add(((list[i + 2] & 0xff) << 8) | (list[i + 3] & 0xff));
                names.add(new String(list, i + 5, list[i + 4], StandardCharsets.UTF_16BE));
                appsInFrame++;
            }
            assertEquals(frames == 0 ? 5 : 1, appsInFrame);
        }
        assertEquals(6, names.size());
        assertEquals(true, names.contains("地图2"));

        // 0x0a opens the app with an id from that list, then reports it as the current app
        int id = ids.get(names.indexOf("地图4"));
        // Old replies are cleared, so the 0x05 reply checked afterwards is one sent after the
        // launch.
        car.clearReplies();
        // The id is sent as two bytes, high then low.
        car.send(CarHeadUnit.frame(0x0a, id >> 8, id & 0xff));
        Idle.forMillis(300);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(maps[4], maps[4] + ".Main"), opened.getComponent());
        // With maps[4] in use after the launch, the map state must read 1 again.
        Phone.use(maps[4]);
        assertArrayEquals(CarHeadUnit.frame(0x05, 1), Idle.reply(car, 0x05));

        // 0x0c shows the car launcher
        car.send(CarHeadUnit.frame(0x0c));
        Idle.forMillis(300);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 0x0e media keys go to the music app's media-button receiver
        ComponentName receiver = new ComponentName("com.tencent.qqmusic", "com.tencent.qqmusic.Keys");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        // Index 0 is filler, so that keys[key] lines up with the car's key values 1 to 4:
        // previous, next, play, pause.
        int[] keys = {0, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE};
        for (int key = 1; key <= 4; key++) {
            // Cleared on each round, so that only this key's broadcasts are searched.
            shadowOf(app).clearBroadcastIntents();
            car.send(CarHeadUnit.frame(0x0e, key));
            Idle.forMillis(400);
            Intent down = null;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                // Only the first media-button broadcast is taken, and it must carry the key-down
                // event.
                if (down == null && Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
                    down = sent;
                }
            }
            // The broadcast must be addressed to the music app's package, where the receiver
            // registered above lives.
            assertEquals("com.tencent.qqmusic", down.getPackage());
            KeyEvent event = down.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(KeyEvent.ACTION_DOWN, event.getAction());
            assertEquals(keys[key], event.getKeyCode());
        }
    }
}
