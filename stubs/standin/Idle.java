package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * Part of the Android host (Robolectric): runs the main looper, its clock going on with real time,
 * while the app's own threads work.
 */
public final class Idle {
    private Idle() {
    }

    /** Runs the main looper until the car gets a frame with that command; null after ten seconds. */
    public static byte[] reply(CarHeadUnit car, int cmd) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            byte[] frame = car.reply(cmd, 50);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    /** Runs the main looper for that long. */
    public static void forMillis(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
