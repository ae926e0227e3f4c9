// Stand-in for the Draradex location engine (com.draradex.locationengine.lib.LocationEngine).
// The real engine classifies sensor data; this one derives the activities from the device's
// location speed (LocationManager updates, GPS when present, else network).
package com.draradex.locationengine.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the user's activity from location fixes and reports it to a listener, most probable
 * activity first, with confidences from 0 to 1.
 */
public class LocationEngine {
    private static final String TAG = "LocationEngine";

    /** Fixes are requested (and activities reported) at most this often. */
    static final long INTERVAL_MS = 5000;

    /** From this speed on (18 km/h) the device counts as in a vehicle. */
    static final double VEHICLE_SPEED = 5;
    /** Below this speed the device counts as not moving. */
    static final double STILL_SPEED = 0.5;
    /** Above this speed (7 km/h) it is faster than walking. */
    static final double WALKING_SPEED = 2;
    /** How long after driving a stop or a slow stretch still counts partly as in a vehicle. */
    static final long VEHICLE_MEMORY_MS = 3 * 60 * 1000;

    /** Receives each detection. */
    public interface Listener {
        /**
         * @param activities activity names, most probable first
         * @param confidences their confidences, 0..1
         * @param time time of the fix, ms since the epoch
         */
        void onDetectedActivities(String[] activities, double[] confidences, long time);
    }

    private final Context context;
    private final Listener listener;
    private final LocationManager locationManager;
    private boolean running;
    private Location previous;
    private long lastVehicleTime;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationEngine(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts listening to location fixes; does nothing when already running, when no location
     * permission is granted or when there is no provider.
     */
    public synchronized void start() {
        if (running || locationManager == null) {
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No location permission, the engine stays off");
            return;
        }
        String provider = locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, locationListener, Looper.getMainLooper());
            running = true;
            Log.v(TAG, "started on " + provider);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot listen to " + provider, e);
        }
    }

    public synchronized void stop() {
        if (running) {
            locationManager.removeUpdates(locationListener);
            running = false;
            previous = null;
            Log.v(TAG, "stopped");
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    void onLocation(Location location) {
        double speed = speedOf(location);
        previous = location;
        long now = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        List<String> names = new ArrayList<String>();
        List<Double> confidences = new ArrayList<Double>();
        classify(speed, now, names, confidences);
        // most probable first
        for (int i = 1; i < confidences.size(); i++) {
            for (int j = i; j > 0 && confidences.get(j) > confidences.get(j - 1); j--) {
                confidences.add(j - 1, confidences.remove(j));
                names.add(j - 1, names.remove(j));
            }
        }
        String[] nameArray = names.toArray(new String[0]);
        double[] confidenceArray = new double[confidences.size()];
        for (int i = 0; i < confidenceArray.length; i++) {
            confidenceArray[i] = confidences.get(i);
        }
        listener.onDetectedActivities(nameArray, confidenceArray, now);
    }

    /**
     * The fix's own speed, or the distance from the previous fix over the time between them.
     */
    private double speedOf(Location location) {
        if (location.hasSpeed()) {
            return location.getSpeed();
        }
        if (previous != null) {
            double seconds = (location.getTime() - previous.getTime()) / 1000.0;
            if (seconds > 0 && seconds < 60) {
                return location.distanceTo(previous) / seconds;
            }
        }
        return 0;
    }

    /**
     * Driving at speed is IN_VEHICLE, more sure the faster; a stop or slow stretch soon after
     * driving stays partly IN_VEHICLE and turns into STILL over VEHICLE_MEMORY_MS; otherwise
     * walking pace is WALKING/ON_FOOT and no movement is STILL.
     */
    void classify(double speed, long now, List<String> names, List<Double> confidences) {
        if (speed >= VEHICLE_SPEED) {
            lastVehicleTime = now;
            double vehicle = Math.min(0.99, 0.75 + (speed - VEHICLE_SPEED) / 40);
            add(names, confidences, "IN_VEHICLE", vehicle);
            add(names, confidences, "STILL", (1 - vehicle) / 2);
            add(names, confidences, "ON_FOOT", (1 - vehicle) / 2);
            return;
        }
        long sinceVehicle = now - lastVehicleTime;
        boolean afterDriving = lastVehicleTime > 0 && sinceVehicle >= 0 && sinceVehicle < VEHICLE_MEMORY_MS;
        double fade = afterDriving ? 1 - (double) sinceVehicle / VEHICLE_MEMORY_MS : 0;
        if (speed < STILL_SPEED) {
            double vehicle = 0.7 * fade;
            double still = 0.9 - 0.7 * fade;
            add(names, confidences, "STILL", still);
            add(names, confidences, "IN_VEHICLE", vehicle);
            add(names, confidences, "TILTING", Math.max(0, 1 - still - vehicle) / 2);
        } else if (speed < WALKING_SPEED) {
            double vehicle = 0.6 * fade;
            double walking = 0.7 * (1 - fade);
            add(names, confidences, "ON_FOOT", walking + 0.05);
            add(names, confidences, "WALKING", walking);
            add(names, confidences, "IN_VEHICLE", vehicle);
            add(names, confidences, "STILL", Math.max(0, 1 - walking - vehicle - 0.05));
        } else {
            // Faster than walking but slower than a car usually drives: running, cycling or slow
            // traffic.
            double vehicle = 0.4 + 0.25 * fade;
            add(names, confidences, "IN_VEHICLE", vehicle);
            add(names, confidences, "ON_FOOT", 0.9 - vehicle);
            add(names, confidences, "STILL", 0.1);
        }
    }

    private static void add(List<String> names, List<Double> confidences, String name, double confidence) {
        names.add(name);
        confidences.add(Math.round(confidence * 100) / 100.0);
    }
}
