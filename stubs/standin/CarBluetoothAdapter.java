package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the car head-unit stand-in (not the product): Robolectric's Bluetooth adapter shadow,
 * which also remembers the last server socket the app listens on, so that the car can connect to it.
 */
@Implements(BluetoothAdapter.class)
public class CarBluetoothAdapter extends ShadowBluetoothAdapter {
    static volatile BluetoothServerSocket listening;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
            throws IOException {
        listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        return listening;
    }
}
