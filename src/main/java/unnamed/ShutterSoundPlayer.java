/*
 * Plays the platform sounds for starting and stopping video recording. The player is created only
 * on SDK 16 and later, and both sounds are loaded in the constructor. On older versions the field
 * stays null and both play methods do nothing.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.MediaActionSound;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
// Compatibility: can be used if SDK_INT >= 16
@TargetApi(16)
public class ShutterSoundPlayer {
    /**
     * Typed as Object and cast at each use, so no field refers to MediaActionSound directly.
     */
    private Object player;

    @Inject
    public ShutterSoundPlayer() {
        if (Build.VERSION.SDK_INT >= 16) {
            player = new MediaActionSound();
            ((MediaActionSound) player).load(MediaActionSound.START_VIDEO_RECORDING);
            ((MediaActionSound) player).load(MediaActionSound.STOP_VIDEO_RECORDING);
        }
    }

    public void playStartSound() {
        if (player != null) {
            ((MediaActionSound) player).play(MediaActionSound.START_VIDEO_RECORDING);
        }
    }

    public void playStopSound() {
        if (player != null) {
            ((MediaActionSound) player).play(MediaActionSound.STOP_VIDEO_RECORDING);
        }
    }
}
