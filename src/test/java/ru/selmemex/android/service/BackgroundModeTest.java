/*
 * Exercises BackgroundControlService through its three ways in. The first is the back-key dialog
 * on CameraActivity. The second is stopping that activity while pref_recordVideo is on. The third
 * is the splash screen's start-in-background preference. Helpers find the service in HostContext,
 * the floating panel among the windows held by the WindowManager shadow, and the notification on
 * roadly_channel, whose RemoteViews are inflated so that tests can click them. The injected
 * CameraService reports recording. tearDown broadcasts the exit action and waits for the service
 * to go before stopping the program.
 */
package ru.selmemex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import roboguice.RoboGuice;
import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.activities.SplashActivity;
import ru.selmemex.android.views.SignsView;
import standin.StandInServer;
import standin.host.HostContext;
import unnamed.CameraService;
import unnamed.OverlayController;
import unnamed.ShakeDetector;

/**
 * Background mode: reached from the back-key dialog, by leaving the screen while recording and by
 * "start in background"; its notification and floating panel control recording.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundModeTest {
    private StandInServer server;
    private Application context;
    private SharedPreferences prefs;
    private CameraService camera;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = TestSupport.device();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The same CameraService instance the program records with; tests poll its isRecording.
        camera = RoboGuice.getInjector(context).getInstance(CameraService.class);
        // The user let the app draw over other apps, as its prompt asks: the floating panel needs it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // The exit broadcast ends background mode if a test left it on, and the await makes sure
        // the service is gone before the program stops.
        context.sendBroadcast(new Intent("ru.selmemex.android.exit"));
        TestSupport.await("background mode to end", 5000, () -> service() == null);
        TestSupport.stopProgram();
        server.stop();
    }

    private static BackgroundControlService service() {
        return HostContext.getService(BackgroundControlService.class);
    }

    private static void awaitBackgroundMode() {
        TestSupport.await("background mode", 10000, () -> service() != null && BackgroundControlService.running);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getViews lists every view added through the window manager, including the floating panel
        // and the warnings overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private View panel() {
        for (View view : windows()) {
            // The panel is recognised by its videoButtonRegion child; the first matching window
            // wins, and no match fails the test.
            if (view.findViewById(R.id.videoButtonRegion) != null) {
                return view;
            }
        }
        throw new AssertionError("no floating panel");
    }

    /** The background notification as the status bar shows it. */
    private View notificationView() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("roadly_channel".equals(notification.getChannelId())) {
                // A fresh inflation is made on every call, so a label read from it reflects the
                // latest posted notification.
                return notification.contentView.apply(context, new FrameLayout(context));
            }
        }
        throw new AssertionError("no background notification");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime and the meta state is 0; the event
        // goes straight to the view, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void workInBackgroundFromTheBackKeyDialogAfterAReturnToTheScreen() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        // The linear acceleration sensor must exist for the shake listener the test later waits
        // on.
        shadowOf(sensors).addSensor(sensor);
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The user looked at another screen and came back before leaving.
        screen.pause().resume();
        screen.get().onBackPressed();
        // The positive button of the back-key dialog finishes the screen and leads into background
        // mode.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        awaitBackgroundMode();

        TextView videoButton = notificationView().findViewById(R.id.videoButton);
        assertEquals(context.getString(R.string.startRecord), videoButton.getText().toString());
        // After the click the label must change to stopRecord, read from a newly inflated view
        // because the earlier one is a snapshot.
        videoButton.performClick();
        TestSupport.await("recording", 10000, () -> camera.isRecording());
        TestSupport.await("the notification's stop button", 5000, () -> context.getString(R.string.stopRecord)
                .equals(((TextView) notificationView().findViewById(R.id.videoButton)).getText().toString()));
        TestSupport.await("the shake sensor", 10000, () -> !shadowOf(sensors).getListeners().isEmpty());
        Field sound = ShakeDetector.class.getDeclaredField("player");
        // setAccessible lets the test read the player of the injected ShakeDetector whatever the
        // field's access modifier.
        sound.setAccessible(true);
        // A released player throws as a device's does.
        shadowOf((MediaPlayer) sound.get(RoboGuice.getInjector(context).getInstance(ShakeDetector.class)))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        notificationView().findViewById(R.id.exitButton).performClick();
        TestSupport.await("the exit", 5000, () -> service() == null);
        assertFalse(BackgroundControlService.running);
        // A bump after the exit is no crash.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{16, 0, 12}).build());
    }

    @Test
    public void leavingTheScreenWhileRecordingKeepsRecordingWithTheFloatingPanel() {
        // With recordVideo on, stopping the screen leaves the recording running in background
        // mode.
        prefs.edit().putBoolean("pref_recordVideo", true).commit();
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
        // Home: the last screen unbinds.
        screen.pause().stop();
        awaitBackgroundMode();
        TestSupport.await("recording in background", 10000, () -> camera.isRecording());
        // The SignsView window is the warnings overlay drawn over other apps.
        TestSupport.await("the warnings overlay", 5000, () -> windows().stream().anyMatch(v -> v instanceof SignsView));

        View region = panel().findViewById(R.id.videoButtonRegion);
        // Each click toggles recording and stores the choice in pref_recordVideo: false after this
        // click, true again after the second, as checked further down.
        region.performClick();
        TestSupport.await("recording stopped", 10000, () -> !camera.isRecording());
        assertFalse(prefs.getBoolean("pref_recordVideo", true));
        region.performClick();
        TestSupport.await("recording again", 10000, () -> camera.isRecording());

        View drag = panel().findViewById(R.id.dragButtonRegion);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel().getLayoutParams();
        int x = params.x + 30;
        int y = params.y + 40;
        // A move of 30, 40 from a touch-down at 0, 0 shifts the panel by the same offsets. A panel
        // at 100, 200 would end at 130, 240, and the position is saved on release.
        touch(drag, MotionEvent.ACTION_DOWN, 0, 0);
        touch(drag, MotionEvent.ACTION_MOVE, 30, 40);
        touch(drag, MotionEvent.ACTION_UP, 30, 40);
        assertEquals(x, prefs.getInt("pref_backgroundPanelX", 0));
        assertEquals(y, prefs.getInt("pref_backgroundPanelY", 0));

        // A press held on the video button opens the screen and leaves the recording alone.
        touch(region, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(region, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(prefs.getBoolean("pref_recordVideo", false));

        // Back on the screen background mode ends; leaving again puts the panel where it was.
        screen.restart().resume();
        TestSupport.await("background mode to end", 5000, () -> service() == null);
        screen.pause().stop();
        awaitBackgroundMode();
        // The panel is rebuilt in a new background session, so the saved x and y must come back
        // from the preferences.
        params = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);
        screen.destroy();
    }

    @Test
    public void leavingWithoutTheOverlayPermissionEndsTheProgramInsteadOfBackgroundMode() {
        // Without the permission no background service is created; the wait covers the starter's
        // DELAY_MS plus a 2 s margin.
        ShadowSettings.setCanDrawOverlays(false);
        prefs.edit().putBoolean("pref_recordVideo", true).commit();
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();
        long end = System.currentTimeMillis() + BackgroundStarterService.DELAY_MS + 2000;
        TestSupport.await("the start delay to pass", 10000, () -> System.currentTimeMillis() > end);
        assertNull(service());
        screen.destroy();
    }

    @Test
    public void withoutTheOverlayPermissionTheWarningsOverlayAsksForIt() {
        // The window manager refuses the overlay's windows, as a device does without the permission.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                    throw new WindowManager.BadTokenException("permission denied for window type");
                });
        new OverlayController(context, refusing, new Handler(Looper.getMainLooper())).addOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void startInBackgroundOpensNoScreen() {
        // Disclaimer version 3 together with startInBackground makes the splash screen finish
        // without starting any activity while background mode comes up.
        prefs.edit().putInt("pref_showDisclaimerVersion", 3).putBoolean("pref_startInBackground", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        awaitBackgroundMode();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
