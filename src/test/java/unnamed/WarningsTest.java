/*
 * Drives the camera screen along routes near the data set's nodes and checks what the driver sees
 * and hears. startAt opens CameraActivity, registers NodeLoads and gives the first fix, then waits
 * for the nodes and sign images. Each later fix goes through TestDrive, which returns only after
 * the fix is handled and the main looper is drained, so assertions can follow a fix directly.
 * Private program state, such as sound players and the static warning view, is read by reflection
 * through field().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.model.indication.CameraView;
import ru.selmemex.android.model.indication.SignView;
import standin.StandInServer;

/**
 * The warnings a driver gets on the camera screen from GPS fixes and the stand-in server's data
 * set: signs ahead in the four slots, speed cameras, the full-size warning with its sound, the
 * region banner, the speed and the sliding info panel.
 */
@RunWith(RobolectricTestRunner.class)
public class WarningsTest {
    /** The speed limit sign 1001 of the data set, faced when driving east. */
    private static final double SIGN_LAT = 55.7512, SIGN_LON = 37.6184;
    /** Degrees of longitude per 50 m at the sign's latitude. */
    private static final double LON_50M = 0.0008 * 0.99875;
    /** Degrees of latitude per 100 m. */
    private static final double LAT_100M = 0.0009 * 0.99935;

    private StandInServer server;
    private ActivityController<CameraActivity> screen;
    private CameraActivity activity;
    private TestDrive drive;
    /**
     * Counts location fixes seen after the server has first served the speed cameras. A rise after
     * a fix means the engine has had that fix.
     */
    private final AtomicInteger nodeLoads = new AtomicInteger();
    private final NodeLoads loads = new NodeLoads();

