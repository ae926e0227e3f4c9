/*
 * Drives the injected GPSListener and GPSRealSpeed with fixes simulated through Robolectric's
 * LocationManager shadow, and checks that fixes count only between the application's start and
 * stop. The static fix helper builds a GPS Location dated now, and the Draradex tests reuse it.
 * Each test starts the program in one of two ways: through SelmemexApplication directly, or by
 * setting up CameraActivity. tearDown stops the program before the server.
 */
package ru.selmemex.android.model.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import standin.StandInServer;

/**
 * GPS fixes for the whole program: the application's start and stop run GPSListener, its fixes
 * reach the callbacks (current speed, a drive's mileage), and the simulator stands in for GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsFixesTest {
    private StandInServer server;
    private Context context;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = TestSupport.device();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    /** A GPS fix as the receiver gives it now. */
    public static Location fix(double lat, double lon, float speed, float bearing) {
        // Accuracy is always 5 m and both clocks are stamped at the time of the call, so every fix
        // is dated now on the wall clock and on the elapsed-realtime clock; speed is in metres per
        // second, as Location keeps it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private <T> T get(Class<T> type) {
        // The objects come from the injector of the test context; the assertions only hold because
        // the application uses these same instances.
        return RoboGuice.getInjector(context).getInstance(type);
    }

    @Test
    public void fixesReachTheCallbacksFromApplicationStartToStop() {
        // Both are fetched before start so the test holds the objects the started program feeds.
        GPSListener gps = get(GPSListener.class);
        GPSRealSpeed speed = get(GPSRealSpeed.class);
        SelmemexApplication.getInstance().start();

        // A speed of 20 m/s is 20 × 3.6 = 72 km/h, which is why the await compares getSpeed with
        // exactly 72f.
        shadowOf(locationManager).simulateLocation(fix(55.75, 37.62, 20, 90));
        TestSupport.await("the speed of the fix", 5000, () -> speed.getSpeed() == 72f);
        assertEquals(55.75, gps.getLocation().getLatitude(), 1e-9);

        SelmemexApplication.getInstance().stop();
        // After stop, no listener is registered for the GPS provider, so the next simulated fix
        // has nowhere to go.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locationManager).simulateLocation(fix(55.76, 37.62, 10, 90));
        // Idling flushes anything the 55.76 fix could have posted; the speed must stay at the
        // earlier 72 and stop has cleared the location to null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(72f, speed.getSpeed(), 0);
        assertEquals(null, gps.getLocation());
    }

    @Test
    public void simulatedGpsDrivesInsteadOfTheReceiver() {
        // The preference is committed synchronously before start, because start chooses between
        // the receiver and the simulator.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_simulateGps", true).commit();
        GPSListener gps = get(GPSListener.class);
        GPSRealSpeed speed = get(GPSRealSpeed.class);
        SelmemexApplication.getInstance().start();

        assertTrue(gps.isSimulating());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        TestSupport.await("a simulated fix", 5000, () -> gps.getLocation() != null);
        // The first simulated longitude is the baseline; a larger longitude later, together with a
        // positive speed, shows the simulator moving east.
        double longitude = gps.getLocation().getLongitude();
        TestSupport.await("simulated driving", 10000,
                () -> speed.getSpeed() > 0 && gps.getLocation().getLongitude() > longitude);

        SelmemexApplication.getInstance().stop();
        assertFalse(gps.isSimulating());
    }

    @Test
    public void slowDriveOnTheCameraScreenEndsWithItsMileage() {
        // setup takes CameraActivity through create, start and resume, and nothing else starts GPS
        // in this test.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        // 40 fixes 0.5 m apart, 250 ms apart: about 7 km/h, so under a metre per fix.
        double step = 0.5 / 111195.0;
        for (int i = 0; i < 40; i++) {
            // Each fix comes 250 ms of looper time after the last, so 0.5 m per 250 ms is 2 m/s,
            // the speed passed to fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            shadowOf(locationManager).simulateLocation(fix(55.75 + i * step, 37.62, 2, 0));
        }
        TextView label = screen.get().findViewById(R.id.current_speed);
        // The 40 fixes leave 39 gaps of 0.5 m, which is 19.5 m in all; the label and the drive-end
        // log both show this as 19 m.
        String distance = context.getString(R.string.debug_distance) + " 19 m";
        TestSupport.await("the last fix's mileage", 5000, () -> label.getText().toString().contains(distance));

        // Tearing the screen down ends the drive, and the mileage is logged under the
        // SelmemexApplication tag.
        screen.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("SelmemexApplication").stream()
                .anyMatch(log -> log.msg.startsWith("Drive ended: 19 m")));
    }
}
