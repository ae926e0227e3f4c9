/*
 * Reports hard jolts measured by the linear-acceleration sensor. StateEvent START subscribes it to
 * the sensor and STOP unsubscribes it. Each sample becomes a magnitude in g, and the peak over a
 * five-second window is logged to LogView. Any sample at or above the configured g threshold posts
 * a ValueEvent, which EventRouter turns into a save-by-shake request, and plays a sound. register
 * must run before StateEvents can arrive.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;

import ru.selmemex.android.R;
import ru.selmemex.android.model.sensor.LinearAccelerationSensor;
import ru.selmemex.android.model.sensor.observers.LinearAccelerationSensorObserver;

/**
 * Сервис для обнаружения резкого ускорения, например при ДТП
 */
@Singleton
public class ShakeDetector implements StateEventListener, LinearAccelerationSensorObserver {

    private static final int SHAKE_WINDOW_MS = 5000;
    private final EventBus eventBus;
    private final Context context;
    private final LinearAccelerationSensor accelerometer;
    private final SettingsReaderImpl settings;
    private MediaPlayer player;

    private long lastShakeTime = 0;
    private double maxShake = 0;


    @Inject
    public ShakeDetector(Context context) {

        this.context = context;
        settings = new SettingsReaderImpl(context);
        accelerometer = new LinearAccelerationSensor(context);
        this.eventBus = EventBus.getDefault();
    }


    public void register() {
        // MediaPlayer.create returns null on failure, which the null check before playing
        // tolerates.
        player = MediaPlayer.create(context, R.raw.track_sound);
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }


    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }


    public void restart() {
        release();
        register();
    }


    private void startSensing() {
        accelerometer.registerLinearAccelerationObserver(this);
    }


    private void stopSensing() {
        accelerometer.removeLinearAccelerationObserver(this);
    }


    /**
     * Метод вычисляет ускорение в g, отображает в логе максимум за окно SHAKE_WINDOW_MS
     * и в случае превышения порогового значения отправляет событие и проигрывает звук
     *
     * @param sensorValues sensor values along the x, y and z axes
     * @param timestamp    event timestamp (not used)
     */
    @Override
    public void onLinearAccelerationSensorChanged(float[] sensorValues, long timestamp) {

        // Magnitude of the acceleration vector divided by 9.8 m/s²: a reading of (0, 0, 19.6)
        // gives 2.0 g.
        double gValue = Math.sqrt(sensorValues[0] * sensorValues[0] + sensorValues[1] * sensorValues[1] +
                sensorValues[2] * sensorValues[2]) / 9.8f;

        long now = System.currentTimeMillis();

        // The window restarts at each new peak, because a higher value resets lastShakeTime. After
        // more than 5000 ms without a new peak, the next sample becomes the maximum even if it is
        // smaller.
        if (now - lastShakeTime > SHAKE_WINDOW_MS) {
            maxShake = gValue;
            lastShakeTime = now;
            LogView.getInstance().append("Shake", String.format("%2.3f", maxShake));
        } else if (gValue > maxShake) {
            maxShake = gValue;
            lastShakeTime = now;
            LogView.getInstance().append("Shake", String.format("%2.3f", maxShake));
        }

        // Checked on every sample, so a ValueEvent is posted for each reading while the force
        // stays above the threshold. With a threshold of 2.5, one 3.0 g sample posts one event.
        if (settings.getGValueToSaveVideo() <= gValue) {
            eventBus.post(new ValueEventListener.ValueEvent(gValue));
            // The sound is not restarted while it is still playing.
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        }
    }

    @Override
    public void onEvent(StateEvent stateEvent) {
        switch (stateEvent.getState()) {

            case START:
                startSensing();
                break;

            case STOP:
                stopSensing();
                break;

            default:
                break;
        }
    }
}
