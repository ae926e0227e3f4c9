/*
 * Callback contract for receiving each linear acceleration sample with its timestamp.
 */
package ru.selmemex.android.model.sensor.observers;

public interface LinearAccelerationSensorObserver {
    void onLinearAccelerationSensorChanged(float[] linearAcceleration, long timestamp);
}
