/*
 * Tests the program's network work: the voice catalogue and the chosen voice pack at start, the
 * device report, and recognitions and negative stats sent through the upload queue. Each test
 * starts the program through TestSupport with a fresh server, then waits until the server has
 * recorded the expected hits or posts. The test class subscribes itself to the default EventBus in
 * setUp, so voice download progress and stop events are collected into the two thread-safe lists
 * that the first test checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.inject.Injector;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.TestSupport;
import standin.StandInServer;

/**
 * The voice catalogue and packs fetched at start, and what the program sends: the device report,
 * recognitions with their photos and negative stats, with the queue's retry rules.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicesAndUploadsTest {
    private StandInServer server;
    private SelmemexApplication app;
    private Injector injector;
    /**
     * CopyOnWriteArrayList, because the events may be posted from the download's thread while the
     * test thread reads the lists.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final List<String> stopped = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestSupport.device();
        server = TestSupport.server();
        app = SelmemexApplication.getInstance();
        injector = RoboGuice.getInjector(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    public void onEvent(VoiceEventListener.VoiceProgressEvent event) {
        progress.add(event.getProgress());
    }

    public void onEvent(VoiceEventListener.VoiceStopEvent event) {
        stopped.add(event.getVoice().getSku());
    }

    @Test
    public void theVoicesAreFetchedAtStartAndTheChosenPackIsDownloaded() {
        // The voice the user chose earlier in the settings, which let the choice through.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_voice", "voice_female_en").commit();
        // The preference must be written before initialize(), which reads it and downloads that
        // pack.
        app.initialize();

        File voices = new File(injector.getInstance(StorageHelper.class).getVoicesDir());
        File pack = new File(voices, "voice_female_en");
        // Unzipped, and the zip removed.
        TestSupport.await("the chosen pack", 20000,
                () -> new File(pack, "give_way/2.wav").isFile() && !new File(pack, "voice_female_en.zip").exists());
        // The catalogue holds three voices. Every voice has its welcome clip on disk, yet the
        // server saw no pack download for the other two, so those clips do not come from pack
        // zips.
        assertEquals(3, injector.getInstance(VoiceDao.class).findAll().size());
        for (String sku : new String[] {"voice_female_en", "voice_male_en", "voice_female_ru"}) {
            assertTrue(sku, new File(voices, sku + "/welcome/welcome.wav").isFile());
        }
        assertEquals(0, server.hits("/files/voices/voice_male_en.zip") + server.hits("/files/voices/voice_female_ru.zip"));
        // Only the chosen voice's download reports a stop.
        assertEquals("[voice_female_en]", stopped.toString());
        // Progress must start at 0, rise strictly, stay below 100 and have at least three updates,
        // for example [0, 35, 80].
        assertEquals(0f, progress.get(0), 0);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1) && progress.get(i) < 100);
        }
        assertTrue(progress.toString(), progress.size() > 2);
    }

    @Test
    public void theDeviceIsReportedAtStart() {
        app.initialize();
        // Exactly one report is expected; the await also fails if the program posts it twice
        // before the check.
        TestSupport.await("the report", 20000, () -> server.posts("/api/v2/devices.json").size() == 1);
        StandInServer.Post report = server.posts("/api/v2/devices.json").get(0);
        assertEquals(injector.getInstance(DeviceInfo.class).getDeviceId(), report.fields.get("device[device_id]"));
        assertEquals(Build.MODEL, report.fields.get("device[model]"));
        assertEquals(injector.getInstance(DeviceInfo.class).getAppVersion(), report.fields.get("device[app_version]"));
    }

    @Test
    public void aRecognitionIsPostedWithItsPhotos() {
        app.initialize();
        // Two crops of the recognised sign, as RecognitionService keeps them.
        KeyedReleaseCache crops = injector.getInstance(KeyedReleaseCache.class);
        crops.put(7, new ImageCropInfo(new Mat(300, 200, CvType.CV_8UC1, new Scalar(90)),
                new Rect(150, 120, 250, 200), new Rect(100, 100, 300, 300)));
        crops.put(7, new ImageCropInfo(new Mat(300, 200, CvType.CV_8UC1, new Scalar(160)),
                new Rect(160, 130, 260, 210), new Rect(100, 100, 300, 300)));

        injector.getInstance(ApplicationEventManager.class).onRecognitionSent(7, "maximum_speed_60", 0, "60",
                55.7512, 37.6184, 90, 0.93, 1500000000000L, 40, 5, 15, "[1]", "[2]", true);

        TestSupport.await("the recognition", 20000, () -> server.posts("/api/v2/recognitions.json").size() == 1);
        StandInServer.Post post = server.posts("/api/v2/recognitions.json").get(0);
        // The point is written longitude first.
        assertEquals("POINT(37.6184 55.7512)", post.fields.get("recognition[lonlat]"));
        assertEquals("maximum_speed_60", post.fields.get("recognition[meta_sign_slug]"));
        assertEquals("60", post.fields.get("recognition[value]"));
        // 50 equals the first crop's left edge of 150 measured from the outer rectangle's left
        // edge of 100.
        assertEquals("50", post.fields.get("recognition[recognition_photos_attributes][0][area][left]"));
        assertEquals(2, post.files.size());
        for (StandInServer.FilePart photo : post.files) {
            assertEquals("image/jpg", photo.contentType);
            // Each photo must begin with the bytes 0xff 0xd8, which start every JPEG stream,
            // matching the image/jpg content type.
            assertEquals(0xff, photo.data[0] & 0xff);
            assertEquals(0xd8, photo.data[1] & 0xff);
        }
    }

    @Test
    public void aRefusedPostIsNotSentAgainAFailedOneIs() {
        ApplicationEventManager events = injector.getInstance(ApplicationEventManager.class);
        // The recognitions endpoint refuses its next post with 422. The negative-stats endpoint
        // fails its next post once with 503.
        server.failNext("/api/v2/recognitions.json", 422, 1);
        server.failNext("/api/v2/nodes/1003/negative_stats.json", 503, 1);
        events.onRecognitionSent(8, "give_way", 0, null, 55.7570, 37.6150, 270, 0.8, 1500000000000L,
                30, 5, 15, "[]", "[]", false);
        // Queued after the refused post: the one consumer would retry that first.
        events.onNegativeStatsSent(1003, "[{\"lat\":55.757}]");

        // The program is never initialized here; the queue still runs once ApplicationEventManager
        // is taken from the injector.
        TestSupport.await("the negative stats", 20000,
                () -> server.posts("/api/v2/nodes/1003/negative_stats.json").size() == 1);
        StandInServer.Post stats = server.posts("/api/v2/nodes/1003/negative_stats.json").get(0);
        assertEquals("[{\"lat\":55.757}]", stats.fields.get("negative_stat[gps_history]"));
        assertEquals(injector.getInstance(DeviceInfo.class).getDeviceId(), stats.fields.get("negative_stat[device_id]"));
        // Two hits means the 503 post was sent again and succeeded. A single hit with no stored
        // post means the 422 post was dropped, not retried.
        assertEquals(2, server.hits("/api/v2/nodes/1003/negative_stats.json"));
        assertEquals(1, server.hits("/api/v2/recognitions.json"));
        assertTrue(server.posts("/api/v2/recognitions.json").isEmpty());
    }
}
