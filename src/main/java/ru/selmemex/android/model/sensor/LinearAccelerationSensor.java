/*
 * Shares one platform listener for the linear-acceleration sensor among any number of observers.
 * The listener is registered with the SensorManager at UI-rate delay when the first observer
 * arrives, and unregistered when the last one leaves. Each event of that sensor type is forwarded
 * with its value array and a wall-clock timestamp in milliseconds.
 */
package ru.selmemex.android.model.sensor;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

import ru.selmemex.android.model.sensor.observers.LinearAccelerationSensorObserver;

/**
 * A class representing monitoring of linear acceleration sensor.
 */
@TargetApi(9)
public class LinearAccelerationSensor implements SensorEventListener {

  @SuppressWarnings("unused")
  private static final String TAG = "LinearAccelerationSensor";
  private final int sensorDelay = SensorManager.SENSOR_DELAY_UI;
  /**
   * No observer appears twice, because registration checks indexOf before adding.
   */
  private final ArrayList<LinearAccelerationSensorObserver> observersLinearAcceleration = new ArrayList<>();
  private final SensorManager sensorManager;

  public LinearAccelerationSensor(Context context) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  public void registerLinearAccelerationObserver(LinearAccelerationSensorObserver observer) {
    // This check runs before the add, so the listener is registered only when the count goes up
    // from zero.
    if (observersLinearAcceleration.size() == 0) {
      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
          sensorDelay);
    }
    if (observersLinearAcceleration.indexOf(observer) == -1) {
      observersLinearAcceleration.add(observer);
    }
  }

  public void removeLinearAccelerationObserver(LinearAccelerationSensorObserver observer) {
    int index = observersLinearAcceleration.indexOf(observer);
    if (index >= 0) {
      observersLinearAcceleration.remove(index);
    }

    // This check also runs when the observer was not in the list, so a removal on an empty list
    // still unregisters the listener.
    if (observersLinearAcceleration.size() == 0) {
      sensorManager.unregisterListener(this);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    Sensor mySensor = event.sensor;

    if (mySensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) { // Linear acceleration
      // without gravity
      long timestamp = System.currentTimeMillis();

      // event.values is passed without copying.
      notifyLinearAccelerationObservers(event.values, timestamp);
    }
  }

  private void notifyLinearAccelerationObservers(float[] data, long timestamp) {
    for (LinearAccelerationSensorObserver observer : observersLinearAcceleration) {
      observer.onLinearAccelerationSensorChanged(data, timestamp);
    }
  }
}
