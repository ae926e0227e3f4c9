/*
 * Drives the camera activity under Robolectric for the recording tests and inspects what a
 * recording leaves behind. open stores the settings, builds the activity and waits for the camera
 * service. startRecording and stopRecording press the same indicator view and then poll the
 * service, the output file and the video table in turn, so stopRecording needs a recording already
 * running. fix and simulateFix feed GPS fixes through the shadow location manager. aviFrames,
 * recordedFrames and moviList walk the same RIFF layout with little-endian reads.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.video.gallery.Video;
import ru.selmemex.android.model.sensor.GPSListener;
import ru.selmemex.android.model.sensor.GPSLocationCallback;
import unnamed.CameraService;
import unnamed.StorageHelper;
import unnamed.VideoDaoImpl;

/**
 * The camera screen as the recording tests use it: opened on a device with a back camera at
 * 640x480, its record button pressed, and what a recording leaves behind (files, rows, AVI frames).
 */
public final class CameraScreen {
    public final ActivityController<CameraActivity> controller;
    public final CameraActivity activity;
    public final CameraService camera;
    public final StorageHelper storage;
    public final VideoDaoImpl videos;

    /**
     * The services are looked up from the injector of the activity that was just set up.
     * controller.get() already returns a built activity at this point.
     */
    private CameraScreen(ActivityController<CameraActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        camera = RoboGuice.getInjector(activity).getInstance(CameraService.class);
        storage = RoboGuice.getInjector(activity).getInstance(StorageHelper.class);
        videos = RoboGuice.getInjector(activity).getInstance(VideoDaoImpl.class);
    }

    /** The program's settings, as the settings screen stores them. */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the camera screen (640x480 preview, the given extra settings) and waits for frames. */
    public static CameraScreen open(String... settings) {
        TestSupport.device();
        // The resolution is written first, so a settings pair with the key pref_resolution
        // overrides it. Settings come as key, value pairs, and an odd count throws on the missing
        // value.
        SharedPreferences.Editor editor = prefs().edit().putString("pref_resolution", "640x480");
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        // commit writes before the activity is built, so setup reads these values.
        editor.commit();
        CameraScreen screen = new CameraScreen(Robolectric.buildActivity(CameraActivity.class).setup());
        // Ready means the camera service reports itself initialized and has a status, within at
        // most 20 s of real time.
        TestSupport.await("the preview", 20000, () -> screen.camera.isInitialized() && screen.camera.getCameraStatus() != null);
        return screen;
    }

    /** Presses the record button and waits until the recorder runs. */
    public void startRecording() {
        activity.findViewById(R.id.recording_indicator).performClick();
        TestSupport.await("recording", 10000, camera::isRecording);
    }

    /**
     * Waits until the file being recorded holds a dozen frames (more than a kept file needs), presses
     * the record button again and waits until at least the given number of videos is stored.
     */
    public List<Video> stopRecording(int videos) {
        // The test counts frames actually in the file being recorded rather than trusting elapsed
        // time. A file that cannot be read yet counts as 0, so the wait simply goes on.
        TestSupport.await("a dozen recorded frames", 20000, () -> recordedFrames(new File(camera.getOutputPath())) >= 12);
        activity.findViewById(R.id.recording_indicator).performClick();
        TestSupport.await("the recorder to stop", 10000, () -> !camera.isRecording());
        // all() counts every stored row, earlier recordings included, so callers pass the running
        // total. For example, the caller passes 2 after a second recording.
        TestSupport.await(videos + " stored videos", 15000, () -> all().size() >= videos);
        runFor(300);
        return all();
    }

