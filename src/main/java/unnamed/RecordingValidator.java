/*
 * Checks storage before recording. validateStorage needs a usable temp directory holding at least
 * VideoCleanupManager.getRequiredSpace() free bytes. validateDirectory needs a usable videos
 * directory; when it is not usable, it posts a message naming that directory on the default
 * EventBus before throwing. The exception classes are inner, non-static ones, so creating one
 * needs an enclosing instance.
 */
package unnamed;

import android.content.Context;

import de.greenrobot.event.EventBus;

import ru.selmemex.android.R;

public class RecordingValidator {
    private static final String TAG = "VideoRecorderValidator";
    private final Context context;
    private final StorageHelper storage;
    private final VideoCleanupManager cleanupManager;
    private final EventBus bus;

    public RecordingValidator(Context context, StorageHelper storage,
                              VideoCleanupManager cleanupManager) {
        this.context = context;
        this.storage = storage;
        this.cleanupManager = cleanupManager;
        this.bus = EventBus.getDefault();
    }

    public void validateStorage() throws StorageUnavailableException, InsufficientSpaceException {
        if (!this.storage.isUsableDir(this.storage.getTempDir(true))) {
            throw new StorageUnavailableException();
        }

        long availableSpace = this.storage.getAvailableBytes(this.storage.getTempDir(true));
        long targetFreeSpace = cleanupManager.getRequiredSpace();

        // Equal values pass; only strictly fewer available bytes than required throws.
        if (availableSpace < targetFreeSpace) {
            throw new InsufficientSpaceException();
        }
    }

    public void validateDirectory() throws DirectoryUnavailableException {
        if (!storage.isUsableDir(storage.getVideosDir())) {
            // The resource string is a format template that receives the videos directory.
            bus.post(new NameEventListener.NameEvent(String.format(
                    context.getString(R.string.videoDirectoryUnavailable),
                    storage.getVideosDir())));

            throw new DirectoryUnavailableException();
        }
    }

    public class DirectoryUnavailableException extends Exception {
    }

    public class InsufficientSpaceException extends Exception {
    }

    public class StorageUnavailableException extends Exception {
    }
}