    /**
     * Counts the nodes fetched from this test's server and handed to the engine (the program's
     * ApplicationEventManager, registered first, gets each fix first).
     */
    public class NodeLoads {
        public void onEvent(LocationEventListener.LocationFix fix) {
            if (server.hits("/api/v2/speedcams.json") > 0) {
                nodeLoads.incrementAndGet();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.device();
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering and closing the activity come before stopping the program, so no fix or
        // view callback runs against a stopped program.
        EventBus.getDefault().unregister(loads);
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TestSupport.stopProgram();
        server.stop();
    }

    @Test
    public void signsAheadFillTheSlotsWithImagesAndDistancesAndLeaveWhenPassed() {
        // Starts 12 steps of 50 m, 600 m, west of the speed limit sign, heading east.
        startAt(SIGN_LAT, SIGN_LON - 12 * LON_50M, 90);
        driveEast(8);
        SignView first = slot(R.id.firstSignSlot);
        assertEquals("maximum_speed_60", first.getActiveSign().getSlug());
        // 8 steps before the sign is 8 × 50 = 400 m. The next checks at 5 and 3 steps expect 250 m
        // and 150 m.
        assertEquals("400 m", distance(first));
        assertNotNull(((ImageView) first.findViewById(R.id.upcoming_node_image_view)).getDrawable());

        driveEast(5);
        assertEquals("250 m", distance(first));
        driveEast(3);
        assertEquals("150 m", distance(first));
        // The pedestrian crossing north-east has come within 500 m: the second slot.
        SignView second = slot(R.id.secondSignSlot);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("pedestrian_crossing", second.getActiveSign().getSlug());
        assertNotNull(((ImageView) second.findViewById(R.id.upcoming_node_image_view)).getDrawable());

        // Passed: the speed limit leaves the slots; only the no-parking sign south-east is ahead.
        driveEast(-2);
        driveEast(-3);
        assertEquals("no_parking", first.getActiveSign().getSlug());
        assertNull(second.getActiveSign());
        assertEquals(View.INVISIBLE, second.getVisibility());
    }

    @Test
    public void aCameraAheadShowsItsDistanceWithTheCameraSoundAndGoesWhenPassed() throws Exception {
        // Camera 501 faces drivers going south.
        startAt(55.7450 + 7 * LAT_100M, 37.6050, 180);
        CameraView camera = activity.findViewById(R.id.cameraView);
        assertEquals(View.GONE, camera.getVisibility());
        fix(55.7450 + 4 * LAT_100M, 37.6050, 180);
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals("400 m", ((TextView) camera.findViewById(R.id.upcoming_node_distance_text_view)).getText().toString());
        assertTrue(played(field(camera, "soundPlayer"), R.raw.camera_sound));
        View badge = warningView().findViewById(R.id.cameraContainer);
        assertEquals(View.VISIBLE, badge.getVisibility());

        fix(55.7450 + 2 * LAT_100M, 37.6050, 180);
        assertEquals("200 m", ((TextView) camera.findViewById(R.id.upcoming_node_distance_text_view)).getText().toString());
        // One step south of the camera, so it is passed: the view is hidden and the badge becomes
        // invisible.
        fix(55.7450 - LAT_100M, 37.6050, 180);
        assertEquals(View.GONE, camera.getVisibility());
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // The average speed camera 502 faces drivers going north: it shows the mean speed.
        int loaded = nodeLoads.get();
        fix(55.7700 - 7 * LAT_100M, 37.6400, 0);
        TestSupport.await("the nodes around the new point", 30000, () -> nodeLoads.get() > loaded);
        fix(55.7700 - 4 * LAT_100M, 37.6400, 0);
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals("Average speed 50 km/h",
                ((TextView) camera.findViewById(R.id.upcoming_node_distance_text_view)).getText().toString());
    }

    @Test
    public void aSignWarningShowsTheSignWithItsTextAndSoundAndATapHidesWarnings() throws Exception {
        startAt(SIGN_LAT, SIGN_LON - 12 * LON_50M, 90);
        driveEast(4);
        View warning = warningView();
        // At 4 steps, 200 m, the warning view is not attached; at 2 steps, 100 m, it is.
        assertNull(warning.getParent());
        driveEast(2);
        assertNotNull(warning.getParent());
        assertNotNull(((ImageView) warning.findViewById(R.id.warningImageView)).getDrawable());
        assertEquals("Slow down", ((TextView) warning.findViewById(R.id.warningTextView)).getText().toString());
        assertEquals(activity.getString(R.string.warningSlowDownDescription),
                ((TextView) warning.findViewById(R.id.warningDescriptionTextView)).getText().toString());
        Object sounds = field(overlay(), "soundPlayer");
        assertTrue(played(sounds, R.raw.warning_sound));

        // The tap detaches the warning, and idle() runs the queued removal before the check.
        warning.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(warning.getParent());

        // The pedestrian crossing comes within 150 m, but warnings stay hidden after the tap.
        fix(55.7539, 37.6208 - 6 * LON_50M, 90);
        fix(55.7539, 37.6208 - 2 * LON_50M, 90);
        assertEquals("pedestrian_crossing", slot(R.id.firstSignSlot).getActiveSign().getSlug());
        assertEquals("100 m", distance(slot(R.id.firstSignSlot)));
        assertNull(warning.getParent());
        assertFalse(played(sounds, R.raw.single_warning_sound));
    }

    @Test
    public void theChosenVoiceSpeaksTheWarningUntilAnotherIsChosen() throws Exception {
        // The voice the user chose earlier in the settings, which let the choice through; the
        // program downloads its pack at start. Another voice's pack was fetched on an earlier
        // choice, as the settings screen does.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_voice", "voice_male_en").commit();
        startAt(SIGN_LAT, SIGN_LON - 12 * LON_50M, 90);
        String voices = RoboGuice.getInjector(app).getInstance(StorageHelper.class).getVoicesDir();
        File clips = new File(voices, "voice_male_en/special_speed_limit");
        File otherClips = new File(voices, "voice_female_en/pedestrian_crossing");
        RoboGuice.getInjector(app).getInstance(BackgroundJobHelperImpl.class).addJob(new DownloadVoiceJob(
                RoboGuice.getInjector(app).getInstance(SelmemexOrmHelper.class).getVoiceDao().findBySku("voice_female_en")));
        // Each pack folder must hold two clips. list() returns null until the folder exists, which
        // is why it is checked first.
        TestSupport.await("the voice packs", 20000, () -> clips.list() != null && clips.list().length == 2
                && otherClips.list() != null && otherClips.list().length == 2);

        driveEast(2);
        assertNotNull(warningView().getParent());
        Object sounds = field(overlay(), "soundPlayer");
        // Either of the chosen voice's two clips may be used. The default warning sound must not
        // play when a voice is set.
        assertTrue(played(sounds, new File(clips, "1.wav").getPath()) || played(sounds, new File(clips, "2.wav").getPath()));
        assertFalse(played(sounds, R.raw.warning_sound));

        // Once the clip has ended the other voice is chosen: it speaks the pedestrian crossing's warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_voice", "voice_female_en").commit();
        fix(55.7539, 37.6208 - 6 * LON_50M, 90);
        fix(55.7539, 37.6208 - 2 * LON_50M, 90);
        assertTrue(played(sounds, new File(otherClips, "1.wav").getPath()) || played(sounds, new File(otherClips, "2.wav").getPath()));
    }

    @Test
    public void theTrackBeepStopsWhenSoundsWereTurnedOffWhileItPlayed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TrackSoundPlayer beep = RoboGuice.getInjector(app).getInstance(TrackSoundPlayer.class);
        beep.start();
        // Sounds are turned off while the beep plays. pause() must still stop the player.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enableAudioNotifications", false).commit();
        beep.pause();
        assertFalse(((MediaPlayer) field(beep, "player")).isPlaying());
    }

