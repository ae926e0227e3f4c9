/*
 * Sends activity-update broadcasts to DraradexActivityUpdateBroadcastReceiver through detected,
 * then idles the main looper so the receiver's work is done before the assertions read started
 * activities, broadcasts and dialogs from the Application shadow. setUp sets the battery to 80 %
 * and charging. From that baseline, the gate test breaks one condition at a time and restores it
 * before the next. Preferences are always committed before the broadcast that must see them. The
 * quit tests advance the looper clock to run the 30 s countdown of the quit dialog.
 */
package ru.selmemex.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import com.draradex.android.sdk.authapk.AuthState;

import java.time.Duration;
import java.util.Collections;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.activities.SplashActivity;
import ru.selmemex.android.model.sensor.GpsFixesTest;
import ru.selmemex.android.service.BackgroundControlService;
import standin.StandInServer;
import standin.host.HostContext;

/**
 * The location SDK's activity updates, from its broadcast to the receiver on: driving starts the
 * program through the receiver's gates (which the SDK's licence check, refusing here, keeps shut
 * in a run of the program), standing or walking asks the camera screen and background
 * mode to quit.
 */
@RunWith(RobolectricTestRunner.class)
public class DraradexAutoStartTest {
    private StandInServer server;
    private Application context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = TestSupport.device();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Charging at 80 % is the baseline that every gate check departs from.
        TestSupport.battery(80, true);
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    /** The SDK's activity update with one detected activity, as its engine broadcasts it. */
    private void detected(String activity, double confidence) {
        // The explicit component addresses the receiver class directly; the extras are parallel
        // arrays of activity names and confidences, here with one entry each.
        context.sendBroadcast(new Intent(context, DraradexActivityUpdateBroadcastReceiver.class)
                .putExtra("detectedActivities", new String[]{activity})
                .putExtra("detectedActivitiesConfidence", new double[]{confidence}));
        // Idling runs onReceive and whatever it posts to the main thread before the caller looks
        // at the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextScreen() {
        // Each call takes the oldest recorded start off the shadow's queue, so a start is seen
        // once only and null means nothing more was started.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void theLicenceCheckRefusesSoDrivingSendsTheReceiverNothing() {
        prefs.edit().putInt("pref_showDisclaimerVersion", 3).commit();
        TestSupport.nextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get(), 60000);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Five fixes 5 s apart at 20 m/s, each 0.001 degree further north, make a drive of about
        // 20 s heading north.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            shadowOf(locations).simulateLocation(GpsFixesTest.fix(55.75 + i * 0.001, 37.62, 20, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The SDK's saved authorization state is read back from the private "auth" directory; load
        // must succeed and the state must be REFUSED.
        AuthState state = new AuthState();
        assertTrue(state.load(context.getDir("auth", Context.MODE_PRIVATE).getAbsolutePath()));
        assertEquals(AuthState.Status.REFUSED, state.status);
        // No broadcast may name the receiver as its component; broadcasts with no component are
        // let through, since they do not address it.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            assertTrue(sent.getComponent() == null || !sent.getComponent().getClassName()
                    .equals(DraradexActivityUpdateBroadcastReceiver.class.getName()));
        }
    }

    @Test
    public void drivingStartsTheProgramOnlyThroughItsGates() {
        // With another app's activity on top the program is not in the foreground. The start path
        // needs this: with an empty task list, further down, nothing is started.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.navigator", "com.example.navigator.Main");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(other));

        // At 0.9 confidence, while charging at 80 %, every gate is open; the start intent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
        // non-activity context.
        detected("IN_VEHICLE", 0.9);
        Intent start = nextScreen();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Each block below breaks exactly one gate and expects no start. At 0.65 the confidence is
        // below the start threshold. Then the device is not charging. Then the required level is
        // 90 against 80 %. Then auto start is off.
        detected("IN_VEHICLE", 0.65);
        assertNull("below the start accuracy", nextScreen());
        TestSupport.battery(80, false);
        detected("IN_VEHICLE", 0.9);
        assertNull("not charging", nextScreen());
        TestSupport.battery(80, true);
        prefs.edit().putString("pref_draradexStartBatteryLevel", "90").commit();
        detected("IN_VEHICLE", 0.9);
        assertNull("battery below the start level", nextScreen());
        // Removing the level preference brings back a default that lets 80 % pass, as the later
        // start at 80 % shows.
        prefs.edit().remove("pref_draradexStartBatteryLevel").putBoolean("pref_enableAutoStartDraradex", false).commit();
        detected("IN_VEHICLE", 0.9);
        assertNull("auto start off", nextScreen());

        // Landscape only: the screen orientation listener must have seen the device on its side.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the orientation listener can register on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.edit().putBoolean("pref_enableAutoStartDraradex", true).putBoolean("pref_onlyLandscapeAutoStart", true).commit();
        detected("IN_VEHICLE", 0.9);
        assertNull("not seen in landscape", nextScreen());
        // 9.8 on x and 0 elsewhere is gravity along the device's side, that is landscape; after
        // this reading the same 0.9 sample starts SplashActivity.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{9.8f, 0, 0}).setTimestamp(1).build());
        detected("IN_VEHICLE", 0.9);
        assertEquals(SplashActivity.class.getName(), nextScreen().getComponent().getClassName());

        // With the program on top it only calls off a pending quit.
        shadowOf(activityManager).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        detected("IN_VEHICLE", 0.9);
        assertNull(nextScreen());
        assertEquals("ru.selmemex.android.break.exit",
                shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void standingStillAsksTheCameraScreenToQuitUnlessDrivingResumes() {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is kept so that a new one can be told apart by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        detected("STILL", 0.9);
        // While the device is charging, STILL at 0.9 opens no new dialog.
        assertTrue("charging keeps the program on", ShadowAlertDialog.getLatestAlertDialog() == before);

        TestSupport.battery(80, false);
        detected("STILL", 0.9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals(context.getString(R.string.draradex_off_dialog), shadowOf(dialog).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The negative button counts down; 10 s in, its label shows a value from 10 to 19.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString().matches("OK \\(1\\d\\)"));

        // break.exit calls off the pending quit. After 10 + 25 = 35 s, past the 30 s countdown,
        // the dialog has closed and the screen is still open.
        context.sendBroadcast(new Intent("ru.selmemex.android.break.exit"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(dialog.isShowing());
        assertFalse(screen.get().isFinishing());

        // Walking about: the delayed exit also asks at once on the screen, and nothing calls it off.
        detected("WALKING", 0.7);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void theCountdownButtonClosesAtOnceAndItsCountdownEndsWithIt() {
        // Without charging, STILL opens the quit dialog at once.
        TestSupport.battery(80, false);
        ActivityController<CameraActivity> closed = Robolectric.buildActivity(CameraActivity.class).setup();
        detected("STILL", 0.9);
        // The negative button finishes the screen at once instead of waiting for the countdown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        // Idling 10 s after destroy lets any countdown of the closed screen run on. The new screen
        // must start its own from zero, so 25 s later it is still open and its dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Back in the program and standing again: the new screen gets its own full 30 s.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        detected("STILL", 0.9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(screen.get().isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        screen.pause().stop().destroy();
    }

    @Test
    public void standingStillEndsBackgroundMode() {
        // The splash screen goes straight to BackgroundControlService because of
        // pref_startInBackground.
        prefs.edit().putInt("pref_showDisclaimerVersion", 3).putBoolean("pref_startInBackground", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.await("background mode", 10000, () -> BackgroundControlService.running);

        TestSupport.battery(80, false);
        detected("STILL", 0.9);
        // 31 s passes the 30 s countdown; afterwards the service must be gone from HostContext
        // with its running flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.await("the exit", 5000, () -> HostContext.getService(BackgroundControlService.class) == null);
        assertFalse(BackgroundControlService.running);
    }
}
