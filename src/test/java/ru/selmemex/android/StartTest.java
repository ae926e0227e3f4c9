package ru.selmemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.selmemex.android.TestSupport.nextActivity;
import static ru.selmemex.android.TestSupport.open;

import android.app.Activity;
import android.content.Intent;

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
import standin.StandInServer;

/**
 * The start command: runs the program from its launcher screen as Android does, follows each
 * screen the program opens, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunGoesThroughPermissionsWelcomeAndDisclaimerToTheCameraScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissonsActivity.class.getName(), next.getComponent().getClassName());

        // The user grants the permissions on the prompt, which opens the launch screen again.
        TestSupport.device();
        Activity permissions = print(open(next));
        next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        Activity relaunched = print(open(next));
        next = nextActivity(relaunched, 60000);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = print(open(next));
        welcome.onStartClick(null);
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());

        Activity disclaimer = print(open(next));
        disclaimer.findViewById(R.id.acceptButton).performClick();
        next = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());

        Activity camera = print(open(next));
        assertNotNull(camera.findViewById(R.id.backgroundContainer));

        // The next launch goes straight to the camera screen.
        next = nextActivity(print(Robolectric.buildActivity(SplashActivity.class).setup().get()), 60000);
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
    }

    private static <T extends Activity> T print(T activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + TestSupport.texts(activity));
        return activity;
    }
}