    @Test
    public void aRegionChangeShowsTheAreaName() {
        startAt(SIGN_LAT, SIGN_LON - 12 * LON_50M, 90);
        TextView name = activity.findViewById(R.id.area_name);
        // One step further east, enough for the region lookup to run and show the city name.
        fix(SIGN_LAT, SIGN_LON - 11 * LON_50M, 90);
        TestSupport.await("the city banner", 5000, () -> "Moscow".contentEquals(name.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.area_container).getVisibility());

        // East of the city's boundary: the highway.
        fix(55.75, 37.97, 90);
        TestSupport.await("the highway banner", 5000, () -> "Highway".contentEquals(name.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.area_container).getVisibility());
    }

    @Test
    public void theSpeedShowsTheGpsSpeed() {
        open();
        // 20 m/s × 3.6 = 72 km/h, the number the speed text must show.
        fix(SIGN_LAT, SIGN_LON, 90, 20f);
        TextView speed = activity.findViewById(R.id.plankSpeedText);
        TestSupport.await("the speed", 5000, () -> "72".contentEquals(speed.getText()));
    }

    @Test
    public void aTapBelowTheRecordButtonSlidesTheInfoPanelInAndOut() {
        open();
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.sliding_info_fragment).getView();
        View strip = activity.findViewById(R.id.left_panel_bg);
        // The panel's expected slide distance, 200 dp converted to pixels.
        float width = 200 * activity.getResources().getDisplayMetrics().density;
        // 10 px below the record indicator's height, so a press there lies under the record
        // button.
        int below = activity.getResources().getDimensionPixelSize(R.dimen.widerRecordIndicatorHeight) + 10;

        // A press on the record button's height is left to the button.
        press(strip, below - 20, MotionEvent.ACTION_CANCEL);
        assertEquals(0f, panel.getTranslationX(), 0.01f);
        press(strip, below, MotionEvent.ACTION_UP);
        assertEquals(width, panel.getTranslationX(), 1f);
        assertEquals(1f, panel.getAlpha(), 0.01f);
        // A second tap slides the panel back, and its alpha drops to 0.5.
        press(strip, below, MotionEvent.ACTION_UP);
        assertEquals(0f, panel.getTranslationX(), 1f);
        assertEquals(0.5f, panel.getAlpha(), 0.01f);
    }

