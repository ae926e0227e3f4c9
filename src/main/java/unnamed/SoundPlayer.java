/*
 * Plays warning sounds from URIs or raw resources, keeping one MediaPlayer per URI and per
 * resource id so repeated plays reuse a prepared player. Players are created on first play and
 * started at a volume computed from the warnings-volume setting. stop pauses and rewinds them, and
 * release frees them, after which the maps are empty and the next play builds them again. The play
 * and stop methods synchronize on the instance.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundPlayer {
    /**
     * Keyed by the URI string exactly as given, so two spellings of one path get separate players.
     */
    private Map<String, MediaPlayer> uriPlayers;
    private Map<Integer, MediaPlayer> resourcePlayers;
    private Context context;
    private int playCount = 0;
    private SettingsReaderImpl settings;

    public SoundPlayer (Context context) {
        this.context = context;
        uriPlayers = new HashMap<>();
        resourcePlayers = new HashMap<>();

        this.settings = new SettingsReaderImpl(context);
    }

    private void loadUri (String uri) {
        // When MediaPlayer.create returns null, nothing is cached, so the next play tries again.
        MediaPlayer uriPlayer = MediaPlayer.create(context, Uri.parse(uri));
        if (uriPlayer != null) {
            uriPlayers.put(uri, uriPlayer);
        }
    }

    private void loadResource(int resource) {
        MediaPlayer resourcePlayer = MediaPlayer.create(context, resource);
        if (resourcePlayer != null) {
            resourcePlayers.put(resource, resourcePlayer);
        }
    }

    public synchronized void playUri(String uri, boolean single) {
        if (single) {
            // With single set, any URI player that is already playing cancels this call. A player
            // that throws IllegalStateException is logged and skipped.
            for(Map.Entry<String, MediaPlayer> entry : uriPlayers.entrySet()) {
                try {
                    if (entry.getValue().isPlaying()) {
                        return;
                    }
                } catch (IllegalStateException e){
                    Crashlytics.logException(e);
                }
            }
        }
        MediaPlayer player = uriPlayers.get(uri);

        if (player == null) {
            loadUri(uri);
            player = uriPlayers.get(uri);
        }

        if (player != null) {
            // Volume is read from settings on every play, so a changed setting applies to the next
            // sound.
            player.setVolume(volume(), volume());
            player.start();
        }
    }

    public synchronized void playResource(int resource, boolean single) {
        if (single) {
            // Here single checks only the URI players; a resource player that is already playing
            // is skipped by the isPlaying check below instead.
            for(Map.Entry<String, MediaPlayer> entry : uriPlayers.entrySet()) {
                try {
                    if (entry.getValue().isPlaying()) {
                        return;
                    }
                } catch (IllegalStateException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        MediaPlayer player = resourcePlayers.get(resource);

        if (player == null) {
            loadResource(resource);
            player = resourcePlayers.get(resource);
        }

        try {
            if (player != null && !player.isPlaying()) {
                player.setVolume(volume(), volume());
                player.start();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Stops whatever is playing. Players are paused and rewound rather than stopped, so the cached
     * ones can start again without being prepared anew.
     */
    public synchronized void stop() {
        List<MediaPlayer> players = new ArrayList<>(uriPlayers.values());
        players.addAll(resourcePlayers.values());
        // Each player is handled on its own, so one in a bad state does not keep the rest from
        // pausing.
        for (MediaPlayer player : players) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                    player.seekTo(0);
                }
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Unlike the play methods, this is not synchronized; WarningOverlay's voice-stop handler takes
     * the instance lock around it.
     */
    public void release() {
        for (Map.Entry<String, MediaPlayer> player : uriPlayers.entrySet()) {
            player.getValue().release();
        }

        for (Map.Entry<Integer, MediaPlayer> player : resourcePlayers.entrySet()) {
            player.getValue().release();
        }

        // released players can't be reused, so they are recreated on next play
        uriPlayers.clear();
        resourcePlayers.clear();
    }

    // logarithmic volume curve over the 1..100 settings scale
    public float volume() {
        // Worked values: setting 1 gives 1 - ln(100)/ln(100) = 0, setting 50 gives 1 -
        // ln(51)/ln(100) ≈ 0.15, and setting 100 gives 1 - ln(1)/ln(100) = 1, so the lower half of
        // the scale stays quiet.
        return 1 - (float)(Math.log(100 - (settings.getWarningsVolume() - 1)) / Math.log(100.0));
    }
}
