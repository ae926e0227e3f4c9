/*
 * Receives each location fix that a provider such as GPSListener delivers.
 */
package ru.selmemex.android.model.sensor;

public interface GPSLocationCallback {

  void locationReceived(SelmemexLocation location);
}
