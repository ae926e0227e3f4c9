/*
 * Drives the camera screen through the CameraScreen helper and checks what its controls leave
 * behind: favourite and shake flags on video rows, exposure compensation, the chosen camera id,
 * icons, window brightness and started services. Most recording tests set a short video duration
 * so a split happens within seconds. They wait on the program's threads with TestSupport.await and
 * end with stopRecording, which returns the rows it waited for. tearDown stops the server and the
 * program so their statics do not carry into the next test.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selmemex.android.activities.CameraScreen.prefs;
import static ru.selmemex.android.activities.CameraScreen.runFor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.service.BackgroundControlService;
import ru.selmemex.android.video.gallery.Video;
import standin.StandInServer;
import standin.host.HostCamera;
import unnamed.CameraManager;

/**
 * The camera screen's controls: favourite button and save on shake (the current and the previous
 * video kept), exposure by day and night, front/rear camera, sound, brightness and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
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
    public void favouriteButtonKeepsTheCurrentAndThePreviousVideo() {
        // The duration is set to 2, and split files last 2 or more by getDuration, so a first file
        // exists well within the 10 s wait below.
        CameraScreen screen = CameraScreen.open("pref_videoDuration", "2");
        screen.startRecording();
        TestSupport.await("a split", 10000, () -> screen.all().size() == 1);
        // A touch first keeps the screen awake; on a dimmed screen the button's first press would
        // only wake it, as screenDimsAfterFiveSecondsAndTheFirstTapOnlyWakesIt shows.
        screen.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        screen.activity.findViewById(R.id.favoriteButton).performClick();
        assertEquals(screen.activity.getString(R.string.currentAndPreviousVideosMarkedAsFavorite),
                ShadowToast.getTextOfLatestToast());
        runFor(2500);

        // The current video is stretched past the set duration.
        List<Video> videos = screen.stopRecording(2);
        // Index 0 is the file already split off; index 1 is the one that was recording when the
        // button was pressed.
        assertEquals(2, videos.size());
        assertTrue(videos.get(1).getDuration() >= 2);
        for (Video video : videos) {
            // Both rows carry the favourite mark and neither carries the shake mark, so the two
            // flags stay apart.
            assertTrue(video.getIsFavorite());
            assertFalse(video.getIsShaked());
        }
    }

    @Test
    public void aShakeKeepsTheCurrentAndThePreviousVideo() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added to the shadow sensor manager before the screen opens, so it is there
        // when recording starts.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(sensor);
        CameraScreen screen = CameraScreen.open("pref_videoDuration", "2");
        screen.startRecording();
        // Recording starts the sensing.
        ShadowSensorManager shadow = shadowOf(sensors);
        // An event sent before the program registers its listener would reach no one, so the test
        // waits for a listener first.
        TestSupport.await("the shake sensor", 10000, () -> !shadow.getListeners().isEmpty());
        // A bump below the set 2 g keeps nothing: the file is split at its duration.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{9, 5, 0}).build());
        TestSupport.await("a split", 10000, () -> screen.all().size() == 1);
        // The vector (16, 0, 12) has a length of exactly 20 m/s², just over 2 g at 9.81 m/s² per g
        // (19.62), so this one counts as a shake.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{16, 0, 12}).build());
        runFor(2500);

        List<Video> videos = screen.stopRecording(2);
        assertEquals(2, videos.size());
        assertTrue(videos.get(1).getDuration() >= 2);
        for (Video video : videos) {
            assertTrue(video.getIsShaked());
            assertFalse(video.getIsFavorite());
        }
        // Stopping ends the sensing.
        TestSupport.await("no shake sensor", 10000, () -> shadow.getListeners().isEmpty());
    }

    @Test
    public void exposureFollowsTheDayOrNightBandOfTheGpsFix() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Frames are set before the screen opens, so the first preview frames are already
            // dark.
            HostCamera.setFrames(Collections.singletonList(CameraScreen.grey(35)));
            CameraScreen screen = CameraScreen.open();
            Camera camera = RoboGuice.getInjector(screen.activity).getInstance(CameraManager.class).getCamera();
            // Hours since midnight UTC as a fraction; for example, 9:24 UTC gives 9.4.
            double hour = (System.currentTimeMillis() % 86400000L) / 3600000.0;

            // Noon where the device is: a dark picture is brightened.
            long dayZone = Math.round(12 - hour);
            // TimeZone.setDefault changes the zone for the whole JVM, so the finally block puts
            // the previous one back.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", dayZone)));
            screen.fix(0, dayZone * 15, 0);
            TestSupport.await("a brighter exposure", 15000, () -> camera.getParameters().getExposureCompensation() > 0);

            // The day band holds a mid-grey picture...
            HostCamera.setFrames(Collections.singletonList(CameraScreen.grey(60)));
            // Frame count before the switch; waiting for 50 more lets the exposure settle on the
            // mid-grey frames before its value is read.
            int frames = HostCamera.getDeliveredFrames();
            TestSupport.await("50 frames", 15000, () -> HostCamera.getDeliveredFrames() > frames + 50);
            int day = camera.getParameters().getExposureCompensation();

            // ...which is too bright around midnight of another day.
            long nightZone = hour < 11 ? Math.round(-0.5 - hour) : Math.round(24.5 - hour);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", nightZone)));
            screen.fix(0, nightZone * 15, 0);
            // The same mid-grey frames now bring a value below the settled day value, not merely
            // below zero.
            TestSupport.await("a darker exposure", 15000, () -> camera.getParameters().getExposureCompensation() < day);
        } finally {
            // Restored even when an await times out.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theStoredCameraChoiceOpensTheFrontCamera() {
        // What the camera toggle stores before it restarts the program.
        TestSupport.device();
        // TestSupport.device() gave id 0 to a back camera, so the front one goes under id 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // commit is synchronous, so the choice is stored before the screen reads it.
        prefs().edit().putBoolean("pref_firstSecondCamera", true).commit();

        CameraScreen screen = CameraScreen.open();
        assertEquals(1, RoboGuice.getInjector(screen.activity).getInstance(CameraManager.class).getCameraId());
        ImageView icon = screen.activity.findViewById(R.id.activeCamera);
        assertEquals(R.drawable.camera_front, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void soundButtonMutesAndUnmutes() {
        CameraScreen screen = CameraScreen.open();
        ImageView icon = screen.activity.findViewById(R.id.audioNotificationIcon);
        TextView status = screen.activity.findViewById(R.id.status_bar1);
        String muted = screen.activity.getString(R.string.soundMuted);

        // The icon changes at once, but the status text appears later, hence the await.
        icon.performClick();
        assertEquals(R.drawable.ic_sound_disabled, shadowOf(icon.getDrawable()).getCreatedFromResId());
        TestSupport.await("the muted status", 15000, () -> TestSupport.texts(screen.activity).contains(muted));

        icon.performClick();
        assertEquals(R.drawable.ic_sound, shadowOf(icon.getDrawable()).getCreatedFromResId());
        TestSupport.await("no muted status", 15000, () -> !TestSupport.texts(screen.activity).contains(muted));
        // Two presses leave the setting as true.
        assertTrue(prefs().getBoolean("pref_enableAudioNotifications", false));
    }

    @Test
    public void screenDimsAfterFiveSecondsAndTheFirstTapOnlyWakesIt() {
        CameraScreen screen = CameraScreen.open();
        screen.startRecording();
        screen.activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE: the window follows the system
        // brightness and is not dimmed.
        assertEquals(-1f, brightness(screen), 0);
        waitOutBrightnessDelay();
        // After the delay, the window's brightness is overridden to 0.2, within 0.001.
        assertEquals(0.2f, brightness(screen), 0.001);

        // On the dimmed screen the favourite button only wakes it; the next tap saves.
        View favourite = screen.activity.findViewById(R.id.favoriteButton);
        favourite.performClick();
        assertEquals(-1f, brightness(screen), 0);
        // The waking press shows no toast at all: ShadowToast still has no latest toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        favourite.performClick();
        assertEquals(screen.activity.getString(R.string.currentVideoMarkedAsFavorite), ShadowToast.getTextOfLatestToast());
        // The single row returned carries the favourite mark from the second press.
        assertTrue(screen.stopRecording(1).get(0).getIsFavorite());
    }

    private static float brightness(CameraScreen screen) {
        return screen.activity.getWindow().getAttributes().screenBrightness;
    }

    /** Lets the brightness delay pass in real time and on the main looper. */
    private static void waitOutBrightnessDelay() {
        try {
            // The sleep, 100 ms longer than the delay, covers a timer that runs on real time; the
            // idle below advances the main looper's clock for a delay posted there.
            Thread.sleep(SelmemexActivity.brightnessDelay + 100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SelmemexActivity.brightnessDelay));
    }

    @Test
    public void backKeyAsksToExitOrWorkInBackground() {
        ComponentName background = new ComponentName(RuntimeEnvironment.getApplication(), BackgroundControlService.class);
        CameraScreen screen = CameraScreen.open();
        // The back key brings up a dialog asking whether to leave or to keep working in the
        // background.
        screen.activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(R.string.dialogLeaveInBackground), shadowOf(dialog).getMessage());
        // The negative button is the plain exit.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.activity.isFinishing());
        // The activity is taken through pause, stop and destroy, as Android would do after it
        // finishes.
        screen.controller.pause().stop().destroy();
        runFor(2000);
        // Drains the queue of started services: each call removes one, and none of them may be the
        // background service.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(background.equals(started.getComponent()));
        }

        // Background mode needs the permission to draw over other apps, which the user now gave.
        ShadowSettings.setCanDrawOverlays(true);
        CameraScreen again = CameraScreen.open();
        again.activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.activity.isFinishing());
        again.controller.pause().stop().destroy();
        // Leaving the screen hands over to the background service.
        TestSupport.await("the background service", 10000, () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started != null && background.equals(started.getComponent());
        });
    }
}
