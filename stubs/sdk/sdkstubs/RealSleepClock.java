/*
 * Stand-in for the device clock's SystemClock.sleep, which really waits on a device. Robolectric's
 * paused clock only moves its fake time, so the SDK's polling waits (e.g. BluetoothCardReader
 * buildResultJson) would run their polls at once and time out; this sleeps for real, then moves
 * the fake clock as Robolectric does.
 */
package sdkstubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
