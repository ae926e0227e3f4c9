/*
 * Hosts a small MapView that follows the GPS position and rotates a compass image to match the
 * camera bearing. Lifecycle calls are forwarded to the MapView. onMapReady styles the map, sets
 * the GPS listener as its location source and starts a 2 s timer. That timer moves the camera by
 * speed, rotates the compass and requests a map snapshot. The snapshot is shown in a static image
 * container, which onResume hides until a new one arrives. A tap asks a CameraActionListener host
 * to switch to the map, and the lock button toggles the mini-map north setting.
 */
package ru.selmemex.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.selmemex.android.R;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.SelmemexLocation;

import unnamed.CameraActionListener;
import unnamed.SettingsPreferences;
import unnamed.SettingsReaderImpl;
import unnamed.ZoomCalculator;

public class MiniMapFragment extends RoboFragment implements OnMapReadyCallback {
    final static float MIN_ZOOM = 2;
    private final static String TAG = MiniMapFragment.class.getSimpleName();
    @InjectView(R.id.miniMapView)
    MapView mapView;

    @InjectView(R.id.bearingLockButton)
    ImageButton bearingLockButton;
    @InjectView(R.id.compassBackgroundImageView)
    ImageView compassBackground;
    @InjectView(R.id.staticElementMapContainer)
    RelativeLayout staticMapContainer;
    @InjectView(R.id.staticMapImageView)
    ImageView staticMapImage;

    @InjectView(R.id.staticMapBackground)
    View staticMapBackground;
    /**
     * Mini-map north lock, read when the view is created. True gives bearing 0, no tilt and no top
     * padding.
     */
    boolean bearingLocked;

    @Inject
    GPSListener gpsListener;
    /**
     * Non-null once onMapReady has run, and onResume uses that to decide whether to restart
     * following.
     */
    Timer updateTimer;
    /**
     * Angle at which the last compass animation ended. It is not kept within 0..360, so each
     * animation can take the short way round.
     */
    private float currentBearing = 0;
    /**
     * Latest map snapshot, replaced by each snapshot callback.
     */
    private Bitmap snapshot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mini_map_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lock state is loaded here so the first onMapReady already pads and orients by it.
        bearingLocked = new SettingsReaderImpl(getActivity()).isLockMiniMapNorth();
        updateLockButton();

        mapView.getMapAsync(this);