    // ---- the drive

    private void open() {
        // setup() brings the activity through create, start and resume. TestDrive registers its
        // counter after that, behind the program's own callbacks.
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = screen.get();
        drive = new TestDrive(activity);
    }

    /**
     * Opens the camera screen, gives the first fix and waits until the nodes fetched for it are
     * loaded and the sign images are stored.
     */
    private void startAt(double lat, double lon, float bearing) {
        open();
        // Registered after open(), so the program's ApplicationEventManager gets each fix before
        // NodeLoads counts it.
        EventBus.getDefault().register(loads);
        fix(lat, lon, bearing);
        // The await needs the node fetch and all three sign images stored first. Otherwise the
        // slots could stay empty or show no image.
        TestSupport.await("the nodes", 30000, () -> nodeLoads.get() > 0);
        MetaSignDao signs = RoboGuice.getInjector(activity).getInstance(MetaSignDao.class);
        TestSupport.await("the signs and their images", 30000, () -> signs.findBySlug("no_parking") != null
                && SignImageLoader.imageFile(activity, "maximum_speed_60").isFile()
                && SignImageLoader.imageFile(activity, "pedestrian_crossing").isFile()
                && SignImageLoader.imageFile(activity, "no_parking").isFile());
    }

    /** A fix on the speed limit's latitude, the given number of 50 m steps before it. */
    private void driveEast(int stepsBefore) {
        // Steps are taken along the sign's latitude with bearing 90, east. A negative stepsBefore
        // lies east of the sign.
        fix(SIGN_LAT, SIGN_LON - stepsBefore * LON_50M, 90);
    }

    private void fix(double lat, double lon, float bearing) {
        // A default speed of 14 m/s for fixes that do not test the speed.
        fix(lat, lon, bearing, 14f);
    }

    private void fix(double lat, double lon, float bearing, float speed) {
        drive.fix(lat, lon, bearing, speed);
    }

    // ---- what the screen shows

    private SignView slot(int id) {
        return activity.findViewById(id);
    }

    private static String distance(SignView slot) {
        return ((TextView) slot.findViewById(R.id.upcoming_node_distance_text_view)).getText().toString();
    }

    private Object overlay() throws Exception {
        return field(activity, "overlayView");
    }

    private static View warningView() throws Exception {
        // warningView is static on WarningOverlay, so it is read with a null owner.
        Field view = WarningOverlay.class.getDeclaredField("warningView");
        view.setAccessible(true);
        return (View) view.get(null);
    }

    /** Whether the sound player has started the clip (a resource id or a file path). */
    private static boolean played(Object soundPlayer, Object clip) throws Exception {
        // Resource clips are keyed by their Integer id in resourcePlayers. File clips are keyed by
        // their path string in uriPlayers.
        Map<?, ?> players = (Map<?, ?>) field(soundPlayer, clip instanceof Integer ? "resourcePlayers" : "uriPlayers");
        MediaPlayer player = (MediaPlayer) players.get(clip);
        if (player == null) {
            return false;
        }
        ShadowMediaPlayer.State state = shadowOf(player).getState();
        // A completed clip also counts, so a short sound that has already ended still reads as
        // played.
        return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the loop climbs to each
        // superclass. It throws NoSuchFieldException once Object has been passed.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // the field is declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A finger down at the height y and then the given end (lifted, or cancelled), as the screen reports it. */
    private static void press(View view, float y, int end) {
        long now = SystemClock.uptimeMillis();
        // The down and the end share one down time, with the end 50 ms later, so the view receives
        // them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, end, 10, y, 0));
        // One second runs the panel's slide animation to its end before the caller checks
        // translation and alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
