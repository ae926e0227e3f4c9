/*
 * Keeps a full-screen Google map following the device's GPS position. onMapReady styles the map,
 * sets the injected GPS listener as its location source and starts a 2 s timer. On the UI thread,
 * that timer recentres, zooms by speed and tilts the camera. A map tap, or a camera move away from
 * the last computed position, turns following off for 10 s. onPause detaches the location source
 * and cancels both timers, and onResume restores them once the map exists. The attached panel's
 * bottom margin follows the north-up setting.
 */
package ru.selmemex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.SelmemexLocation;

import unnamed.SettingsReaderImpl;
import unnamed.ZoomCalculator;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {
    final static float DEFAULT_ZOOM = 16;
    final static float ZOOM_STEP = 2;
    final static float MAX_ZOOM_OUT = 10;
    final static String TAG = MapFragment.class.getSimpleName();
    final static int ANIMATION_DURATION = 500; // ms
    GoogleMap map;
    Timer locationTimer;
    GPSListener gpsListener;
    /**
     * Zoom last computed from speed. onCameraChange compares the camera zoom with it to tell a
     * user gesture from the timer's own moves.
     */
    float zoom;
    float lastZoom;
    /**
     * Latest GPS fix, updated on every tick even while following is paused. It is null until the
     * first fix arrives, and onCameraChange ignores changes until then.
     */
    LatLng currentLocation;
    /**
     * When false, ticks still update zoom and currentLocation but leave the camera alone.
     * pauseAutoLocate clears it for 10 s.
     */
    boolean autoLocate = true;
    private RelativeLayout panel;
    /**
     * Refreshed from the full-map north lock setting on each tick. True gives bearing 0, no tilt
     * and zero panel margins.
     */
    boolean northUp = false;
    Timer autoLocateTimer;
    private SettingsReaderImpl prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        gpsListener = RoboGuice.getInjector(getActivity()).getInstance(GPSListener.class);
        prefs = new SettingsReaderImpl(getActivity());
        // onPause detached the location source and cancelled both timers; the first time,
        // onMapReady sets them up instead.
        if (map != null) {
            autoLocate = true;
            map.setLocationSource(gpsListener);
            startFollowing();
        }
    }

    public void setPanel(RelativeLayout panel) {
        this.panel = panel;
    }

    private void updatePanelMargins() {
        if (panel == null)
            return;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        if (northUp) {
            params.setMargins(0, 0, 0, 0);
        } else {
            // The bottom margin is set only while it is still 0, so later ticks do not push the
            // panel further down. The value is (-height)/3*2 in integer steps: a height of 300
            // gives -200, and 100 gives -33*2 = -66. An unmeasured height of 0 yields 0, so the
            // next tick tries again. Switching to north-up resets it to 0, so it is applied again
            // afterwards.
            if (params.bottomMargin == 0)
                params.setMargins(0, 0, 0, (-panel.getMeasuredHeight() / 3 * 2));
        }
        panel.setLayoutParams(params);
    }

    @Override
    public void onPause() {
        if (map != null)
            map.setLocationSource(null);
        if (locationTimer != null)
            locationTimer.cancel();
        // Cancelling this timer can leave autoLocate false, and onResume sets it back to true.
        if (autoLocateTimer != null)
            autoLocateTimer.cancel();
        super.onPause();
    }

    /**
     * Cancelling the previous timer first restarts the 10 s from the latest tap or camera move.
     * For example, taps at 0 s and 6 s resume following at 16 s.
     */
    private void pauseAutoLocate() {
        unnamed.Logger.getInstance().info(TAG, "Cancel auto location");
        if (autoLocateTimer != null)
            autoLocateTimer.cancel();
        autoLocate = false;
        autoLocateTimer = new Timer();
        autoLocateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                autoLocate = true;
            }
        }, 1000 * 10);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null)
            return;
        // If the style resource is missing, the map keeps its default style.
        try {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json));
        } catch (Resources.NotFoundException ignored) {
        }

        map.setLocationSource(gpsListener);
        map.setMyLocationEnabled(true);
        map.setTrafficEnabled(true);

        // moveCamera below then jumps straight to the last known GPS fix at the same zoom, when
        // one exists.
        map.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
        map.getUiSettings().setZoomControlsEnabled(false);

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), DEFAULT_ZOOM));
            }
        }

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                pauseAutoLocate();
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition camera) {
                unnamed.Logger.getInstance().info(TAG, "New camera position: " + camera);
                if (currentLocation == null)
                    return;
                // A camera counts as moved by the user when its zoom differs from the last
                // computed zoom, or when its target is more than 0.00002 degrees from the last fix
                // in latitude or longitude. For example, a fix at latitude 55.750000 and a target
                // at 55.750030 differ by 0.00003, which pauses following.
                boolean manual = (camera.zoom != zoom) ||
                        (Math.abs(currentLocation.latitude - camera.target.latitude) > 0.00002) ||
                        (Math.abs(currentLocation.longitude - camera.target.longitude) > 0.00002);
                if (manual) {
                    pauseAutoLocate();
                }
            }
        });

        // onResume only starts following when map is already set, so the first start happens here.
        startFollowing();
    }

    /**
     * Recentres the map on the GPS position every 2 s until onPause cancels the timer.
     */
    private void startFollowing() {
        // A cancelled Timer cannot be scheduled again, so each start cancels the old one and
        // creates a fresh timer. This also keeps repeated starts from running two timers at once.
        if (locationTimer != null)
            locationTimer.cancel();
        locationTimer = new Timer();
        locationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks that arrive after the fragment is detached are dropped.
                Activity activity = getActivity();
                if (activity == null) return;
                // Map calls are posted to the UI thread, as GoogleMap requires.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        map.setMyLocationEnabled(true);
                        Location l = map.getMyLocation();
                        // Without a fix the tick changes nothing, currentLocation included.
                        if (l == null)
                            return;
                        SelmemexLocation location = new SelmemexLocation(l);
                        northUp = prefs.isLockFullMapNorth();
                        zoom = ZoomCalculator.zoomForSpeed(location.currentSpeedKmH());
                        // zoom and currentLocation are updated even while following is paused, so
                        // the camera-change check always uses the latest fix.
                        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        if (autoLocate) {
                            // Heading-up mode turns the camera to the GPS bearing with a 45 degree
                            // tilt, while north-up keeps both bearing and tilt at 0.
                            int bearing = northUp ? 0 : (int) location.getBearing();
                            int tilt = northUp ? 0 : 45;
                            updatePanelMargins();
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(currentLocation).zoom(zoom).tilt(tilt).bearing(bearing).build());
                            // The 500 ms animation ends well inside the 2 s tick period.
                            map.animateCamera(cameraUpdate, ANIMATION_DURATION, null);
                            lastZoom = zoom;
                        }
                    }
                });
            }
        }, 0, (1000 * 2));
    }
}
