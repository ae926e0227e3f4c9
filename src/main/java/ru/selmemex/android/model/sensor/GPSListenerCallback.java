package ru.selmemex.android.model.sensor;

/**
 * Adds GPS state events; GPSListener sends the current state on registration.
 */
public interface GPSListenerCallback extends GPSLocationCallback {

  void gpsDisabled();

  /**
   * Called when GPS sensor activated and transmitting data right now
   */
  void gpsStarted();

  void gpsStopped();
}
