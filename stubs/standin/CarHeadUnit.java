package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the car head unit (a device, not rebuilt here). It connects over Robolectric's
 * Bluetooth shadows to the app's SPP listener (run the test with CarBluetoothAdapter as a shadow),
 * sends frames {@code ff 55 LEN CMD DATA.. SUM} and collects the frames the app sends back, checking
 * each one's XOR sum. It answers nothing by itself: every reply comes from the app.
 */
public class CarHeadUnit {
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final OutputStream toApp;
    private final InputStream fromApp;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile boolean connected = true;

    private CarHeadUnit(BluetoothSocket socket) {
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(this::readReplies, "car-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits for the app to listen on a server socket other than {@code previous}, and connects to it. */
    public static CarHeadUnit connect(BluetoothServerSocket previous) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (CarBluetoothAdapter.listening == null || CarBluetoothAdapter.listening == previous) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the app is not listening on SPP");
            }
            Thread.sleep(20);
        }
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(car).setName("car");
        return new CarHeadUnit(shadowOf(CarBluetoothAdapter.listening).deviceConnected(car));
    }

    public static CarHeadUnit connect() throws InterruptedException {
        return connect(null);
    }

    /** The server socket the app listens on now. */
    public static BluetoothServerSocket listening() {
        return CarBluetoothAdapter.listening;
    }

    /** A frame {@code ff 55 LEN CMD DATA.. SUM}, LEN counting CMD and DATA, SUM the XOR of LEN to the last data byte. */
    public static byte[] frame(int cmd, int... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xff;
        frame[1] = 0x55;
        frame[2] = (byte) (data.length + 1);
        frame[3] = (byte) cmd;
        for (int i = 0; i < data.length; i++) {
            frame[4 + i] = (byte) data[i];
        }
        for (int i = 2; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** Writes bytes to the app in one write, so that the app reads them in one read. */
    public void send(byte[]... frames) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            all.write(frame);
        }
        toApp.write(all.toByteArray());
        toApp.flush();
    }

    /** The next frame from the app with that command, skipping others; null when none comes in time. */
    public byte[] reply(int cmd, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long left;
        while ((left = deadline - System.currentTimeMillis()) > 0) {
            byte[] frame = replies.poll(left, TimeUnit.MILLISECONDS);
            if (frame != null && (frame[3] & 0xff) == cmd) {
                return frame;
            }
        }
        return null;
    }

    /** Forgets the frames received so far. */
    public void clearReplies() {
        replies.clear();
    }

    /** The car goes away: the app's read of the link ends. */
    public void disconnect() throws IOException {
        connected = false;
        toApp.close();
    }

    private void readReplies() {
        try {
            while (connected) {
                if (readByte() != 0xff || readByte() != 0x55) {
                    continue;
                }
                int len = readByte();
                byte[] frame = new byte[len + 4];
                frame[0] = (byte) 0xff;
                frame[1] = 0x55;
                frame[2] = (byte) len;
                byte sum = (byte) len;
                for (int i = 3; i < frame.length; i++) {
                    frame[i] = (byte) readByte();
                    if (i < frame.length - 1) {
                        sum ^= frame[i];
                    }
                }
                if (sum != frame[frame.length - 1]) {
                    throw new IllegalStateException("bad sum in a frame from the app");
                }
                replies.add(frame);
            }
        } catch (IOException | InterruptedException e) {
            connected = false;
        }
    }

    // Polls, since a piped stream throws on a read while its last writer thread has ended.
    private int readByte() throws IOException, InterruptedException {
        while (fromApp.available() == 0) {
            if (!connected) {
                throw new InterruptedException("disconnected");
            }
            Thread.sleep(5);
        }
        return fromApp.read();
    }
}
