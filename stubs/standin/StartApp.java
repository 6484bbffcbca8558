package standin;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.melrovo.bluetooth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.PrintWriter;

/**
 * The app's start under the Android host (Robolectric), run by the README's start command; not a
 * test of the app. MainActivity is launched from the manifest's launcher intent, as the launcher
 * would; it starts and binds MainService, which listens on SPP. The car stand-in connects and sends
 * its handshake. What happens, and the main screen's status text before and after, is written to
 * target/start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarBluetoothAdapter.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (PrintWriter out = new PrintWriter("target/start.txt", "UTF-8")) {
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter.getDefaultAdapter().enable();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            Idle.forMillis(200);
            TextView state = (TextView) main.findViewById(R.id.da_state);
            out.println("launched " + launch.getComponent().flattenToShortString());
            out.println("status: " + state.getText());
            CarHeadUnit car = CarHeadUnit.connect();
            out.println("car connected to the app's SPP listener");
            byte[] handshake = CarHeadUnit.frame(0x01);
            car.send(handshake);
            out.println("car sent " + hex(handshake) + ", app replied " + hex(Idle.reply(car, 0x01)));
            Idle.forMillis(200);
            out.println("status: " + state.getText());
        }
    }

    private static String hex(byte[] frame) {
        StringBuilder text = new StringBuilder();
        for (byte b : frame == null ? new byte[0] : frame) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }
}
