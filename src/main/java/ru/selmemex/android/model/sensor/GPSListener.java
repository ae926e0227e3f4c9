/*
 * Turns Android GPS fixes into wrapped locations and fans them out to registered callbacks; when
 * the settings ask for it, a simulator given the same listener takes the place of real GPS.
 * Callbacks that also implement GPSListenerCallback are told whether GPS started, stopped or is
 * disabled. The platform LocationListener stores each fix as lastLocation on the thread that
 * delivers it, then a single-thread executor runs triggerLocationCallbacks, so callbacks receive
 * fixes in arrival order. start and stop are synchronized and switch isReceivingUpdates either
 * directly or through GPS status events. The same callback list also feeds the map's
 * LocationSource through activate and deactivate.
 */
package ru.selmemex.android.model.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.Logger;
import unnamed.SettingsReaderImpl;

/**
 * A class representing GPS listener and providing updates of GPS coordinates.
 */
@Singleton
public class GPSListener implements LocationSource, GPSLocationProvider {

  private static final String TAG = "GPSListener";
  private static final boolean VERBOSE = false;

  /**
   * Copy-on-write, so the executor thread can iterate while other threads register or unregister;
   * registerCallback's contains check keeps duplicates out.
   */
  private final List<GPSLocationCallback> callbacks = new CopyOnWriteArrayList<>();

  private final Context context;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private GpsStatus.Listener gpsStatusListener;
  private GPSLocationCallback mapCallback; // Map view callback

  // Last known GPS location
  private SelmemexLocation lastLocation = null;

  // GPS listener settings

  /**
   * Minimal time between GPS updates, in milliseconds.
   */
  private static final int MIN_TIME = 250;

  /**
   * Minimal distance between GPS updates, in meters.
   */
  private static final int MIN_DISTANCE = 0;

  /**
   * A single worker thread, so location callbacks run one at a time in the order the fixes
   * arrived.
   */
  private Executor locationUpdateExecutor = Executors.newSingleThreadExecutor();

  /**
   * Tracks whether updates are flowing; registerCallback reads it to choose between gpsStarted and
   * gpsStopped for a new status callback.
   */
  private boolean isReceivingUpdates = false;

  /**
   * Built with the same locationListener that real updates use.
   */
  @NotNull
  private GPSSimulator gpsSimulator;

  /**
   * Both listeners and the simulator are created before the permission check, so they exist even
   * when no location permission is granted; in that case only the seeding of lastLocation is
   * skipped.
   */
  @Inject
  public GPSListener(final Context context) {
    this.context = context;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        final SelmemexLocation selmemexLocation = new SelmemexLocation(location);
        // Stored before the hand-off, so getLocation returns the newest fix even while its
        // callbacks are still queued.
        lastLocation = selmemexLocation;
        locationUpdateExecutor.execute(new Runnable() {
          @Override
          public void run() {
            triggerLocationCallbacks(selmemexLocation);
          }
        });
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
    gpsStatusListener = new GpsStatus.Listener() {
      @Override
      public void onGpsStatusChanged(int event) {
        Logger.getInstance().info(TAG, "onGpsStatusChanged " + event);
        // Any other status event is only logged.
        switch (event) {
          case GpsStatus.GPS_EVENT_STARTED:
            startReceivingUpdates();
            break;
          case GpsStatus.GPS_EVENT_STOPPED:
            stopReceivingUpdates();
            break;
        }
      }
    };

    gpsSimulator = new GPSSimulator(locationListener);

    // Check permissions
    if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      return;
    }
    final Location lastKnownPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    final Location lastKnownPositionNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    // A cached GPS fix wins over a network one; for example, if GPS has no cached fix but the
    // network provider has one, the network fix seeds lastLocation.
    if (lastKnownPosition != null) {
      lastLocation = new SelmemexLocation(lastKnownPosition);
    } else if (lastKnownPositionNetwork != null) {
      lastLocation = new SelmemexLocation(lastKnownPositionNetwork);
    }

