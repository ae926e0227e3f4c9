/*
 * Feeds GPS fixes to the program through Robolectric's shadow LocationManager and blocks until
 * each one has been handled. The constructor hooks a counting callback onto GPSListener. fix()
 * then reads that count, simulates the location, waits for the count to rise and drains the main
 * looper, so the views already show the fix when it returns.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.GpsFixesTest;

/**
 * GPS fixes for the warning and recognition tests, given as the GPS receiver would, each waited
 * for until the program has handled it and drawn the result.
 */
final class TestDrive {
    private final Activity activity;
    private final AtomicInteger fixes = new AtomicInteger();

    TestDrive(Activity activity) {
        this.activity = activity;
        // After the program's own callbacks, so it has had each fix when this one counts it.
        RoboGuice.getInjector(activity).getInstance(GPSListener.class).registerCallback(l -> fixes.incrementAndGet(), false);
    }

    void fix(double lat, double lon, float bearing, float speed) {
        // The program asks for fixes at most every 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Location location = GpsFixesTest.fix(lat, lon, speed, bearing);
        // The count is read before the location is simulated. The wait below therefore needs a
        // callback that comes after this fix is given, not one left from an earlier fix.
        int seen = fixes.get();
        shadowOf((LocationManager) activity.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestSupport.await("the fix", 10000, () -> fixes.get() > seen);
        // Runs the main-looper work that the fix queued, such as view updates, before the caller
        // asserts on the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
