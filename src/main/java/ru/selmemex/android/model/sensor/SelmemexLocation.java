/*
 * A Location subclass that copies a platform fix and adds a km/h speed helper and a toString with
 * speed, time and bearing.
 */
package ru.selmemex.android.model.sensor;

import android.location.Location;

public class SelmemexLocation extends Location {

  public SelmemexLocation(Location l) {
    super(l);
  }

  /**
   * getSpeed is in m/s, so for example 10 m/s gives 36 km/h.
   */
  public float currentSpeedKmH() {
    return getSpeed() * 3.6f;
  }

  @Override
  public String toString() {
    return super.toString()
        + " " + "speed: " + getSpeed() + ", " + "timestamp: " + getTime()
        + ". " + "bearing: " + getBearing();
  }
}