    SettingsReaderImpl appSettings = new SettingsReaderImpl(context);
    // Simulation replaces any real cached fix with the simulator's start location.
    if (appSettings.isSimulateGps()) {
      lastLocation = new SelmemexLocation(gpsSimulator.getStartGpsLocation());
    }
  }

  @Override
  @Nullable
  public SelmemexLocation getLocation() {
    return lastLocation;
  }

  /**
   * Start receiving updates from Gps provided
   */
  public synchronized void start() {
    // With no GPS provider, status callbacks hear gpsDisabled and nothing else changes; calling
    // start again while updates are flowing does nothing.
    if (!hasGpsProvider()) {
      triggerDisabledCallbacks();
    } else if (!isReceivingUpdates) {
      SettingsReaderImpl appSettings = new SettingsReaderImpl(context);
      if (appSettings.isSimulateGps()) {
        // This branch never adds the status listener, so the flag and the start callbacks are set
        // here directly.
        isReceivingUpdates = true;
        gpsSimulator.start();
        triggerStartCallbacks();
      } else {
        // Updates are requested even when the provider is disabled; in that case callbacks hear
        // gpsDisabled, and a later GPS_EVENT_STARTED sets the flag through the status listener.
        startWithLocationManager();
        locationManager.addGpsStatusListener(gpsStatusListener);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          startReceivingUpdates();
        } else
          triggerDisabledCallbacks();
      }
    }
  }

  /**
   * Stop GPS listener from receiving updates
   */
  public synchronized void stop() {
    // Tears down both the real source and the simulated source whichever one start chose, notifies
    // status callbacks even if start never ran, and clears lastLocation so getLocation returns
    // null until the next fix.
    locationManager.removeGpsStatusListener(gpsStatusListener);
    stopWithLocationManager();
    stopReceivingUpdates();
    gpsSimulator.stop();
    lastLocation = null;
  }

  /**
   * A status callback is told the current state at once, checked in this order: provider disabled,
   * then receiving, otherwise stopped. With triggerLast and a known fix, it also gets lastLocation
   * on the caller's thread rather than the executor. A callback that is already registered is not
   * added again but still gets these calls.
   */
  public void registerCallback(@NotNull GPSLocationCallback callback, boolean triggerLast) {
    if (!callbacks.contains(callback))
      callbacks.add(callback);
    if (callback instanceof GPSListenerCallback) {
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        ((GPSListenerCallback) callback).gpsDisabled();
      else if (isReceivingUpdates)
        ((GPSListenerCallback) callback).gpsStarted();
      else
        ((GPSListenerCallback) callback).gpsStopped();
    }
    if (triggerLast && lastLocation != null)
      callback.locationReceived(lastLocation);
  }

  public void unregisterCallback(GPSLocationCallback callback) {
    callbacks.remove(callback);
  }

  public boolean isSimulating() {
    return gpsSimulator.isRunning();
  }

  /**
   * Call all location callbacks with given location
   *
   * @param location location to trigger
   */
  protected void triggerLocationCallbacks(SelmemexLocation location) {
    // Iterates a snapshot of the list, so a callback unregistered during the loop may still
    // receive this location.
    for (GPSLocationCallback callback : callbacks) {
      callback.locationReceived(location);
    }
  }

  /**
   * Copies the status-aware callbacks at the moment of the call; each trigger method iterates this
   * copy.
   */
  private List<GPSListenerCallback> getGpsListenerCallbacks() {
    List<GPSListenerCallback> gpsListenerCallbacks = new ArrayList<>();
    for (GPSLocationCallback locationCallback : callbacks) {
      if (locationCallback instanceof GPSListenerCallback) {
        gpsListenerCallbacks.add((GPSListenerCallback) locationCallback);
      }
    }

    return Collections.unmodifiableList(gpsListenerCallbacks);
  }

  /**
   * Call all callbacks when gps updates begin
   */
  private void triggerStartCallbacks() {
    for (GPSListenerCallback callback : getGpsListenerCallbacks()) {
      callback.gpsStarted();
    }
  }

  /**
   * Call all callbacks when gps updates stop
   */
  private void triggerStopCallbacks() {
    for (GPSListenerCallback callback : getGpsListenerCallbacks()) {
      callback.gpsStopped();
    }
  }

  /**
   * Call all callbacks when gps updates is failed for whatever reason
   */
  private void triggerDisabledCallbacks() {
    for (GPSListenerCallback callback : getGpsListenerCallbacks()) {
      callback.gpsDisabled();
    }
  }

  private synchronized void startReceivingUpdates() {
    isReceivingUpdates = true;
    triggerStartCallbacks();
  }

  /**
   * A disabled provider is reported as gpsDisabled instead of gpsStopped, so listeners can tell
   * the two cases apart.
   */
  private synchronized void stopReceivingUpdates() {
    isReceivingUpdates = false;
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
      triggerStopCallbacks();
    else
      triggerDisabledCallbacks();
  }

  /**
   * A NullPointerException from the provider lookup is treated the same as having no GPS provider.
   */
  private boolean hasGpsProvider() {
    try {

      return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
    } catch (NullPointerException e) {
      e.printStackTrace();

      return false;
    }
  }

  @Override
  public void activate(final OnLocationChangedListener onLocationChangedListener) {
    // Wraps the map's listener as an ordinary callback that passes on a new copy of each location;
    // registering with triggerLast true moves the map to the last fix straight away.
    mapCallback = new GPSLocationCallback() {
      @Override
      public void locationReceived(SelmemexLocation location) {
        final SelmemexLocation converted = new SelmemexLocation(location); // create SelmemexLocation
        onLocationChangedListener.onLocationChanged(converted);
      }
    };
    registerCallback(mapCallback, true);
  }

  @Override
  public void deactivate() {
    // Does nothing if activate was never called.
    if (mapCallback != null)
      unregisterCallback(mapCallback);
  }

  private void startWithLocationManager() {
    Logger.getInstance().info(TAG, "startWithLocationManager");
    // MIN_TIME of 250 ms and MIN_DISTANCE of 0 m request updates as often as every quarter second,
    // with no distance filter.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener);
  }

  private void stopWithLocationManager() {
    Logger.getInstance().info(TAG, "stopWithLocationManager");
    locationManager.removeUpdates(locationListener);
  }
}
