/*
 * Gives pull access to the latest known location, which can be null.
 */
package ru.selmemex.android.model.sensor;

public interface GPSLocationProvider {

  SelmemexLocation getLocation();
}