        // A tap switches to the map only when the host implements CameraActionListener, and does
        // nothing otherwise.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof CameraActionListener) {
                    ((CameraActionListener) activity).switchToMap();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A MapView needs its host's lifecycle forwarded: onCreate here, and onResume, onPause and
        // onDestroy in the matching methods.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        unnamed.Logger.getInstance().info(TAG, "MiniMapFragment.onResume");
        super.onResume();
        // Hides the previous snapshot until the next snapshot callback makes the container opaque
        // again.
        staticMapContainer.setAlpha(0);
        mapView.onResume();
        // onPause cancelled the update timer; once the map has been ready, onMapReady starts it
        // again.
        if (updateTimer != null) {
            updateTimer.cancel();
            mapView.getMapAsync(this);
        }
    }

    private void captureSnapshot(final MapView mapView, final GoogleMap map) {
        // A view that is not laid out yet has zero size, so no snapshot is taken and the next tick
        // tries again.
        if (mapView.getWidth() <= 0 || mapView.getHeight() <= 0)
            return;
        if (snapshot == null)
            snapshot = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // The snapshot arrives later through the callback, which replaces the field and shows it
        // on the UI thread. If the fragment has detached by then, the bitmap is kept but not
        // shown.
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                Activity activity = getActivity();
                snapshot = bitmap;
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        staticMapContainer.setVisibility(View.VISIBLE);
                        staticMapContainer.setAlpha(1);
                        staticMapImage.setImageBitmap(snapshot);
                    }
                });
            }
        });
    }

    /**
     * Left and right padding of 130 px narrows the area the camera centres in. Heading-up adds 200
     * px at the top, which moves the target's on-screen centre 100 px down.
     */
    private void applyMapPadding(GoogleMap map) {
        if (bearingLocked) {
            map.setPadding(130, 0, 130, 0);
        } else {
            map.setPadding(130, 200, 130, 0);
        }
    }

    @Override
    public void onPause() {
        unnamed.Logger.getInstance().info(TAG, "MiniMapFragment.onPause");
        super.onPause();
        mapView.onPause();
        if (updateTimer != null)
            updateTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void updateLockButton() {
        if (bearingLocked) {
            bearingLockButton.setBackgroundResource(R.drawable.compass_button_locked);
        } else {
            bearingLockButton.setBackgroundResource(R.drawable.compass_button_unlocked);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        if (map == null)
            return;
        try {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json));
        } catch (Resources.NotFoundException ignored) {
        }

        // The placeholder background is removed once the map reports that it has finished loading.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        staticMapBackground.setVisibility(View.GONE);
                    }
                });
            }
        });

        map.setLocationSource(gpsListener);
        map.setMyLocationEnabled(true);

        applyMapPadding(map);

        map.setTrafficEnabled(true);
        map.getUiSettings().setCompassEnabled(false);

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                // The map starts at the last known GPS fix at zoom 8, until the first tick moves
                // it.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));

            }
        }

        // Each onMapReady makes a new timer, and onResume cancels the old one before requesting
        // the map again.
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (map == null)
                    return;
                Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mapView) {
                            map.setMyLocationEnabled(true);
                            Location l = map.getMyLocation();
                            // Without a fix nothing moves, and currentBearing stays as it was.
                            if (l == null)
                                return;
                            SelmemexLocation selmemexLocation = new SelmemexLocation(l);
                            int bearing = bearingLocked ? 0 : (int) selmemexLocation.getBearing();

                            int tilt = bearingLocked ? 0 : 45;
                            CameraPosition camera = CameraPosition.builder()
                                    .target(new LatLng(selmemexLocation.getLatitude(), selmemexLocation.getLongitude()))
                                    .zoom(ZoomCalculator.zoomForSpeedMini(selmemexLocation.currentSpeedKmH()))
                                    .tilt(tilt)
                                    .bearing(bearing).build();
                            // Padding is reapplied on each tick, so a lock toggle takes effect on
                            // the next tick.
                            applyMapPadding(map);
                            int width = compassBackground.getWidth();
                            int height = compassBackground.getHeight();
                            // The compass image turns opposite to the camera, so a camera bearing
                            // of 90 gives 270.
                            float newBearing = 360 - camera.bearing;

                            // Shifting by 360 keeps each turn at or under 180 degrees. For
                            // example, from currentBearing 10 with a camera bearing of 20,
                            // newBearing is 340, which is 330 above. It becomes -20, so the image
                            // turns 30 degrees back rather than 330 forward.
                            if (newBearing - currentBearing > 180)
                                newBearing = newBearing - 360;
                            else if (currentBearing - newBearing > 180)
                                newBearing = newBearing + 360;

                            if (width != 0 && height != 0) {
                                // The pivot is the horizontal centre, width/2 up from the bottom
                                // edge, which is the centre of a width-sized square at the image's
                                // bottom. Fill-after holds the end angle. At zero size the
                                // animation is skipped, but currentBearing still advances.
                                RotateAnimation rotateAnimation = new RotateAnimation(currentBearing, newBearing,
                                        width / 2, height - width / 2);
                                rotateAnimation.setDuration(1000);
                                rotateAnimation.setFillEnabled(true);
                                rotateAnimation.setFillAfter(true);
                                compassBackground.startAnimation(rotateAnimation);
                            }
                            currentBearing = newBearing;
                            // moveCamera jumps without animation, and then a snapshot of the new
                            // view is requested.
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
                            captureSnapshot(mapView, map);
                        }
                    }
                });
            }
        }, 0, 2000);

        // The button is wired only once the map is ready. A toggle updates the icon and saves the
        // setting, and padding, bearing and tilt follow on the next tick.
        bearingLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bearingLocked = !bearingLocked;
                updateLockButton();
                SettingsPreferences settings = new SettingsPreferences(getActivity());
                settings.setLockMiniMapNorth(bearingLocked);
            }
        });
    }


}
