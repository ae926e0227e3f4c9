/*
 * Adds the haversine distance between each pair of consecutive fixes to a running total in meters,
 * which getDistance truncates to an int. A jump of 250 m or more is skipped (300 m adds nothing,
 * 100 m adds 100), but that fix still becomes the reference for the next one.
 */
package ru.selmemex.android.model.sensor;

import android.location.Location;

import unnamed.DistanceUtils;

public class MileageCalculator implements GPSLocationCallback {
  private static final int ERRONEOUS_THRESHOLD_METERS = 250;

  private double distance = 0;
  private Location previousLocation;

  @Override
  public void locationReceived(SelmemexLocation location) {
    if (previousLocation != null) {
      double distanceMeters = DistanceUtils.haversineMeters(
          location.getLatitude(), location.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude());

      if (distanceMeters < ERRONEOUS_THRESHOLD_METERS) {
        distance += distanceMeters;
      }
    }
    previousLocation = location;
  }

  public int getDistance() {
    return (int) distance;
  }
}
