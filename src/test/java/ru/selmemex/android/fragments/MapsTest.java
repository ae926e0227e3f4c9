/*
 * Exercises the full map screen and the camera screen's mini map under Robolectric by feeding GPS
 * fixes through the shadow LocationManager and waiting for each GoogleMap camera to settle. drive
 * builds one fix at a fixed longitude with the given latitude, speed and bearing, and awaitCamera
 * polls the camera position until target, zoom, bearing and tilt all match. The expected zoom
 * comes from ZoomCalculator for the speed in km/h, and locking north shows as bearing 0 and tilt 0
 * instead of the heading with a 45 tilt. Every test starts the server and device in setup and
 * stops the program and server in teardown.
 */
package ru.selmemex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.activities.MapActivity;
import standin.StandInServer;
import unnamed.ZoomCalculator;

/**
 * The full map opened from the camera screen and the mini map on it: both follow the position with
 * the speed's zoom and the heading, or north up when locked.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = TestSupport.device();
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    private void drive(double lat, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        // Longitude is fixed and only latitude changes between fixes, so each new fix gives a
        // target awaitCamera can tell apart from the last.
        location.setLongitude(37.62);
        location.setSpeed(speed);
        location.setBearing(bearing);
        // Both the wall time and the elapsed realtime are set to now, so the fix carries current
        // times on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to the listeners registered for the GPS
        // provider.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Waits until the map's camera is on the point with this zoom, bearing and tilt; a camera
     * change the map counts as manual pauses the following for 10 s.
     */
    private static void awaitCamera(GoogleMap map, double lat, float zoom, float bearing, float tilt) {
        TestSupport.await("the map at " + lat, 25000, () -> {
            CameraPosition camera = map.getCameraPosition();
            // Latitude is matched within 1e-9 since it passes through double arithmetic; zoom,
            // bearing and tilt must equal the expected floats exactly.
            return Math.abs(camera.target.latitude - lat) < 1e-9 && camera.zoom == zoom
                    && camera.bearing == bearing && camera.tilt == tilt;
        });
    }

    @Test
    public void fullMapFollowsThePositionAgainAfterAPauseAndLocksNorth() {
        // With the mini map turned off, the camera screen has no mini_map fragment and shows the
        // full-map button instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_enableMiniMap", false).commit();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        assertNull(camera.get().getSupportFragmentManager().findFragmentByTag("mini_map"));
        View fullMapButton = camera.get().findViewById(R.id.fullMapButton);
        assertEquals(View.VISIBLE, fullMapButton.getVisibility());

        fullMapButton.performClick();
        Intent next = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(camera.get().isFinishing());
        // The camera screen is finishing after the click; it is paused before the map screen is
        // built and stopped and destroyed after, in the order of a real switch.
        camera.pause();
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, next).setup();
        camera.stop().destroy();
        GoogleMap map = ((MapFragment) screen.get().getSupportFragmentManager().findFragmentByTag("map")).getMap();

        drive(55.75, 20, 90);
        // Speed is in metres per second: 20 m/s is 72 km/h, and 5 m/s below is 18 km/h, which is
        // what ZoomCalculator takes.
        awaitCamera(map, 55.75, ZoomCalculator.zoomForSpeed(72), 90, 45);

        // After a pause and resume the map must follow the next fix again, with the zoom for 18
        // km/h and heading 180.
        screen.pause().resume();
        drive(55.751, 5, 180);
        awaitCamera(map, 55.751, ZoomCalculator.zoomForSpeed(18), 180, 45);

        // The lock is read on the next fix without restarting the screen: bearing and tilt drop to
        // 0 while the zoom still follows the speed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_lockFullMapNorth", true).commit();
        drive(55.752, 5, 180);
        awaitCamera(map, 55.752, ZoomCalculator.zoomForSpeed(18), 0, 0);
        screen.pause().stop().destroy();
    }

    @Test
    public void reCreatedMapScreenKeepsOneMapAndOneMiniCameraAndFollows() {
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class).setup();
        screen.recreate();
        // Idling lets the recreated screen finish restoring its fragments before they are counted;
        // exactly one of each must remain.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = screen.get().getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.stream().filter(f -> f instanceof MapFragment).count());
        assertEquals(1, fragments.stream().filter(f -> f instanceof MiniCameraFragment).count());

        drive(55.75, 20, 90);
        // The map fragment is looked up again because the one found before recreation belonged to
        // the destroyed screen.
        awaitCamera(((MapFragment) screen.get().getSupportFragmentManager().findFragmentByTag("map")).getMap(),
                55.75, ZoomCalculator.zoomForSpeed(72), 90, 45);
        screen.pause().stop().destroy();
    }

    @Test
    public void miniMapOnTheCameraScreenFollowsLocksNorthAndOpensTheFullMap() {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        MiniMapFragment miniMap = (MiniMapFragment) camera.get().getSupportFragmentManager().findFragmentByTag("mini_map");
        // With no preference written the mini map is present, and the full-map button is gone.
        assertEquals(View.GONE, camera.get().findViewById(R.id.fullMapButton).getVisibility());
        GoogleMap map = ((MapView) miniMap.getView().findViewById(R.id.miniMapView)).getMap();

        drive(55.75, 20, 90);
        // The mini map takes its zoom from zoomForSpeedMini for the same 72 km/h.
        awaitCamera(map, 55.75, ZoomCalculator.zoomForSpeedMini(72), 90, 45);

        miniMap.getView().findViewById(R.id.bearingLockButton).performClick();
        // The lock button writes the preference itself, and the next fix shows the map north up
        // with no tilt.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_lockMiniMapNorth", false));
        drive(55.751, 20, 90);
        awaitCamera(map, 55.751, ZoomCalculator.zoomForSpeedMini(72), 0, 0);

        // A click on the mini map view opens the full map screen.
        miniMap.getView().performClick();
        assertEquals(MapActivity.class.getName(),
                shadowOf(camera.get()).getNextStartedActivity().getComponent().getClassName());
        camera.pause().stop().destroy();
    }
}
