/*
 * Loops one raw sound resource while something is being tracked. A playing flag makes repeated
 * start or pause calls do nothing, and start does nothing while audio notifications are off in
 * settings.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.inject.Inject;

import org.jetbrains.annotations.Nullable;

import ru.selmemex.android.R;

/**
 * Supports playing of "beep" when the object is being tracked.
 */
public class TrackSoundPlayer {
    private SettingsReaderImpl settings;
    private boolean playing = false;
    @Nullable private MediaPlayer player;

    @Inject
    public TrackSoundPlayer(Context context, SettingsReaderImpl settings) {
        this.settings = settings;
        // MediaPlayer.create returns null if the resource cannot be prepared; then start and pause
        // still change the flag, but no sound plays.
        player = MediaPlayer.create(context, R.raw.track_sound);
        if (player != null) {
            player.setLooping(true);
        }
    }

    public synchronized void start() {
        // Settings are read on each call, so turning notifications back on takes effect on the
        // next start.
        if (playing || !settings.isAudioNotificationsEnabled()) {
            return;
        }

        playing = true;
        if (player != null) {
            player.start();
        }
    }

    public synchronized void pause() {
        // Only start is ignored while audio notifications are disabled; a playing beep still stops.
        if (!playing) {
            return;
        }

        playing = false;
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Must be the last call: the released player is kept and playing is not reset, and MediaPlayer
     * methods called after release throw IllegalStateException.
     */
    public synchronized void release() {
        if (player != null) {
            player.release();
        }
    }
}
