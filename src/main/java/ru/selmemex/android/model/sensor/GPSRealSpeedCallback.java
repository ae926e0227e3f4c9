/*
 * Receives each speed GPSRealSpeed computes, zero when the device is nearly stationary.
 */
package ru.selmemex.android.model.sensor;

public interface GPSRealSpeedCallback {

  void speedReceived(float speed);
}
