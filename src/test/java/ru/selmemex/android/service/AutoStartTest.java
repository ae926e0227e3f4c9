/*
 * Drives AutoStartService through the requests that ActivityRecognitionClient records. sample
 * takes the single registered PendingIntent, sends it an activity type and confidence, then idles
 * the main looper. The interval of the request shows the service's mode: 15000 ms while idle, 1000
 * ms during an in-vehicle window. More than 16 s of in-vehicle samples ends in the NOTIFICATION_ID
 * notification. The test inflates the notification's big view and clicks run, postpone and disable
 * in that order, with disable last because it stops the service.
 */
package ru.selmemex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ru.selmemex.android.R;
import ru.selmemex.android.SelmemexApplication;
import ru.selmemex.android.TestSupport;
import ru.selmemex.android.activities.SplashActivity;
import standin.StandInServer;
import standin.host.HostContext;

/**
 * Google activity-recognition auto start: started with the application, a window of in-vehicle
 * samples ends in the auto-start notification, whose buttons run, postpone or disable it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    private StandInServer server;
    private Application context;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = TestSupport.device();
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    private Map<PendingIntent, Long> requests() {
        // Each registered PendingIntent maps to its sampling interval in milliseconds; an empty
        // map means nothing is registered.
        return ActivityRecognitionClient.getRequests(context);
    }

    /** Play services deliver a result to the requested PendingIntent. */
    private void sample(int type, int confidence) throws PendingIntent.CanceledException {
        // Only the first registered intent is used; with none, iterator().next() throws
        // NoSuchElementException.
        requests().keySet().iterator().next().send(context, 0, new Intent()
                .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, type)
                .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_CONFIDENCE, confidence));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drivingForAWindowShowsTheNotificationWithRunPostponeAndDisable() throws Exception {
        // initialize is what brings up the auto-start service here; the test never calls start.
        SelmemexApplication.getInstance().initialize();
        TestSupport.await("idle sampling", 5000, () -> requests().containsValue(15000L));

        // One in-vehicle sample at confidence 90 switches from idle sampling to the 1000 ms
        // window.
        sample(DetectedActivity.IN_VEHICLE, 90);
        TestSupport.await("the 1 s window", 5000, () -> requests().containsValue(1000L));
        long windowStart = System.currentTimeMillis();
        // Samples go in about once a second of real time until 16 s have passed since the window
        // opened.
        while (System.currentTimeMillis() < windowStart + 16000) {
            sample(DetectedActivity.IN_VEHICLE, 90);
            long next = System.currentTimeMillis() + 1000;
            TestSupport.await("the next sample", 5000, () -> System.currentTimeMillis() > next);
        }
        // One more sample after the window closes it, and sampling goes back to 15000 ms.
        sample(DetectedActivity.IN_VEHICLE, 90);
        TestSupport.await("idle sampling again", 5000, () -> requests().containsValue(15000L));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(AutoStartService.NOTIFICATION_ID);
        assertNotNull(notification);
        // The RemoteViews are applied into a FrameLayout so the buttons exist as real views that
        // can be read and clicked.
        View view = notification.bigContentView.apply(context, new FrameLayout(context));
        TextView run = view.findViewById(R.id.startButton);
        assertEquals(context.getString(R.string.notification_autostart_run), run.getText().toString());

        run.performClick();
        Intent start = shadowOf(context).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        // The run button's intent marks its start as NOTIFICATION_START, so the splash screen can
        // tell it apart from other starts.
        assertEquals("NOTIFICATION_START", start.getStringExtra("START_MODE"));

        view.findViewById(R.id.postponeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(AutoStartService.NOTIFICATION_ID));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Shown again 6 h later: the stored time is 6 h less the 15 min the check adds.
        assertTrue(prefs.getLong("pref_postponeNotificationTime", 0) > System.currentTimeMillis() + 5 * 3600 * 1000L);

        view.findViewById(R.id.disableButton).performClick();
        TestSupport.await("auto start to stop", 5000, () -> HostContext.getService(AutoStartService.class) == null);
        // The read defaults to true, so a missing key would fail; disable must write false and
        // remove every recognition request.
        assertFalse(prefs.getBoolean("pref_enableAutoStartNotification", true));
        assertTrue(requests().isEmpty());
    }
}
