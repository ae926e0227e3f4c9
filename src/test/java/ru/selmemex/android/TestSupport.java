/*
 * Helpers the Robolectric tests share to set up the device, drive the program's screens and read
 * them back. device, battery and server prepare the sandbox and the default preferences before a
 * screen is built. await is the polling loop that nextActivity and the tests use to wait on work
 * done off the main thread. click, find and texts walk a screen's view tree. stopProgram must run
 * after each test that started the program, because statics stay set between tests in the same
 * sandbox.
 */
package ru.selmemex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.selmemex.android.activities.PermissonsActivity;
import standin.StandInServer;

/**
 * What tests share: the device as the user leaves it (permissions granted, a camera), the stand-in
 * server behind the server setting, waiting for the program's own threads, and reading a screen.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Grants the permissions as the user would on the prompt and gives the device a back camera.
     */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the list PermissonsActivity declares as required, so none of those
        // permissions is missing when the program checks them.
        shadowOf(app).grantPermissions(PermissonsActivity.requiredPermissions);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers the camera under id 0; a test that needs a front camera adds it under another
        // id, as theStoredCameraChoiceOpensTheFrontCamera does with id 1.
        ShadowCamera.addCameraInfo(0, info);
        return app;
    }

    /**
     * The battery as the system reports it: its level in percent and whether it is charging.
     */
    public static void battery(int level, boolean plugged) {
        // Sent sticky, so a receiver registered after this call still reads the last state. With
        // the scale fixed at 100, level 37 reads as 37 percent, and plugged reports USB power with
        // a charging status.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /**
     * Starts the stand-in server and points the program's server setting at it.
     */
    public static StandInServer server() {
        StandInServer server;
        try {
            server = StandInServer.start();
        } catch (java.io.IOException e) {
            // Turns the checked IOException into a test failure, so callers need not declare it.
            throw new AssertionError(e);
        }
        // commit writes synchronously, so the URL is stored before any screen reads the setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_serverUrl", server.url()).commit();
        return server;
    }

    /**
     * Runs the main looper and waits for the program's other threads until the condition holds.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // Wall-clock deadline. The condition is tested before the deadline, so a condition that
        // already holds returns at once, even with a timeout of zero.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Each round advances the main looper by 100 ms of its own clock, running the work
            // posted there, then sleeps 20 ms of real time so the program's other threads can
            // progress; the program's work runs in both places.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next screen the activity opened, waiting for it.
     */
    public static Intent nextActivity(Activity activity, long timeoutMs) {
        // A one-slot array carries the intent out of the lambda, whose captured locals must be
        // effectively final.
        Intent[] next = new Intent[1];
        await("a screen opened by " + activity.getClass().getSimpleName(), timeoutMs,
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Opens the screen an intent names, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // Only explicit intents work here: the component's class is loaded by name, and an
            // intent without a component fails with a NullPointerException on getComponent().
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible,
            // as a launched screen would go.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses the view that shows the text, as the user does.
     */
    public static void click(Activity activity, String text) {
        // Searches the activity's window from its decor view; the first match in depth-first order
        // is pressed.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        // Idling runs the work the click posted to the main thread before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Matches any TextView, buttons included, whose text equals the given string exactly, not
        // as a substring.
        return find(view, View.class, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * The first view of the type in the tree.
     */
    public static <T> T find(View view, Class<T> type) {
        // The always-true predicate makes this the first view of the type, counting the root
        // itself.
        return find(view, type, v -> true);
    }

    private static <T> T find(View view, Class<T> type, java.util.function.Predicate<View> matches) {
        // Pre-order depth-first: a view is tested before its children, and children in index
        // order, so the first match in that order wins.
        if (type.isInstance(view) && matches.test(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing in the tree matches; click turns that into a failure naming the text
        // and the screen.
        return null;
    }

    /**
     * Ends the program a test started as the end of its process would, for the tests that follow
     * share the sandbox and its statics: stops the application's running parts and its job queue,
     * and drops the default EventBus (with its subscribers), the ORM helper ORMLite keeps for the
     * process, the node insert statements compiled on this test's databases, the warning view
     * inflated for this test's screen and the location SDK's instance. Call it in @After of a test
     * that started the program.
     */
    public static void stopProgram() {
        SelmemexApplication app = SelmemexApplication.getInstance();
        // Stops the application's running parts before the job queue, which is taken from
        // RoboGuice's injector, and only then clears the statics.
        app.stop();
        roboguice.RoboGuice.getInjector(app).getInstance(com.path.android.jobqueue.JobManager.class).stop();
        com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
        String[][] statics = {{"de.greenrobot.event.EventBus", "defaultInstance"},
                {"ru.selmemex.android.model.object.Node", "_preparedNodeInsertStatementWithServerId"},
                {"ru.selmemex.android.model.object.Node", "_preparedNodeInsertStatementWithoutServerId"},
                {"unnamed.IntersectionNode", "insertStatement"}, {"unnamed.IntersectionNode", "intersectionCount"},
                {"unnamed.WarningOverlay", "warningView"},
                {"com.draradex.android.sdk.location.DraradexLocationProviderApi", "sInstance"}};
        try {
            for (String[] name : statics) {
                // getDeclaredField reaches private fields, and set with a null target works
                // because each listed field is static. A class or field that is not found fails
                // the test through the catch below.
                java.lang.reflect.Field field = Class.forName(name[0]).getDeclaredField(name[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            java.lang.reflect.Field canShow = Class.forName("unnamed.WarningOverlay").getDeclaredField("canShow");
            canShow.setAccessible(true);
            canShow.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The texts a screen shows, one per line.
     */
    public static String texts(Activity activity) {
        // Starts at the decor view, so text from the whole window is gathered in tree order.
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden text
        // never satisfies a contains check.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts add no blank line. Each text ends with a newline, so a label and the
            // value in the next TextView read as "label\nvalue", which the About test relies on.
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