    /** The frame chunks written so far to an AVI being recorded. */
    private static int recordedFrames(File file) {
        try {
            ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // moviList returns the LIST header's offset. Adding 12 skips its tag, its size and the
            // movi type, landing on the first frame chunk.
            int pos = moviList(avi) + 12;
            int frames = 0;
            // A chunk counts only when its 8-byte header and all of its stated data lie inside the
            // bytes read, so a frame still being written is left out. For example, chunks of 1000
            // and 2000 bytes advance pos by 1008 and then 2008.
            while (pos + 8 <= avi.capacity() && pos + 8 + avi.getInt(pos + 4) <= avi.capacity()) {
                pos += 8 + avi.getInt(pos + 4);
                frames++;
            }
            return frames;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The offset of the movi LIST, after the header chunks and lists. */
    private static int moviList(ByteBuffer avi) {
        // Starting at 12 skips the RIFF tag, the file size and the AVI form type.
        int pos = 12;
        while (!("LIST".equals(fourcc(avi, pos)) && "movi".equals(fourcc(avi, pos + 8)))) {
            // A LIST is entered by stepping over only its tag, size and type, so the chunks nested
            // in the header lists are visited one by one; any other chunk is skipped whole.
            // Without a movi list the walk runs off the buffer and throws.
            pos += 8 + ("LIST".equals(fourcc(avi, pos)) ? 4 : avi.getInt(pos + 4));
        }
        return pos;
    }

    /** Lets the program run for the given real time. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The loop polls the wall clock. The timeout is the wait plus 10 s, so only a stalled poll
        // fails.
        TestSupport.await(ms + " ms", ms + 10000, () -> System.currentTimeMillis() >= end);
    }

    public List<Video> all() {
        try {
            // Rows come back ascending by creation time, so index 0 is the oldest row; the caller
            // gets a new list each time.
            return new ArrayList<>(videos.queryBuilder().orderBy("created_at", true).query());
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    public File file(Video video) {
        return new File(storage.getVideosDir(), video.getFileName() + ".mp4");
    }

    /**
     * Gives the device a GPS fix, as the GPS receiver would, waits until the program's GPS
     * callbacks (called in turn on one thread) have had it, and returns the time it carries then.
     */
    public long fix(double lat, double lon, float speed) {
        GPSListener gps = RoboGuice.getInjector(activity).getInstance(GPSListener.class);
        AtomicLong seen = new AtomicLong();
        // Only the fix with exactly these coordinates counts, so an earlier fix still reaching the
        // callbacks is ignored. Its time comes from the wall clock in simulateFix and is never 0,
        // which lets 0 mean not seen yet.
        GPSLocationCallback probe = location -> {
            if (location.getLatitude() == lat && location.getLongitude() == lon) {
                seen.set(location.getTime());
            }
        };
        gps.registerCallback(probe, false);
        simulateFix(lat, lon, speed);
        TestSupport.await("the fix", 10000, () -> seen.get() != 0);
        // The probe is unregistered after the wait so it does not outlive this call.
        gps.unregisterCallback(probe);
        return seen.get();
    }

    public static void simulateFix(double lat, double lon, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The program asks for fixes at most every 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The stamp is read after idling, so the fix's elapsed-realtime value includes the 300 ms
        // the looper clock has just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * The frames of an MJPEG AVI, each decoded with javax.imageio, after checking the RIFF
     * structure: sizes, the frame counts in the main and stream headers, and one index entry per
     * frame.
     */
    public static List<BufferedImage> aviFrames(File file) throws IOException {
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(avi, 0));
        // The RIFF size counts everything after its own 8-byte tag and size.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        assertEquals("AVI ", fourcc(avi, 8));
        // These fixed offsets follow from the header layout. The RIFF header (12 bytes) and the
        // hdrl LIST header (12 bytes) put avih at 24. Its 56-byte body ends at 88, and the strl
        // LIST header then puts strh at 100.
        assertEquals("avih", fourcc(avi, 24));
        assertEquals("strh", fourcc(avi, 100));
        int movi = moviList(avi);
        // end lies just past the movi list, where the idx1 chunk must begin.
        int end = movi + 8 + avi.getInt(movi + 4);
        List<BufferedImage> frames = new ArrayList<>();
        for (int pos = movi + 12; pos < end; pos += 8 + avi.getInt(pos + 4)) {
            assertEquals("00db", fourcc(avi, pos));
            // The chunk's data, as long as its stated size, is the JPEG passed to ImageIO. ImageIO
            // returns null for bytes it cannot decode.
            byte[] jpeg = Arrays.copyOfRange(avi.array(), pos + 8, pos + 8 + avi.getInt(pos + 4));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertNotNull("frame " + frames.size() + " decodes", image);
            frames.add(image);
        }
        // Offset 48 is the avih body start (32) plus four 4-byte fields, which is where the total
        // frame count sits.
        assertEquals("total frames", frames.size(), avi.getInt(48));
        // Offset 140 is the strh body start (108) plus 32 bytes of earlier fields, which is where
        // the stream length in frames sits.
        assertEquals("stream length", frames.size(), avi.getInt(140));
        assertEquals("idx1", fourcc(avi, end));
        // Each idx1 entry is 16 bytes, so 12 frames, for example, need a 192-byte index.
        assertEquals("index entries", frames.size() * 16, avi.getInt(end + 4));
        return frames;
    }

    private static String fourcc(ByteBuffer buffer, int pos) {
        // The four bytes are read straight from the backing array, so a position near or past the
        // end throws.
        return new String(buffer.array(), pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** The luma of a decoded frame at x, y. */
    public static int luma(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        // The result is a weighted sum of red, green and blue, truncated to an int. For example,
        // white (255, 255, 255) gives 255 and pure red gives 76.
        return (int) (0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff));
    }

    /** An NV21 frame of the preview size in one grey. */
    public static byte[] grey(int luma) {
        // NV21 is a full-size Y plane followed by an interleaved V/U plane half its size, so
        // 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) luma);
        // 128 is zero chroma, so every pixel shows the grey set in the Y plane. A luma above 127
        // still stores its low 8 bits through the byte cast.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }
}
