/*
 * Drives the About screen, the change-log dialog and the share prompts from CameraActivity,
 * checking what each one opens through Robolectric's record of started activities. setUp points
 * the server setting at a StandInServer, gives the device its permissions and camera, and stores
 * the disclaimer version before any screen is built. tearDown stops the program and then the
 * server. The change-log and invitation tests change the stored settings, then take the camera
 * screen through pause and resume and look the dialog fragment up by its tag.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import standin.StandInServer;
import unnamed.BuildConfig;
import unnamed.SettingsPreferences;

/**
 * About and its cards, the change-log popup after an update, and sharing the app with friends,
 * all reached from the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutAndSharingTest {
    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = TestSupport.device();
        new SettingsPreferences(app).setDisclaimerVersion();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        TestSupport.stopProgram();
        server.stop();
    }

    @Test
    public void aboutShowsFiveCardsThatOpenFaqLegalChangeLogAndShare() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(camera).clickMenuItem(R.id.about);
        // The About screen is built from the intent that the menu click queued, as Android would
        // start it.
        AboutActivity about = TestSupport.open(shadowOf(camera).getNextStartedActivity());
        assertEquals(5, about.getListView().getCount());
        // texts joins each TextView's text with a newline, so this holds only when the version
        // label is directly followed by the version name.
        assertTrue(TestSupport.texts(about).contains(about.getString(R.string.version) + "\n" + BuildConfig.VERSION_NAME));

        int[] texts = {R.string.about_faq_text, R.string.about_legal_text, R.string.about_change_log_text};
        // Cards 0 to 2 open the FAQ, legal and change-log screens in that order, and each is
        // checked for its own text. getNextStartedActivity removes the intent, so each round sees
        // only the one its own click started.
        for (int card = 0; card < 3; card++) {
            shadowOf(about.getListView()).performItemClick(card);
            Activity screen = TestSupport.open(shadowOf(about).getNextStartedActivity());
            assertTrue(TestSupport.texts(screen).contains(about.getString(texts[card])));
        }
        shadowOf(about.getListView()).performItemClick(3);
        // Card 3 opens a share chooser whose text carries the site link tagged with the about
        // source.
        assertTrue(sharedText(about).contains(BuildConfig.SITE_URL + "/?utm_source=about&utm_medium=share_app"));
        shadowOf(about.getListView()).performItemClick(4);
        // Card 4 starts no activity at all.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void changeLogPopsUpAfterAnUpdateUntilTurnedOff() {
        // A fresh install shows none and keeps its version.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        assertNull(changeLog(camera));
        // A fresh install still stores the current version as shown, so the next resume brings no
        // change log.
        assertEquals(BuildConfig.VERSION_NAME, prefs.getString("CHANGELOG_LAST_SHOWN_VERSION", null));

        updated(camera);
        // The positive button stores the current version, so resuming again without a new update
        // shows nothing.
        press(changeLog(camera), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BuildConfig.VERSION_NAME, prefs.getString("CHANGELOG_LAST_SHOWN_VERSION", null));
        camera.pause().resume();
        assertNull(changeLog(camera));

        updated(camera);
        // The negative button turns the popup off: the next update, simulated right after, brings
        // no dialog.
        press(changeLog(camera), DialogInterface.BUTTON_NEGATIVE);
        updated(camera);
        assertNull(changeLog(camera));
    }

    /** The program as an update leaves it: the last version shown is an older one. */
    private void updated(ActivityController<CameraActivity> camera) {
        // commit is synchronous, so the older version is stored before the activity resumes.
        prefs.edit().putString("CHANGELOG_LAST_SHOWN_VERSION", "1.7.33").commit();
        camera.pause().resume();
    }

    private static AlertDialog changeLog(ActivityController<CameraActivity> camera) {
        return dialog(camera.get(), "changelog");
    }

    private static AlertDialog dialog(CameraActivity camera, String tag) {
        // Idling first runs the fragment transactions queued on the main looper, so a dialog shown
        // on resume is in the fragment manager when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag(tag);
        // null when no fragment has the tag; a found fragment's dialog is cast to AlertDialog so
        // its buttons can be pressed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void shareWithFriendsFromTheMenuAndTheInvitationWithItsOptOut() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();
        shadowOf(camera).clickMenuItem(R.id.share_with_friends);
        // The menu item opens the chooser straight away, with the link tagged with the friends
        // source.
        assertTrue(sharedText(camera).contains(BuildConfig.SITE_URL + "/?utm_source=friends&utm_medium=share_with_friends"));

        // The invitation shows once for a stored survey event; Share shares the app.
        SettingsPreferences settings = new SettingsPreferences(app);
        settings.setDelayedSurveyEvent("mileage_exceeds_500");
        controller.pause().resume();
        // The survey event stored before resume is what brings up the invitation.
        press(dialog(camera, "share_with_friends"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sharedText(camera).contains("utm_source=friends"));
        // Sharing consumes the stored event.
        assertNull(settings.getDelayedSurveyEvent());

        // "Do not show again" keeps it away for later events.
        settings.setDelayedSurveyEvent("mileage_exceeds_1000");
        controller.pause().resume();
        // The neutral button is "Do not show again".
        press(dialog(camera, "share_with_friends"), DialogInterface.BUTTON_NEUTRAL);
        settings.setDelayedSurveyEvent("mileage_exceeds_2500");
        controller.pause().resume();
        assertNull(dialog(camera, "share_with_friends"));
    }

    private static void press(AlertDialog dialog, int button) {
        // A null dialog, from a lookup that found none, fails here with a NullPointerException.
        dialog.getButton(button).performClick();
        // Idling runs the work the button's handler posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the share chooser the screen opened. */
    private static String sharedText(Activity activity) {
        // Takes the oldest activity start not yet read; if nothing was started, chooser is null
        // and the next line fails.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; both actions and the text are
        // checked before the text is returned.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
