/*
 * Tests how the program keeps video storage within a size limit, using real files of set sizes and
 * matching database rows. The first test goes through the camera screen: starting a recording
 * deletes the oldest unmarked videos and moves the temp folder. The second test calls
 * VideoCleanupManager and RecordingValidator directly and collects their messages from the default
 * EventBus through Messages. setUp starts the server, and tearDown stops it and then the program,
 * so each test starts fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraScreen;
import ru.selmemex.android.video.gallery.Video;
import standin.StandInServer;

/**
 * Storage care when a recording starts: the temp folder moves off a full internal storage, the
 * oldest unmarked videos make room under the size limit, and undeletable videos near the limit are
 * warned about; and the rules behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStorageTest {
    private static final long MB = 1024 * 1024;
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.stopProgram();
    }

    @Test
    public void recordingMakesRoomSwitchesTheTempFolderAndWarns() throws Exception {
        // The limit is 100 MB. All the arithmetic below is measured against it.
        CameraScreen screen = CameraScreen.open("pref_directoryDirLimit", "100");
        StorageHelper storage = screen.storage;
        // 9 MB of ordinary videos and a 75 MB favourite; the next video is estimated at 20.5 MB.
        Video a = video(screen.videos, storage, "a", 3 * MB, false, 4);
        Video b = video(screen.videos, storage, "b", 3 * MB, false, 3);
        Video c = video(screen.videos, storage, "c", 3 * MB, false, 2);
        Video favourite = video(screen.videos, storage, "f", 75 * MB, true, 1);
        // Reports the internal temp folder as having only 10 of its 100 blocks free. The
        // recording's output path must then lie under the other temp folder, getTempDir(false).
        ShadowStatFs.registerStats(storage.getTempDir(true), 100, 10, 10);

        screen.startRecording();
        assertTrue(screen.camera.getOutputPath().startsWith(storage.getTempDir(false)));
        assertFalse(screen.file(a).exists());
        assertFalse(screen.file(b).exists());
        List<String> kept = new ArrayList<>();
        for (Video video : screen.all()) {
            kept.add(video.getFileName());
        }
        assertEquals(List.of("c", "f"), kept);
        assertTrue(screen.file(c).exists() && screen.file(favourite).exists());
        // The favourite alone is 75 MB of the 100 MB limit, at or above 70 % and below 90 %. So
        // the 70 % warning is the one expected.
        String warning = screen.activity.getString(R.string.videoCleanup70PctNonDeletableVideosWarning);
        TestSupport.await("the 70 % warning", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Lets the camera record for 2.5 s before stopping.
        CameraScreen.runFor(2500);
        // stopRecording(3) yields three videos; index 2 is the new one, after c and f.
        Video recorded = screen.stopRecording(3).get(2);
        // The stored size must equal the length of the file moved into the videos folder. The
        // assertion after it checks that the temp folder was left empty.
        assertEquals(recorded.getSize(), screen.file(recorded).length());
        assertEquals(0, new File(storage.getTempDir(false)).list().length);
    }

    @Test
    public void limitsAndWarningRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraScreen.prefs().edit().putString("pref_directoryDirLimit", "100").commit();
        StorageHelper storage = RoboGuice.getInjector(app).getInstance(StorageHelper.class);
        VideoDaoImpl videos = RoboGuice.getInjector(app).getInstance(VideoDaoImpl.class);
        // Clears every video row so rows left by an earlier test do not count against the limit.
        videos.deleteBuilder().delete();
        Messages messages = new Messages();
        EventBus.getDefault().register(messages);
        try {
            VideoCleanupManager cleanup = new VideoCleanupManager(app, storage);
            Video kept = video(videos, storage, "f", 95 * MB, true, 1);
            // Above 90 % once, then not again until the stored size has fallen below 70 %.
            cleanup.notifyUndeletable();
            cleanup.notifyUndeletable();
            kept.setSize(50 * MB);
            videos.update(kept);
            cleanup.notifyUndeletable();
            kept.setSize(80 * MB);
            videos.update(kept);
            cleanup.notifyUndeletable();
            assertEquals(List.of(app.getString(R.string.videoCleanup90PctNonDeletableVideosWarning),
                    app.getString(R.string.videoCleanup70PctNonDeletableVideosWarning)), messages.names);

            // Only marked videos over the limit: nothing to delete.
            messages.names.clear();
            try {
                // Only the 80 MB favourite is stored. 80 + 20.5 = 100.5 exceeds 100, and nothing
                // is deletable, so FileLimitException is expected with the files-limit message.
                cleanup.ensureSpace();
                fail();
            } catch (VideoCleanupManager.FileLimitException expected) {
                assertEquals(List.of(app.getString(R.string.filesLimitReached)), messages.names);
            }
            // A full disk is told first.
            messages.names.clear();
            // The root directory now reports 10 free blocks out of 1000. The only message expected
            // is noSpaceLeft, so the disk check runs before the limit check.
            ShadowStatFs.registerStats(storage.getRootDir(), 1000, 10, 10);
            try {
                cleanup.ensureSpace();
                fail();
            } catch (VideoCleanupManager.NoSpaceException expected) {
                assertEquals(List.of(app.getString(R.string.noSpaceLeft)), messages.names);
            }

            // A videos folder that cannot be written stops the recording with a message.
            messages.names.clear();
            File folder = new File(storage.getVideosDir());
            for (File file : folder.listFiles()) {
                file.delete();
            }
            // A plain file now sits where the videos folder was. validateDirectory must reject it,
            // and its message carries the folder's path.
            folder.delete();
            assertTrue(folder.createNewFile());
            try {
                new RecordingValidator(app, storage, cleanup).validateDirectory();
                fail();
            } catch (RecordingValidator.DirectoryUnavailableException expected) {
                assertEquals(List.of(String.format(app.getString(R.string.videoDirectoryUnavailable), folder.getPath())),
                        messages.names);
            }
        } finally {
            // Unregistering in finally stops a failed assertion from leaving the collector on the
            // default bus for later tests.
            EventBus.getDefault().unregister(messages);
        }
    }

    /** The messages the program shows. */
    public static class Messages {
        final List<String> names = new ArrayList<>();

        public void onEvent(NameEventListener.NameEvent event) {
            names.add(event.getName());
        }
    }

    /** A stored video of the given size, made the given number of hours ago. */
    private static Video video(VideoDaoImpl videos, StorageHelper storage, String name, long size, boolean favourite,
            int hoursAgo) throws IOException, java.sql.SQLException {
        // setLength gives the file its full size without writing any data. File sizes and row
        // sizes then match the figures the test computes with.
        try (RandomAccessFile file = new RandomAccessFile(new File(storage.getVideosDir(), name + ".mp4"), "rw")) {
            file.setLength(size);
        }
        Video video = new Video();
        video.setFileName(name);
        // The long literal keeps hoursAgo × 3600000 in long arithmetic. The ages set the
        // oldest-first order that cleanup follows.
        video.setCreatedAt(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        video.setDuration(60);
        video.setSize(size);
        video.setFavorite(favourite);
        video.setShaked(false);
        videos.create(video);
        return video;
    }
}
