package unnamed;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.Random;

import ru.selmemex.android.model.api.MetaSign;
import ru.selmemex.android.model.api.Voice;

/**
 * Resolves voice sound files in storage.
 */
@Singleton
public class VoiceFileResolver {
    private StorageHelper storage;

    @Inject
    public VoiceFileResolver(StorageHelper storage) {
        this.storage = storage;
    }

    /**
     * Returns file that contains greeting for specified voice.
     *
     * @param voice voice that's being used.
     * @return file or null if not found.
     */
    public File findWelcomeFile(Voice voice) {
        // listFiles returns null when the directory is missing or unreadable. Its order is not
        // guaranteed, so "first" is whichever file the file system lists first.
        File[] availableVoices = new File(storage.getVoicesDir() + "/" + voice.getSku() + "/welcome").listFiles();

        if (availableVoices != null) {
            if (availableVoices.length > 0) {
                return availableVoices[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns random variant of a voice phrase.
     *
     * @param voice voice that's being used.
     * @param sign  sign that needs to be spoken as it's a warning.
     * @return file or null if not found.
     */
    public File pickRandomVoiceFile(Voice voice, MetaSign sign, int index, String value) {
        // Slugs listed in SpeedLimitAliases use the aliased directory name; every other slug uses
        // its own name.
        String slug = SpeedLimitAliases.SPEED_LIMIT_ALIASES.containsKey(sign.getSlug()) ?
                SpeedLimitAliases.SPEED_LIMIT_ALIASES.get(sign.getSlug()) : sign.getSlug();

        String path = storage.getVoicesDir() + "/" + voice.getSku() + "/" + slug;
        File dir = new File(path);
        File[] availableVoices = dir.listFiles();

        if (availableVoices != null) {
            try {
                // Picks uniformly among all files in the slug directory, and an empty directory
                // gives null.
                return (availableVoices.length > 0) ?
                        availableVoices[new Random().nextInt(availableVoices.length)] : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
