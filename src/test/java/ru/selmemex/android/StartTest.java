/*
 * Robolectric tests that drive the program's launch flow one screen at a time. Each step builds or
 * opens an activity, prints its texts, reads the next started intent from the Robolectric shadow
 * and checks its target class. The first test covers a first run from the splash through
 * permissions, the welcome pages and the disclaimer to the camera screen. It then checks that a
 * later launch goes straight to the camera. The second test presets the disclaimer and the
 * start-in-background setting, and expects the splash to start BackgroundControlService with no
 * screen. setUp and tearDown run a TestSupport server around every test.
 */
package ru.selmemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.selmemex.android.TestSupport.nextActivity;
import static ru.selmemex.android.TestSupport.open;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.selmemex.android.activities.CameraActivity;
import ru.selmemex.android.activities.DisclaimerActivity;
import ru.selmemex.android.activities.PermissonsActivity;
import ru.selmemex.android.activities.SplashActivity;
import ru.selmemex.android.activities.WelcomeActivity;
import ru.selmemex.android.camera.AndroidCameraView;
import ru.selmemex.android.service.BackgroundControlService;
import standin.StandInServer;
import standin.host.HostCamera;
import unnamed.SettingsPreferences;

/**
 * The start command: runs the program from its launcher screen as Android does, follows each
 * screen the program opens, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void setUp() {
        // Stored in a field so that tearDown can stop it after each test.
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        // The program is stopped first and the server after it.
        TestSupport.stopProgram();
        server.stop();
    }

    @Test
    public void firstRunGoesThroughPermissionsWelcomeAndDisclaimerToTheCameraScreen() {
        // setup() takes the activity through create, start and resume, so its first started intent
        // can be read straight away.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissonsActivity.class.getName(), next.getComponent().getClassName());

        // The user grants the permissions on the prompt, which opens the launch screen again.
        TestSupport.device();
        Activity permissions = print(open(next));
        next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        Activity relaunched = print(open(next));
        // The relaunched splash starts its next screen later rather than during setup, so
        // nextActivity waits up to 60000 ms for it.
        next = nextActivity(relaunched, 60000);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        // A tap turns each welcome page; the last one has the start button.
        WelcomeActivity welcome = print(open(next));
        ViewPager pager = welcome.findViewById(R.id.welcomeViewPager);
        // Starting from page 0, PAGE_COUNT - 1 taps reach the last page. For example, 4 pages take
        // 3 taps and end on item 3, as the assertion below expects.
        for (int page = 1; page < WelcomeActivity.PAGE_COUNT; page++) {
            tap(pager);
            // Advancing the main looper by one second lets the page change finish before the texts
            // are printed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            System.out.println(TestSupport.texts(welcome));
        }
        assertEquals(WelcomeActivity.PAGE_COUNT - 1, pager.getCurrentItem());
        // The start button is found by its text, so that string must match the button's label.
        TestSupport.click(welcome, welcome.getString(R.string.welcome_start));
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());

        Activity disclaimer = print(open(next));
        disclaimer.findViewById(R.id.acceptButton).performClick();
        next = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());

        // The camera screen with its fragments and the camera preview.
        FragmentActivity camera = print(open(next));
        assertNotNull(camera.getSupportFragmentManager().findFragmentById(R.id.nodes_fragment));
        assertNotNull(camera.getSupportFragmentManager().findFragmentById(R.id.speed_fragment));
        assertNotNull(camera.getSupportFragmentManager().findFragmentById(R.id.sliding_info_fragment));
        ViewGroup preview = camera.findViewById(R.id.backgroundContainer);
        assertTrue(preview.getChildAt(0) instanceof AndroidCameraView);
        // Waits up to 10000 ms until more than 10 frames reach the camera, which shows the preview
        // is running and not just attached.
        TestSupport.await("camera frames", 10000, () -> HostCamera.getDeliveredFrames() > 10);

        // The next launch goes straight to the camera screen.
        next = nextActivity(print(Robolectric.buildActivity(SplashActivity.class).setup().get()), 60000);
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startInBackgroundStartsTheBackgroundServiceInsteadOfAScreen() {
        TestSupport.device();
        // The commit() call writes synchronously, so both settings are stored before the splash is
        // built and reads them.
        new SettingsPreferences(RuntimeEnvironment.getApplication()).setDisclaimerVersion();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_startInBackground", true).commit();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash decides asynchronously, so the test waits up to 60000 ms for it to finish
        // before checking what it started.
        TestSupport.await("the launch screen to finish", 60000, splash::isFinishing);
        boolean started = false;
        // Drains every service intent the application started. started |= stays true once the
        // service is seen, so other services and their order do not matter.
        for (Intent service; (service = shadowOf(splash.getApplication()).getNextStartedService()) != null; ) {
            started |= service.getComponent().getClassName().equals(BackgroundControlService.class.getName());
        }
        assertTrue(started);
        // A background start must open no screen at all.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /**
     * A down and an up at the same point 50 ms apart form a tap rather than a swipe. Idling the
     * main looper then runs what the tap posted.
     */
    private static void tap(ViewPager pager) {
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns its argument with its own type, so it can wrap open(...) and still be assigned to a
     * WelcomeActivity or FragmentActivity.
     */
    private static <T extends Activity> T print(T activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + TestSupport.texts(activity));
        return activity;
    }
}
