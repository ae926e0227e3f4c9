/*
 * Drives the camera screen through the voice trial under Robolectric, checking the trial finish
 * date kept in SettingsPreferences and the advice dialog the screen shows on each resume. Each
 * step moves the finish date by writing FINISH_DATE_KEY directly, then pauses and resumes the
 * camera so the screen checks the trial again and shows the matching advice. The helpers advice,
 * ok and press wrap that cycle and flush the main looper after each click. Teardown resets the
 * static social network test answer so one test's answer never carries into the next.
 */
package ru.selmemex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.ImageButton;

import com.github.gorbin.asne.core.SocialNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.selmemex.android.R;
import ru.selmemex.android.TestSupport;
import standin.StandInServer;
import unnamed.SettingsPreferences;
import unnamed.TrialVoicesManager;

/**
 * The voice trial from the camera screen: its start, its advices, its end, and its extension by
 * sharing on a social network.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTrialTest {
    /**
     * Millisecond spans used to move the finish date; the extra HOUR added to whole days keeps the
     * remaining time clear of a whole-day value even as the test runs on.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private StandInServer server;
    private Application app;
    private SettingsPreferences settings;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = TestSupport.device();
        settings = new SettingsPreferences(app);
        // Set before any activity is built, so the disclaimer version is already stored when the
        // camera screen first reads its settings.
        settings.setDisclaimerVersion();
    }

    @After
    public void tearDown() {
        // The answer is static, so the true set by the sharing test would otherwise still hold for
        // the next test in the same process.
        SocialNetwork.setTestAnswer(false);
        TestSupport.stopProgram();
        server.stop();
    }

    @Test
    public void trialStartsOnceShowsItsAdvicesInOrderAndItsEndDropsAnUnboughtVoice() {
        long start = System.currentTimeMillis();
        ActivityController<CameraActivity> camera = ShopTest.launchWithTrial(app);
        // The trial must start at launch and run seven days: the finish date is bounded below by
        // the time before launch plus 7 days and above by the time after launch plus 7 days.
        long finish = finishDate();
        assertTrue(finish >= start + 7 * DAY && finish <= System.currentTimeMillis() + 7 * DAY);
        // The trial lets the default voice speak.
        assertEquals("voice_female_en", settings.getVoice());

        // Each advice is confirmed before the date moves on, so the order is information, first
        // warning, then second warning.
        ok(advice(camera, R.string.trialVoiceInformation));
        // Four days and an hour left gives the first warning.
        settings.setDate(TrialVoicesManager.FINISH_DATE_KEY, new Date(System.currentTimeMillis() + 4 * DAY + HOUR));
        ok(advice(camera, R.string.trialVoiceExpirationFirstWarn));
        // Two days and an hour left gives the second warning.
        settings.setDate(TrialVoicesManager.FINISH_DATE_KEY, new Date(System.currentTimeMillis() + 2 * DAY + HOUR));
        ok(advice(camera, R.string.trialVoiceExpirationSecondWarn));

        // Ended: Buy opens the shop, Share the trial extension; both leave the advice for later.
        long ended = System.currentTimeMillis() - HOUR;
        settings.setDate(TrialVoicesManager.FINISH_DATE_KEY, new Date(ended));
        // Each button closes the dialog, so the advice is fetched again before every press; its
        // return after Buy and Share shows that both leave it pending.
        press(advice(camera, R.string.trialVoiceExpired), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ShopActivity.class.getName(), shadowOf(camera.get()).getNextStartedActivity().getComponent().getClassName());
        press(advice(camera, R.string.trialVoiceExpired), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SocialActivity.class.getName(), shadowOf(camera.get()).getNextStartedActivity().getComponent().getClassName());
        press(advice(camera, R.string.trialVoiceExpired), DialogInterface.BUTTON_NEGATIVE);
        // After the negative button a further resume shows no new dialog, so the count of shown
        // dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        camera.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The next start: the trial is not started again and the voice not bought is dropped.
        Robolectric.buildActivity(CameraActivity.class).setup();
        // A freshly built camera screen is the next start; the voice is dropped later than setup,
        // so the empty voice is awaited for up to 20 s.
        TestSupport.await("the unbought voice to be dropped", 20000, () -> settings.getVoice().isEmpty());
        // The finish date still equals the ended value, so the trial was not started again.
        assertEquals(ended, finishDate());
    }

    @Test
    public void sharingExtendsTheTrialOnlyWhenTheNetworkAnswers() {
        ActivityController<CameraActivity> camera = ShopTest.launchWithTrial(app);
        ok(advice(camera, R.string.trialVoiceInformation));
        // Ending the trial an hour ago makes the next resume show the expired advice, whose Share
        // button opens SocialActivity.
        settings.setDate(TrialVoicesManager.FINISH_DATE_KEY, new Date(System.currentTimeMillis() - HOUR));
        press(advice(camera, R.string.trialVoiceExpired), DialogInterface.BUTTON_NEUTRAL);
        SocialActivity social = TestSupport.open(shadowOf(camera.get()).getNextStartedActivity());
        ImageButton facebook = social.findViewById(R.id.facebookButton);

        // The sign-in service is not reachable: the error shows and the trial stays ended.
        long ended = finishDate();
        facebook.performClick();
        // Idling runs the work the click posted, so the toast and the stored date are settled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.socialNetworkCommunicationError), ShadowToast.getTextOfLatestToast());
        assertEquals(ended, finishDate());

        // When the network answers, the trial runs 14 more days and that network is used up.
        SocialNetwork.setTestAnswer(true);
        long now = System.currentTimeMillis();
        facebook.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Bounded like the launch check: at least 14 days after the moment before the click and at
        // most 14 days after now.
        assertTrue(finishDate() >= now + 14 * DAY && finishDate() <= System.currentTimeMillis() + 14 * DAY);
        // The toast names the new finish date in the device's date format, read back from the
        // stored value.
        assertEquals(app.getString(R.string.trialVoiceExpanded, DateFormat.getDateFormat(app).format(new Date(finishDate()))),
                ShadowToast.getTextOfLatestToast());
        assertFalse(facebook.isEnabled());
        // Kept for the next visit, which reads the list as it was written.
        SocialActivity again = TestSupport.open(new Intent(app, SocialActivity.class));
        // Only the used network is off on the new screen; the twitter button stays enabled.
        assertFalse(again.findViewById(R.id.facebookButton).isEnabled());
        assertTrue(again.findViewById(R.id.twitterButton).isEnabled());
    }

    private long finishDate() {
        // The finish date in milliseconds, used both for the bounds checks and for the equality
        // checks that prove the date did not move.
        return settings.getDateSetting(TrialVoicesManager.FINISH_DATE_KEY).getTime();
    }

    /** Returns to the camera screen and finds the advice it shows. */
    private AlertDialog advice(ActivityController<CameraActivity> camera, int message) {
        // Pausing and resuming makes the screen check the trial; the latest alert dialog must be
        // showing with exactly the expected message, or the test fails here.
        camera.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button posted, such as starting the next activity, before the caller
        // checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
