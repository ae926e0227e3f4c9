/*
 * Keeps enough room for the next recording. computeBytesToFree compares free space with
 * getRequiredSpace and, when a directory limit is set, compares the used size plus one estimated
 * video with that limit. ensureSpace deletes the first unmarked videos until nothing remains to
 * free, if old-video deletion is on. If room is still short, it posts a reason on the EventBus and
 * throws one of three exceptions. notifyUndeletable and canRecord report on the same figures.
 */
package unnamed;

import android.content.Context;

import de.greenrobot.event.EventBus;

import roboguice.RoboGuice;

import ru.selmemex.android.R;
import ru.selmemex.android.video.gallery.Video;

public class VideoCleanupManager {
    private static final int MAX_FILES = 200;
    private static final String TAG = "VideoCleanup";
    private static final String
            PREF_70_PCT_NOTIFIED = "pref_undeletableVideo70PctNotification",
            PREF_90_PCT_NOTIFIED = "pref_undeletableVideo90PctNotification";

    private final Context context;
    private final StorageHelper storage;
    private final VideoDaoImpl videoRepository;
    private final SettingsPreferences preferences;
    private final EventBus bus;

    public VideoCleanupManager(Context context, StorageHelper storage) {
        this.context = context;
        this.storage = storage;
        this.videoRepository = RoboGuice.getInjector(context).getInstance(VideoDaoImpl.class);
        this.preferences = new SettingsPreferences(context);
        this.bus = EventBus.getDefault();
    }

    /**
     * Estimates one video from settings. At 1280x720, 30 fps, quality 1.0 and duration 60:
     * 921600*2*30*1.0=55296000, times 0.070*60/6 gives 38707200, doubled to 77414400 bytes.
     */
    private static long estimateVideoSize(SettingsReaderImpl settings) {
        int pixelCount = settings.getResolutionWidth() * settings.getResolutionHeight();
        int configVideoDuration = settings.getVideoDuration();
        float configBitrateCoef = settings.getVideoQuality();
        double frameSize = pixelCount * 2 * settings.getVideoFps() * configBitrateCoef;

        return ((long) (frameSize * 0.070 * configVideoDuration / 6)) * 2;
    }

    /**
     * Takes the first unmarked video again after each deletion. When the counted bytes reach zero,
     * it checks the real need; if some remains, it sets spaceToFree to 1 so one more video is
     * deleted per pass. When no unmarked video is left, it returns whether the need is met.
     */
    private boolean deleteVideos(VideoDaoImpl repository, long spaceToFree) {
        Logger.getInstance().info(TAG, "Start clean videos");

        Video firstVideo = repository.findFirstUnmarked();

        while (firstVideo != null) {
            if (spaceToFree > 0) {
                long freed = firstVideo.delete(repository, storage);

                spaceToFree -= freed;

                if (spaceToFree <= 0) {
                    if (computeBytesToFree() <= 0) {
                        return true;
                    }

                    spaceToFree = 1;
                }
            }

            firstVideo = repository.findFirstUnmarked();
        }

        long afterDeletion = computeBytesToFree();

        return afterDeletion <= 0;
    }

    /**
     * Count how much bytes need to be freed to be available to record a video.
     *
     * @return Bytes to free
     */
    private long computeBytesToFree() {
        long requiredSpace = getRequiredSpace();
        long maxSpace = getMaxSize();
        long freeSpace = getFreeSpace();

        long usedSpace = getUsedSpace();
        // With 277 MiB required and 100 MiB free, 177 MiB must be freed.
        long fsFreeBytesToFree = freeSpace < requiredSpace ? requiredSpace - freeSpace : 0;
        // Over the limit, the larger of the two shortfalls wins; a limit of -1 means there is
        // none.
        long targetFreeSpaceBytes =
                maxSpace != -1 && usedSpace > maxSpace
                        ? Math.max(fsFreeBytesToFree, usedSpace - maxSpace)
                        : fsFreeBytesToFree;

        // Capped at 200*5 MiB, which is 1048576000 bytes and fits in the int arithmetic used.
        return Math.min(targetFreeSpaceBytes, MAX_FILES * 5 * 1024 * 1024);
    }

