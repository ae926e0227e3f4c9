/*
 * Produces a fake moving GPS fix once a second for the given LocationListener, posted through a
 * Handler on the main looper. start resets the position and schedules tick. Each tick calls
 * advance to drive one second further, builds a Location from the current state, hands it to the
 * listener and schedules itself again. The chain ends when stop clears running and removes the
 * pending callback. advance walks the LEGS table and shapes the speed with the acceleration limit
 * and the slowdown before corners, while move turns metres along a heading into changes of
 * latitude and longitude.
 */
package ru.selmemex.android.model.sensor;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jetbrains.annotations.NotNull;

import unnamed.Logger;

/**
 * Simulated GPS for debugging (the pref_simulateGps setting): once a second it hands the listener a
 * fix of a car driving a closed loop through city streets, with changing speed and heading, as
 * LocationManager would deliver real fixes on the main looper.
 */
public class GPSSimulator {
    private static final String TAG = "GPSSimulator";

    /** One fix a second, the usual rate of a GPS receiver. */
    private static final long INTERVAL_MS = 1000;

    /**
     * The loop starts and ends here; advance snaps back to this point each time leg wraps to 0.
     */
    private static final double START_LATITUDE = 55.7539;
    private static final double START_LONGITUDE = 37.6208;
    /**
     * Earth radius used by move's flat-earth conversion from metres to degrees.
     */
    private static final double EARTH_RADIUS_METERS = 6371000;

    /**
     * The loop, as legs of {heading in degrees, length in metres, cruising speed in km/h}. The
     * headings and lengths close the loop, so the track returns to the start point.
     */
    private static final double[][] LEGS = {
            {90, 800, 50},
            {0, 600, 40},
            {270, 800, 60},
            {180, 600, 40},
    };

    /** Speed changes by at most this much per second (about 0.25 g), as a car accelerates. */
    private static final double ACCELERATION_MS2 = 2.5;

    private final LocationListener listener;
    /**
     * Bound to the main looper, so tick and the listener calls run on the main thread whichever
     * thread called start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean running = false;
    private double latitude;
    private double longitude;
    /**
     * Current speed in m/s, the unit Location.setSpeed expects.
     */
    private double speed;
    /**
     * Index into LEGS of the leg being driven; it also gives the reported bearing.
     */
    private int leg;
    /**
     * Metres already covered on the current leg, from 0 up to that leg's length.
     */
    private double legDone;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stop returns here without posting itself again, which ends
            // the chain.
            if (!running) {
                return;
            }
            // INTERVAL_MS / 1000.0 is 1.0 second; the .0 keeps the division in floating point.
            advance(INTERVAL_MS / 1000.0);
            listener.onLocationChanged(buildLocation());
            // Posting again only after delivery keeps a single tick pending at a time.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public GPSSimulator(@NotNull LocationListener listener) {
        this.listener = listener;
        // Puts the state at the start point, so the fields hold valid values even before start.
        reset();
    }

    /**
     * The first point of the simulated track, standing still.
     */
    @NotNull
    public Location getStartGpsLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(START_LATITUDE);
        location.setLongitude(START_LONGITUDE);
        // LEGS[0][0] is 90 degrees, the heading of the first leg.
        location.setBearing((float) LEGS[0][0]);
        location.setSpeed(0);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Starts the track from its first point; the first fix follows one interval later.
     */
    public synchronized void start() {
        // A second start while running would post a second tick chain and double the fix rate;
        // this guard prevents that.
        if (running) {
            return;
        }
        Logger.getInstance().info(TAG, "GPS simulation started");
        // Every start begins the track again at rest rather than resuming where stop left it.
        reset();
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public synchronized void stop() {
        // Only a real transition is logged; the cleanup below runs in every case.
        if (running) {
            Logger.getInstance().info(TAG, "GPS simulation stopped");
        }
        running = false;
        // Removes a tick still waiting in the queue, so it is not run.
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }

    private void reset() {
        latitude = START_LATITUDE;
        longitude = START_LONGITUDE;
        speed = 0;
        leg = 0;
        legDone = 0;
    }

    /**
     * Moves the car along the loop for the given seconds. It slows to about 15 km/h when nearing a
     * corner and speeds up towards the leg's cruising speed after it.
     */
    private void advance(double seconds) {
        double[] current = LEGS[leg];
        double remaining = current[1] - legDone;
        double target = current[2] / 3.6;
        // In the last 60 m of a leg the target drops to 15 km/h, about 4.17 m/s. From 13.89 m/s
        // the speed falls to 11.39, 8.89, 6.39 and then 4.17.
        if (remaining < 60) {
            target = Math.min(target, 15 / 3.6);
        }
        double maxStep = ACCELERATION_MS2 * seconds;
        // Clamps the change to plus or minus maxStep. From rest towards 13.89 m/s (50 km/h) the
        // speed goes 2.5, 5.0, 7.5 and so on, and reaches the target on the sixth tick.
        speed += Math.max(-maxStep, Math.min(maxStep, target - speed));

        double distance = speed * seconds;
        // One second of driving may cross a corner. The rest of the distance then goes to the
        // following legs: at 4 m/s with 1 m left, 1 m is driven on this leg and 3 m on the next. A
        // speed of 0 skips the loop.
        while (distance > 0) {
            current = LEGS[leg];
            remaining = current[1] - legDone;
            // Never moves past the leg's end, so each part of the step uses its own leg's heading.
            double step = Math.min(distance, remaining);
            move(current[0], step);
            legDone += step;
            distance -= step;
            if (legDone >= current[1]) {
                // After the last leg (index 3) the index wraps to 0.
                leg = (leg + 1) % LEGS.length;
                legDone = 0;
                if (leg == 0) {
                    // Back at the start: drop the rounding drift of the loop.
                    latitude = START_LATITUDE;
                    longitude = START_LONGITUDE;
                }
            }
        }
    }

    /**
     * Flat-earth step: the north part divided by the earth radius gives the latitude change, and
     * the east part divided by the radius of the latitude circle gives the longitude change. For
     * example, 100 m north adds 100 / 6371000 rad, about 0.0009 degrees of latitude.
     */
    private void move(double headingDegrees, double meters) {
        double heading = Math.toRadians(headingDegrees);
        latitude += Math.toDegrees(meters * Math.cos(heading) / EARTH_RADIUS_METERS);
        // Uses the latitude already updated by the line above. The same metres east give a larger
        // longitude change as cos(latitude) shrinks.
        longitude += Math.toDegrees(meters * Math.sin(heading)
                / (EARTH_RADIUS_METERS * Math.cos(Math.toRadians(latitude))));
    }

    private Location buildLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed((float) speed);
        // The bearing is the leg's heading, so it jumps at corners instead of turning smoothly.
        location.setBearing((float) LEGS[leg][0]);
        location.setAccuracy(5);
        location.setAltitude(150);
        // Both wall-clock time and elapsed realtime are set, as on real fixes.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
