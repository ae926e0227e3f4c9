/*
 * Listens to GPSListener between start and stop and turns each fix's speed into a value for its
 * own callbacks. A speed at or below MINIMAL_SPEED is reported as zero, and any other speed goes
 * through LocalFormatter.convertSpeed. The result is cached for getSpeed and then pushed to every
 * registered callback on the thread that delivered the fix.
 */
package ru.selmemex.android.model.sensor;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

import unnamed.LocalFormatter;
import unnamed.Logger;

@Singleton
public class GPSRealSpeed implements GPSLocationCallback {
  private static final String TAG = "GPSRealSpeed";

  private final GPSListener gpsListener;
  private float speed = 0;
  private final List<GPSRealSpeedCallback> callbacks = new CopyOnWriteArrayList<>();
  /**
   * Compared with the raw getSpeed value, which Location gives in m/s, so 3 here is about 10.8
   * km/h; a fix at exactly 3 m/s still produces 0.
   */
  private static final int MINIMAL_SPEED = 3;

  private final LocalFormatter speedFormatter;

  @Inject
  public GPSRealSpeed(GPSListener gpsListener, LocalFormatter speedFormatter) {
    this.gpsListener = gpsListener;
    this.speedFormatter = speedFormatter;
  }

  @Override
  public void locationReceived(SelmemexLocation location) {
    if (location.getSpeed() <= MINIMAL_SPEED) {
      speed = 0;
    } else {
      // speed holds convertSpeed's result, not raw m/s; the zero case is stored unformatted.
      speed = speedFormatter.convertSpeed(location.getSpeed());
    }

    for (GPSRealSpeedCallback c : callbacks) {
      c.speedReceived(speed);
    }
  }

  public void registerCallback(@NotNull GPSRealSpeedCallback callback) {
    if (!callbacks.contains(callback))
      callbacks.add(callback);
  }

  public void unregisterCallback(@NotNull GPSRealSpeedCallback callback) {
    callbacks.remove(callback);
  }

  public float getSpeed() {
    return speed;
  }

  public void start() {
    Logger.getInstance().info(TAG, "GPSRealSpeed.start");
    // triggerLast is false, so no speed is computed until the next fix arrives, and getSpeed keeps
    // its previous value until then.
    gpsListener.registerCallback(this, false);
  }

  public void stop() {
    Logger.getInstance().info(TAG, "GPSRealSpeed.stop");
    gpsListener.unregisterCallback(this);
  }
}