    private boolean isSpaceLow() {
        return getRequiredSpace() > getFreeSpace();
    }

    private boolean isFileLimitExceeded() {
        long maxLimit = getMaxSize();

        return maxLimit != -1 && getUsedSpace() > maxLimit;
    }

    private long getMaxSize() {
        long dirLimit = preferences.getDirectoryDirLimit();

        // The setting is in MiB, so 500 becomes 524288000 bytes; -1 passes through as no limit.
        return dirLimit != -1 ? dirLimit * 1024 * 1024 : dirLimit;
    }

    private long getFreeSpace() {
        return storage.getAvailableSpace();
    }

    private synchronized long getUsedSpace() {
        long size = storage.getVideosSize();

        // One estimated video is added so the limit also covers the recording about to start.
        size += estimateVideoSize(preferences);

        return size;
    }

    /**
     * 2 avg video sizes + 200 mb
     *
     * @return Required space in bytes
     */
    public long getRequiredSpace() {
        // 209715200 bytes plus one estimateVideoSize result, which is itself already doubled.
        return (200 * 1024 * 1024) + (estimateVideoSize(preferences));
    }


    public void ensureSpace() throws NoSpaceException, FileLimitException,
            CleanupException {
        long bytesToFree = computeBytesToFree();

        if (bytesToFree > 0) {
            boolean allFree = true;

            if (preferences.isDeleteOldVideos()) {
                allFree = deleteVideos(videoRepository, bytesToFree);
            }

            if (!allFree) {
                boolean noSpaceLeft = isSpaceLow();
                boolean fileLimitExceeded = isFileLimitExceeded();
                String reason;

                // Low free space is reported ahead of an exceeded limit; the generic error covers
                // a result where neither check holds any more.
                if (noSpaceLeft) {
                    reason = context.getString(R.string.noSpaceLeft);
                    bus.post(new NameEventListener.NameEvent(reason));

                    throw new NoSpaceException();
                } else if (fileLimitExceeded) {
                    reason = context.getString(R.string.filesLimitReached);
                    bus.post(new NameEventListener.NameEvent(reason));

                    throw new FileLimitException();
                } else {
                    reason = context.getString(R.string.unknownCleanupError);
                    bus.post(new NameEventListener.NameEvent(reason));

                    throw new CleanupException();
                }
            }
        }
    }

    /*
    Warn once when stored videos pass 70% or 90% of the directory limit; reset below that.
     */
    public void notifyUndeletable() {
        long storedSize = videoRepository.getStoredSize();
        long targetSize = getMaxSize();

        // A limit of -1 gives a negative ratio, which lands in the reset branch. With 800 MiB
        // stored under a 1000 MiB limit, the ratio is 0.8 and the 70% warning is posted once.
        double q = (double) storedSize / (double) targetSize;

        if (q > 0.9f) {
            // The flags are stored in preferences, so each warning is posted once until the ratio
            // falls to 0.7 or below and both flags are reset.
            if (!preferences.getBooleanSetting(PREF_90_PCT_NOTIFIED)) {
                bus.post(new NameEventListener.NameEvent(context.getString(R.string.videoCleanup90PctNonDeletableVideosWarning)));
                preferences.putBoolean(PREF_90_PCT_NOTIFIED, true);
            }
        } else if (q > 0.7f) {
            if (!preferences.getBooleanSetting(PREF_70_PCT_NOTIFIED)) {
                bus.post(new NameEventListener.NameEvent(context.getString(R.string.videoCleanup70PctNonDeletableVideosWarning)));
                preferences.putBoolean(PREF_70_PCT_NOTIFIED, true);
            }
        } else {
            preferences.putBoolean(PREF_70_PCT_NOTIFIED, false);
            preferences.putBoolean(PREF_90_PCT_NOTIFIED, false);
        }
    }

    public boolean canRecord() {
        // True when any unmarked video exists to delete or nothing needs freeing.
        return videoRepository.hasUnmarked() || computeBytesToFree() <= 0;
    }

    public class FileLimitException extends Exception {
    }

    public class NoSpaceException extends Exception {
    }

    public class CleanupException extends Exception {
    }
}
